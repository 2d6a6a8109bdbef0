/*
 * Builds a vertically scrolling panel for viewing and tuning a connection. It holds an enable
 * checkbox with a reset link, a message shown while disabled, and collapsible sections for ping
 * figures, transport and wire state with drop buttons, and editable numeric connection settings.
 * Subclasses supply the model and the two drop actions. getControl binds the model to a lifetime
 * and keeps it in _model, and every builder and callback reads it through model, so they work only
 * while that binding is open. Panel visibility follows model.enabledProperty and edits to the
 * settings, each section's expanded flag is written back into model.componentState, and label text
 * and bundle keys come from the companion's decrypt, which decodes table entries on first use and
 * caches them.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.StoredProperty
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigDurationProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigIntProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigProperty
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.SpanGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.VerticalGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.checkbox
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.scrollablePanel
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withCustomTextStyle
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.extensions.inCollapsiblePanel
import com.jetbrains.rd.ui.bedsl.extensions.setVisibility
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.DurationUnit
import org.jetbrains.annotations.ApiStatus

/**
 * Base for a single-side control-center tab. Concrete tabs implement getModel, dropTransport and
 * dropWire and may add rows through addAdditionalPanels.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetTab : ConnectionConfigInternalWidgetCustomizationSingleSide {

  /**
   * The tab is offered only when the shared ConnectionConfigurationWidgetService reports it
   * available; the project argument is not consulted.
   */
  override fun isAvailable(project: Project): Boolean =
    service<ConnectionConfigurationWidgetService>().isAvailable

  /**
   * Called once per getControl, inside the lifetime bracket, to produce the model that every
   * builder in this class reads.
   */
  abstract fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel

  /**
   * Invoked from the button in the transport row, with the project that was passed to getControl.
   */
  abstract fun dropTransport(project: Project)

  /**
   * Invoked from the button in the wire row, with the project that was passed to getControl.
   */
  abstract fun dropWire(project: Project)

  /**
   * Backing field for model. It is set in the open step of getControl and reset to null in the
   * close step, so it is non-null only between those two points.
   */
  private var _model: ConnectionConfigInternalWidgetModel? = null

  // state properties that are ignored when deciding whether a reset is needed
  private val propertiesExpandState: Array<String> = arrayOf(
    decrypt(1604165730 + 23308, 1604165730 + 14831, 106346081038146L.toInt()),
    decrypt(1604165730 + 23309, -1604165730 + 802, 106346081038146L.toInt()),
    decrypt(1604165730 + 23306, -1604165730 - 6401, 106346081038146L.toInt()),
    decrypt(1604165730 + 23307, 1604165730 + 15925, 106346081038146L.toInt())
  )

  /**
   * Throws through error() when _model is null, so a builder or callback that runs before the
   * model is bound, or after the lifetime closes, fails at once instead of reading stale state.
   */
  protected val model: ConnectionConfigInternalWidgetModel
    get() = _model ?: error(decrypt(1430497980 + 9636, -1430497980 + 10298, 54776582374468L.toInt()))


  /**
   * Binds the model to the lifetime first and then builds the three top-level panels. Only one of
   * the disabled message and the connection panel is visible at a time.
   */
  override fun getControl(lifetime: Lifetime, project: Project): BeControl {
    // This bracket has to come before the panel builders below, because each of them reads model
    // and would hit the error in its getter if _model were still null.
    lifetime.bracketIfAlive(
      open = {
        val model = getModel(lifetime, project)
        model.subscribeOnProxyState(lifetime)
        model.startWireStatsUpdater(lifetime)
        _model = model
      },
      close = {
        _model = null
      }
    )

    // Only a vertical scrollbar is allowed, so wide rows are not given horizontal scrolling.
    return scrollablePanel(scrollbarPolicy = BeScrollbarPolicy.VERTICAL) {
      // All three panels are built up front and later shown or hidden, rather than rebuilt when
      // the enabled flag changes.
      val togglePanel = verticalGrid {
        enableTogglePanel(this, lifetime)
      }
      val disabledPanel = verticalGrid {
        disabledTextPanel(this)
      }
      // Section order is ping, connection state, settings, then any subclass rows, so extra rows
      // always appear last.
      val connectionPanel = verticalGrid {
        pingPanel(this, lifetime)
        connectionStatePanel(this, lifetime, project)
        connectionConfigPanel(this, lifetime)
        addAdditionalPanels(this, lifetime, project)
      }
      // The enabled flag is nullable. Null and false both show the disabled message, and only true
      // shows the connection panel, so an unknown state counts as disabled.
      model.enabledProperty.advise(lifetime) { enabled ->
        disabledPanel.setVisibility(enabled == null || enabled == false)
        connectionPanel.setVisibility(enabled == true)
      }

      // Stacks toggle, disabled message and connection panel in one grid with margins of 15, 20,
      // 20 and 20.
      verticalGrid {
        row { togglePanel }
        row { disabledPanel }
        row { connectionPanel }
      }.withMargin(15, 20, 20, 20)
    }
  }

  /**
   * Extension hook called while the connection panel is built. The default adds nothing.
   */
  open fun addAdditionalPanels(grid: VerticalGridBuilder, lifetime: Lifetime, project: Project) {

  }

  /**
   * Puts the enable checkbox, bound to model.enabledProperty, and the reset link into one row.
   */
  private fun enableTogglePanel(thisGrid: VerticalGridBuilder, lifetime: Lifetime) {

    thisGrid.row {
      verticalGrid(decrypt(-2010875940 + 39323, -2010875940 + 61284, 96393961850177L.toInt())) {
        // newRowChild starts a row; the existingRowChild call that follows appends the reset link
        // to that same row.
        newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1, stretch = false) {
          checkbox(
            PlatformSplitBundle.message(decrypt(1061535930 - 57124, 1061404860 + 57789, 100359439332771L.toInt())),
            model.enabledProperty,
            lifetime
          )
        }
        existingRowChild(BeSizingType.Fit, 1, stretch = false) {
          createResetButton(lifetime)
        }
      }
    }
  }

  /**
   * False whenever the service is disabled. Otherwise it is true when any stored state property
   * differs from its default, skipping properties whose names are listed in propertiesExpandState,
   * so changes to those alone never bring up the reset link.
   */
  internal fun requireReset(): Boolean =
    if(!service<ConnectionConfigurationWidgetService>().isEnabled) false
    else !model.componentState.isEqualToDefault { property -> propertiesExpandState.none { it == property.name } }

  // true when every property accepted by the filter still holds its default value
  private fun BaseState.isEqualToDefault(filter: (StoredProperty<Any>) -> Boolean = { true }) = run {
    // The cast gives each BaseState property the StoredProperty<Any> type that both the filter and
    // isEqualToDefault take; it is unchecked at run time.
    val filteredList = __getProperties().filter {
      @Suppress("UNCHECKED_CAST")
      filter(it as StoredProperty<Any>)
    }
    // all() on an empty list returns true, so a state whose every property is filtered out counts
    // as default and needs no reset.
    filteredList.all {
      @Suppress("UNCHECKED_CAST")
      (it as StoredProperty<Any>).isEqualToDefault()
    }
  }

  /**
   * Single label shown in place of the connection panel, indented 27 from the left.
   */
  private fun disabledTextPanel(thisGrid: VerticalGridBuilder) {
    thisGrid.row {
      label(PlatformSplitBundle.message(decrypt(-496755300 - 51219, -496886370 + 64249, 12954118160824L.toInt())))
        .withMargin(left = DISABLED_LABEL_MARGIN_LEFT)
    }
  }

  /**
   * Clicking the link calls model.resetConfiguration. Its visibility is recomputed whenever the
   * enabled flag, either ping delay field, or any connection setting changes.
   */
  private fun createResetButton(lifetime: Lifetime): BeLink {
    val link = link(PlatformSplitBundle.message(decrypt(-1632083640 + 26764, -1632083640 + 29183, 5177067642345L.toInt())), lifetime) {
      model.resetConfiguration()
    }
    // decide about reset link visibility
    model.enabledProperty.advise(lifetime) { enable -> link.setVisibility(enable == true && requireReset()) }
    // For the ping delay fields an empty text also shows the link, in addition to requireReset
    // returning true.
    model.delayPingDirectProperty.subscribeOnChange(lifetime) { link.setVisibility(it.value.isEmpty() || requireReset()) }
    model.delayPingUiProperty.subscribeOnChange(lifetime) { link.setVisibility(it.value.isEmpty() || requireReset()) }
    // Each setting gets its own subscription, so editing any one of them re-runs requireReset.
    model.connectionConfigProperties.forEach { it.subscribeOnChange(lifetime) { link.setVisibility(requireReset()) } }
    // Sets the starting visibility from requireReset alone, before any of the subscriptions above
    // has fired.
    link.setVisibility(requireReset())
    return link
  }

  /**
   * The ping section starts expanded or collapsed according to componentState.pingPanelExpanded.
   * Each toggle is written back, so the next build of the tab restores it.
   */
  private fun pingPanel(thisGrid: VerticalGridBuilder, lifetime: Lifetime) {
    thisGrid.row {
      // One key is shared by both decrypt calls in this section; only the index and seed arguments
      // differ between them.
      val key = 63844882973149L.toInt()
      verticalGrid(decrypt(-194114670 - 13761, 194114670 + 23336, key)) {
        createPingRow(lifetime, PingKind.DIRECT)
        createPingRow(lifetime, PingKind.UI)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decrypt(-194114670 - 13762, 194114670 + 23467, key)),
        model.componentState.pingPanelExpanded
      ).also { panel ->
        panel.isExpanded.advise(lifetime) {
          model.componentState.pingPanelExpanded = it
        }
      }
    }
  }

  /**
   * Chooses the pings and delay properties that match kind and appends one row of five cells:
   * description, current pings in monospace with a minimum width of 50, a caption, the validated
   * delay text box, and the unit selector.
   */
  private fun SpanGridBuilder.createPingRow(lifetime: Lifetime, kind: PingKind) {
    val pingsProperty = when (kind) {
      PingKind.DIRECT -> model.pingsDirectProperty
      PingKind.UI -> model.pingUiProperty
    }
    val delayProperty = when (kind) {
      PingKind.DIRECT -> model.delayPingDirectProperty
      PingKind.UI -> model.delayPingUiProperty
    }
    // initialize delay field properly
    if (delayProperty.value.value.toLongOrNull() == null) {
      delayProperty.value.set("")
    }

    newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1, stretch = false) {
      label(kind.getDescription()).withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fit, 1, stretch = false) {
      label(pingsProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE).withMinSize(minWidth = 50).withMargin(left = 20)
    }
    existingRowChild(BeSizingType.Fit, 1, stretch = false) {
      label(PlatformSplitBundle.message(decrypt(-2039973480 + 39853, 2039973480 - 51636, 84642960425291L.toInt()))).withMargin(left = 25)
    }
    existingRowChild(BeSizingType.Fit, 1, stretch = false) {
      // The validation rule runs on each edit; a null text is checked as an empty string.
      textBox(delayProperty.value, lifetime)
        .withValidationRule(lifetime) { intValueTextBoxValidationRule(it.orEmpty()) }
        .withMargin(left = 5)
    }
    existingRowChild(BeSizingType.Fit, 1, stretch = false) {
      durationUnitComboBox(lifetime, delayProperty)
    }
  }

  /**
   * Same collapsible pattern as the ping section, with expansion persisted in
   * componentState.connectionStatePanelExpanded; it holds the transport row and the wire row.
   */
  private fun connectionStatePanel(thisGrid: VerticalGridBuilder, lifetime: Lifetime, project: Project) {
    thisGrid.row {
      val key = 19757531620016L.toInt()
      verticalGrid(decrypt(-682088280 + 36375, 682088280 - 44659, key)) {
        transportPanel(lifetime, project)
        wirePanel(lifetime, project)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decrypt(-682088280 + 36368, -682088280 + 38056, key)),
        model.componentState.connectionStatePanelExpanded
      ).also { panel ->
        panel.isExpanded.advise(lifetime) {
          model.componentState.connectionStatePanelExpanded = it
        }
      }
    }
  }

  /**
   * Row with a caption, the live transport speed text, and a button that calls dropTransport.
   */
  private fun SpanGridBuilder.transportPanel(lifetime: Lifetime, project: Project) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1, stretch = false) {
      label(PlatformSplitBundle.message(decrypt(-153482970 + 56547, 153482970 - 45404, 35356324213248L.toInt()))).withSubItemMargin()
    }
    // Fill sizing lets the speed text take the row's spare width, while the other cells keep their
    // fitted sizes.
    existingRowChild(BeSizingType.Fill, 1, stretch = false) {
      label(model.transportSpeedStateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    existingRowChild(BeSizingType.Fit, 1, stretch = false) {
      button(PlatformSplitBundle.message(decrypt(13107000 + 29216, 13107000 + 10516, 4105975604562L.toInt())), lifetime) {
        dropTransport(project)
      }.withMargin(left = 20)
    }
  }

  /**
   * Row with a caption, the live wire connection state, and a button that calls dropWire. Its
   * layout matches the transport row except that the state label is Fit-sized.
   */
  private fun SpanGridBuilder.wirePanel(lifetime: Lifetime, project: Project) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1, stretch = false) {
      label(PlatformSplitBundle.message(decrypt(1281471390 - 23861, 1281471390 - 24273, 53664334905954L.toInt()))).withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fit, 1, stretch = false) {
      label(model.wireConnectionStateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
    }

    existingRowChild(BeSizingType.Fit, 1, stretch = false) {
      button(PlatformSplitBundle.message(decrypt(-183104790 - 34694, 183104790 + 10091, 58699501164384L.toInt())), lifetime) {
        dropWire(project)
      }.withMargin(left = 20)
    }
  }

  /**
   * Collapsible section for the editable settings, persisted in
   * componentState.connectionConfigPanelExpanded. It calls the SpanGridBuilder overload of the
   * same name through connectionControlPanel.
   */
  private fun connectionConfigPanel(thisGrid: VerticalGridBuilder, lifetime: Lifetime) {
    thisGrid.row {
      val key = 67742682010099L.toInt()
      verticalGrid(decrypt(1837077120 + 62326, 1837208190 - 63767, key)) {
        connectionControlPanel(lifetime)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decrypt(1837077120 + 62325, 1837208190 - 62507, key)),
        model.componentState.connectionConfigPanelExpanded
      ).also { panel ->
        panel.isExpanded.advise(lifetime) {
          model.componentState.connectionConfigPanelExpanded = it
        }
      }
    }
  }

  /**
   * Only forwards to the SpanGridBuilder extension overload of connectionConfigPanel; the receiver
   * type selects that overload over the VerticalGridBuilder one.
   */
  private fun SpanGridBuilder.connectionControlPanel(lifetime: Lifetime) {
    connectionConfigPanel(lifetime)
  }

  private fun SpanGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    // Adds one row per property, in the order of model.connectionConfigProperties.
    model.connectionConfigProperties.forEach { property ->
      addConnectionConfigProperty(lifetime, property)
    }
  }

  /**
   * Each row has the property name, a text box validated as a non-negative Int, and then a unit
   * selector for duration properties or a fixed suffix label for int properties.
   */
  private fun SpanGridBuilder.addConnectionConfigProperty(
    lifetime: Lifetime,
    property: ConnectionConfigProperty<*>
  ) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1, stretch = false) {
      label(property.name).withSubItemMargin()
    }

    // Same normalization as the ping delay fields: any value that does not parse as a Long is
    // reset to blank before the text box is bound.
    if (property.value.value.toLongOrNull() == null) {
      property.value.set("")
    }

    existingRowChild(BeSizingType.Fit, 1, stretch = false) {
      textBox(property.value, lifetime).withValidationRule(lifetime) { intValueTextBoxValidationRule(it.orEmpty()) }
        .withMargin(left = 10)
    }
    // The control is chosen before the row cell is added. The is-checks smart-cast property for
    // the two supported subtypes.
    val control = if (property is ConnectionConfigDurationProperty) {
      durationUnitComboBox(lifetime, property)
    } else if (property is ConnectionConfigIntProperty) {
      // Wraps the suffix in a new Property, so the label shows the value it had at build time and
      // does not follow later changes to property.suffix.
      label(Property(property.suffix), lifetime)
    } else {
      // Any other ConnectionConfigProperty subtype throws IllegalStateException here, which aborts
      // building the whole panel.
      error(decrypt(-248246580 + 61800, 248246580 - 62614, 23128647062538L.toInt()))
    }
    existingRowChild(BeSizingType.Fit, 1, stretch = false) {
      control.withMargin(left = 5)
    }
  }

  /**
   * Fails with a message when the text is not an Int, such as "1.5" or "abc", and with a different
   * message when it is below zero, such as "-1". Zero and positive values such as "0" and "12"
   * pass.
   */
  internal fun intValueTextBoxValidationRule(valueString: String): ValidationCheckResult {
    val key = 18080467116431L.toInt()
    val value = valueString.toIntOrNull()
                ?: return ValidationCheckResult(decrypt(1345171410 + 34270, -1345171410 - 31296, key))
    if (value < 0) {
      return ValidationCheckResult(decrypt(1345171410 + 34277, 1345171410 + 45789, key))
    }
    return ValidationCheckResult(validationState = ValidationStates.validationPassed)
  }

  /**
   * Selector bound to property.unit, offering the shared list
   * ConnectionConfigInternalWidgetModel.durationUnitValues. Each entry is drawn as its shortened
   * name, and the width is capped at 150.
   */
  private fun durationUnitComboBox(lifetime: Lifetime, property: ConnectionConfigDurationProperty): BeControl =
    combobox(property.unit, lifetime, ConnectionConfigInternalWidgetModel.durationUnitValues) {
      label(shorten(it))
    }.withMargin(left = 5)
      .withMaxSize(maxWidth = 150)

  /**
   * Common left indent of 20 for the first cell of each sub-row.
   */
  protected fun BeControl.withSubItemMargin() =
    withMargin(left = SUB_ITEM_MARGIN_LEFT)

  @NlsSafe
  private fun shorten(unit: DurationUnit): String {
    return when (unit) {
      DurationUnit.MILLISECONDS -> decrypt(-724030680 - 1383, 724030680 - 16969, 99072734654971L.toInt())
      else -> unit.name
    }
  }

  companion object {
    private const val SUB_ITEM_MARGIN_LEFT: Int = 20
    private const val DISABLED_LABEL_MARGIN_LEFT: Int = 27

    /**
     * stringTable is filled once in init, and stringCache holds the decoded strings by slot; both
     * have 44 entries.
     */
    private val stringTable: Array<String?>
    private val stringCache: Array<String?>

    /**
     * Splits the packed data into chunks, XOR-decodes each chunk and stores it in order. The data
     * has two parts, each with its own first chunk length and key.
     */
    init {
      val decoded = arrayOfNulls<String>(44)
      var count = 0
      var data = ""
      var dataLength = data.length
      // The first chunk is 17 characters long; after that, each chunk's length is read from the
      // character just before it.
      var chunkLength = '\u0011'.code
      var pos = -1
      var xorKey = 100
      var secondPart = false
      while (true) {
        // pos sits on the length character, so it is moved one step forward to reach the first
        // character of the chunk; starting from -1 this gives 0.
        pos++
        if (data.isEmpty()) break
        val chars = data.substring(pos, pos + chunkLength).toCharArray()
        for (j in chars.indices) {
          // The extra key cycles with period 7 over each character's index within its chunk.
          val positionKey = when (j % 7) {
            0 -> 62
            1 -> 107
            2 -> 44
            3 -> 26
            4 -> 61
            5 -> 6
            else -> 15
          }
          // Each character is XORed with xorKey XOR positionKey. For example, with xorKey 100 and
          // index 0, the mask is 100 xor 62 = 90.
          chars[j] = (chars[j].code xor (xorKey xor positionKey)).toChar()
        }
        decoded[count++] = String(chars).intern()
        // After a chunk, pos points at the next length character; while it is still inside the
        // data, that character gives the next chunk's length.
        pos += chunkLength
        if (pos < dataLength) {
          chunkLength = data[pos].code
          continue
        }
        // Reaching the end of the second part ends the loop; reaching the end of the first part
        // switches to the second.
        if (secondPart) {
          break
        }
        // switch over to the second part of the table
        data = ""
        dataLength = data.length
        // The second part starts with a chunk of 73 characters ('I') and uses xorKey 107.
        chunkLength = 'I'.code
        pos = -1
        xorKey = 107
        secondPart = true
      }
      stringTable = decoded
      stringCache = arrayOfNulls(44)
    }

    /**
     * Maps index and salt to a slot, decodes that table entry on the first request, and afterwards
     * returns the cached string. keySeed affects only the decoding keys, not the slot.
     */
    private fun decrypt(index: Int, keySeed: Int, salt: Int): String {
      // The slot is index XOR salt XOR a fixed mask, cut to 16 bits.
      val slot = (index xor salt xor 0xffffd42c.toInt()) and 0xffff
      if (stringCache[slot] == null) {
        val chars = (stringTable[slot] ?: return "").toCharArray()
        // The low byte of the entry's first character selects a shift through a fixed table
        // covering 0 to 254; 255 falls to the else branch, 165.
        val shift = when (chars[0].code and 0xff) {
          0 -> 205
          1 -> 46
          2 -> 96
          3 -> 34
          4 -> 110
          5 -> 10
          6 -> 246
          7 -> 82
          8 -> 70
          9 -> 226
          10 -> 39
          11 -> 173
          12 -> 209
          13 -> 108
          14 -> 170
          15 -> 18
          16 -> 122
          17 -> 201
          18 -> 11
          19 -> 198
          20 -> 85
          21 -> 69
          22 -> 207
          23 -> 129
          24 -> 66
          25 -> 52
          26 -> 215
          27 -> 251
          28 -> 100
          29 -> 217
          30 -> 58
          31 -> 203
          32 -> 86
          33 -> 101
          34 -> 13
          35 -> 25
          36 -> 171
          37 -> 133
          38 -> 135
          39 -> 200
          40 -> 19
          41 -> 16
          42 -> 5
          43 -> 60
          44 -> 8
          45 -> 146
          46 -> 229
          47 -> 185
          48 -> 254
          49 -> 103
          50 -> 181
          51 -> 211
          52 -> 33
          53 -> 199
          54 -> 249
          55 -> 132
          56 -> 194
          57 -> 94
          58 -> 213
          59 -> 138
          60 -> 126
          61 -> 166
          62 -> 12
          63 -> 4
          64 -> 57
          65 -> 178
          66 -> 47
          67 -> 250
          68 -> 76
          69 -> 245
          70 -> 189
          71 -> 7
          72 -> 84
          73 -> 17
          74 -> 236
          75 -> 195
          76 -> 15
          77 -> 234
          78 -> 134
          79 -> 118
          80 -> 239
          81 -> 27
          82 -> 89
          83 -> 141
          84 -> 158
          85 -> 204
          86 -> 3
          87 -> 143
          88 -> 240
          89 -> 104
          90 -> 150
          91 -> 111
          92 -> 123
          93 -> 78
          94 -> 71
          95 -> 67
          96 -> 167
          97 -> 168
          98 -> 44
          99 -> 1
          100 -> 144
          101 -> 247
          102 -> 114
          103 -> 179
          104 -> 43
          105 -> 140
          106 -> 98
          107 -> 50
          108 -> 115
          109 -> 225
          110 -> 37
          111 -> 218
          112 -> 49
          113 -> 190
          114 -> 88
          115 -> 182
          116 -> 113
          117 -> 41
          118 -> 61
          119 -> 216
          120 -> 87
          121 -> 120
          122 -> 230
          123 -> 63
          124 -> 242
          125 -> 191
          126 -> 62
          127 -> 197
          128 -> 40
          129 -> 121
          130 -> 38
          131 -> 14
          132 -> 147
          133 -> 0
          134 -> 2
          135 -> 176
          136 -> 106
          137 -> 92
          138 -> 149
          139 -> 91
          140 -> 177
          141 -> 148
          142 -> 175
          143 -> 238
          144 -> 137
          145 -> 210
          146 -> 24
          147 -> 196
          148 -> 162
          149 -> 73
          150 -> 186
          151 -> 59
          152 -> 160
          153 -> 45
          154 -> 90
          155 -> 93
          156 -> 65
          157 -> 83
          158 -> 157
          159 -> 212
          160 -> 29
          161 -> 255
          162 -> 80
          163 -> 20
          164 -> 105
          165 -> 224
          166 -> 28
          167 -> 164
          168 -> 169
          169 -> 139
          170 -> 243
          171 -> 241
          172 -> 21
          173 -> 252
          174 -> 221
          175 -> 35
          176 -> 206
          177 -> 102
          178 -> 124
          179 -> 192
          180 -> 174
          181 -> 95
          182 -> 31
          183 -> 77
          184 -> 227
          185 -> 180
          186 -> 235
          187 -> 253
          188 -> 223
          189 -> 128
          190 -> 219
          191 -> 131
          192 -> 214
          193 -> 151
          194 -> 237
          195 -> 125
          196 -> 117
          197 -> 99
          198 -> 202
          199 -> 9
          200 -> 193
          201 -> 130
          202 -> 154
          203 -> 127
          204 -> 155
          205 -> 222
          206 -> 161
          207 -> 51
          208 -> 220
          209 -> 159
          210 -> 119
          211 -> 6
          212 -> 48
          213 -> 30
          214 -> 55
          215 -> 187
          216 -> 188
          217 -> 22
          218 -> 163
          219 -> 53
          220 -> 81
          221 -> 64
          222 -> 142
          223 -> 56
          224 -> 109
          225 -> 153
          226 -> 231
          227 -> 32
          228 -> 75
          229 -> 42
          230 -> 23
          231 -> 79
          232 -> 116
          233 -> 183
          234 -> 72
          235 -> 107
          236 -> 184
          237 -> 97
          238 -> 145
          239 -> 36
          240 -> 244
          241 -> 156
          242 -> 152
          243 -> 68
          244 -> 74
          245 -> 172
          246 -> 26
          247 -> 232
          248 -> 112
          249 -> 248
          250 -> 54
          251 -> 136
          252 -> 233
          253 -> 208
          254 -> 228
          else -> 165
        }
        // Both keys are bytes of keySeed XOR salt minus the shift, wrapped into 0 to 255. For
        // example, with mixed 0x1234 and shift 46, the even key is 52 - 46 = 6 and the odd key is
        // 18 - 46 + 256 = 228.
        val mixed = keySeed xor salt
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate rolling keys. After each character its key is
        // rotated right by 3 bits within a byte and XORed with the decoded character, so every key
        // depends on the text decoded before it. For example, 6 rotates to 192 before the XOR.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The interned result is stored, so later calls with the same slot skip decoding.
        stringCache[slot] = String(chars).intern()
      }
      // The slot was filled either on an earlier call or just above, so the !! read finds a value.
      return stringCache[slot]!!
    }
  }
}
