/*
 * Defines a subtype of the tab customization interface and exposes its extension point to Java
 * callers as a static field.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter

import com.intellij.openapi.extensions.ExtensionPointName

interface ControlCenterSingleSideTabsCustomization : ControlCenterTabsCustomization {
  companion object {
    @JvmStatic
    val EP_NAME: ExtensionPointName<ControlCenterSingleSideTabsCustomization> = ExtensionPointName("")
  }
}
