package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.jetbrains.rd.platform.codeWithMe.controlCenter.ControlCenterSingleSideTabsCustomization
import com.jetbrains.rd.util.reactive.Property

/**
 * The connection configuration tab of one side of the control center.
 */
interface ConnectionConfigInternalWidgetCustomizationSingleSide : ControlCenterSingleSideTabsCustomization

/**
 * Whether the connection configuration widget is offered, and whether it is switched on.
 */
class ConnectionConfigurationWidgetService(val isAvailable: Boolean = true) {
  /**
   * Nullable; isEnabled counts null the same as false.
   */
  val enabledProperty = Property<Boolean?>(false)

  val isEnabled: Boolean get() = enabledProperty.value == true
}

enum class PingKind(private val description: String) {
  DIRECT("Direct ping"),
  UI("UI ping");

  fun getDescription(): String = description
}
