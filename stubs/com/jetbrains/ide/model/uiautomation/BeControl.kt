// Stand-in for the host's UI model: a plain tree of controls (kind, text, visibility, margins, size,
// style, validation) that can be printed, clicked and typed into.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

enum class BeFontStyle { REGULAR, MONOSPACE }
enum class BeScrollbarPolicy { VERTICAL, HORIZONTAL, BOTH }
enum class BeSizingType { Fit, Fill }
enum class ValidationStates { validationPassed, validationError }

open class BeControl(val kind: String, text: String = "") {
  var text: String = text
  val visible = Property(true)
  val children = mutableListOf<BeControl>()
  var margin = listOf(0, 0, 0, 0)
  var fontStyle = BeFontStyle.REGULAR
  var minWidth = 0
  var maxWidth = 0
  var validationMessage: String? = null

  fun print(indent: String = ""): String = buildString {
    val shown = if (this@BeControl is BeEditable<*>) property.value.toString() else text
    append(indent).append(kind)
    if (shown.isNotEmpty()) append(" '").append(shown).append('\'')
    if (!visible.value) append(" hidden")
    if (margin.any { it != 0 }) append(" margin=").append(margin)
    if (fontStyle != BeFontStyle.REGULAR) append(" style=").append(fontStyle)
    validationMessage?.let { append(" invalid='").append(it).append('\'') }
    append('\n')
    children.forEach { append(it.print("$indent  ")) }
  }
}

open class BeClickable(kind: String, text: String, private val action: () -> Unit) : BeControl(kind, text) {
  fun click() = action()
}

class BeLink(text: String, action: () -> Unit) : BeClickable("link", text, action)

class BeButton(text: String, action: () -> Unit) : BeClickable("button", text, action)

class BeEditable<T>(kind: String, val property: IProperty<T>) : BeControl(kind)

class BeCollapsiblePanel(title: String, content: BeControl, expanded: Boolean) : BeControl("collapsiblePanel", title) {
  val isExpanded = Property(expanded)

  init {
    children.add(content)
  }
}
