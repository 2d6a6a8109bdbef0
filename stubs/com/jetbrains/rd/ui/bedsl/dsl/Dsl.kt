// Stand-in for the host's UI DSL builders: grids, panels, labels, check boxes, text boxes and combo
// boxes bound to properties, and the decorations of a control.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditable
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView

class VerticalGridBuilder(val grid: BeControl) {
  fun row(content: () -> BeControl) {
    grid.children.add(content())
  }
}

class SpanGridBuilder(val grid: BeControl) {
  /**
   * The width, height, span and stretch arguments are ignored, so the tree keeps only which
   * control sits in which row, while the host's DSL lays the grid out by them.
   */
  @Suppress("UNUSED_PARAMETER")
  fun newRowChild(width: BeSizingType, height: BeSizingType, span: Int, stretch: Boolean, content: () -> BeControl) {
    grid.children.add(BeControl("row").also { it.children.add(content()) })
  }

  @Suppress("UNUSED_PARAMETER")
  fun existingRowChild(width: BeSizingType, span: Int, stretch: Boolean, content: () -> BeControl) {
    (grid.children.lastOrNull() ?: error("No row to add to")).children.add(content())
  }
}

fun verticalGrid(builder: VerticalGridBuilder.() -> Unit): BeControl =
  BeControl("verticalGrid").also { VerticalGridBuilder(it).builder() }

fun verticalGrid(id: String, builder: SpanGridBuilder.() -> Unit): BeControl =
  BeControl("spanGrid", id).also { SpanGridBuilder(it).builder() }

@Suppress("UNUSED_PARAMETER")
fun scrollablePanel(scrollbarPolicy: BeScrollbarPolicy, content: () -> BeControl): BeControl =
  BeControl("scrollablePanel").also { it.children.add(content()) }

fun label(text: String): BeControl = BeControl("label", text)

fun label(text: IPropertyView<String>, lifetime: Lifetime): BeControl =
  BeControl("label").also { control -> text.advise(lifetime) { control.text = it } }

@Suppress("UNUSED_PARAMETER")
fun checkbox(text: String, property: IProperty<Boolean?>, lifetime: Lifetime): BeControl =
  BeEditable("checkbox", property).also { it.text = text }

@Suppress("UNUSED_PARAMETER")
fun textBox(property: IProperty<String>, lifetime: Lifetime): BeEditable<String> = BeEditable("textBox", property)

fun <T> combobox(property: IProperty<T>, lifetime: Lifetime, items: List<T>, render: (T) -> BeControl): BeControl =
  BeEditable("combobox", property).also { control ->
    control.children.addAll(items.map(render))
    property.advise(lifetime) { value -> control.text = render(value).text }
  }

fun <T : BeControl> T.withMargin(top: Int = 0, left: Int = 0, bottom: Int = 0, right: Int = 0): T =
  apply { margin = listOf(top, left, bottom, right) }

fun <T : BeControl> T.withCustomTextStyle(style: BeFontStyle): T = apply { fontStyle = style }

fun <T : BeControl> T.withMinSize(minWidth: Int = 0): T = apply { this.minWidth = minWidth }

fun <T : BeControl> T.withMaxSize(maxWidth: Int = 0): T = apply { this.maxWidth = maxWidth }

// The rule checks every value of the text box's property; a failed check is shown as its message.
fun BeEditable<String>.withValidationRule(lifetime: Lifetime, rule: (String?) -> ValidationCheckResult): BeEditable<String> = apply {
  property.advise(lifetime) { value ->
    val result = rule(value)
    validationMessage = if (result.validationState == ValidationStates.validationPassed) null else result.message.orEmpty()
  }
}
