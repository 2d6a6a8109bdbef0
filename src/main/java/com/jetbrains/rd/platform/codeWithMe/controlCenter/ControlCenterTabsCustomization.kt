package com.jetbrains.rd.platform.codeWithMe.controlCenter

import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * A tab of the control center: whether it is shown for a project, and its control.
 */
interface ControlCenterTabsCustomization {
  /**
   * Checked for each project before its control is asked for.
   */
  fun isAvailable(project: Project): Boolean

  fun getControl(lifetime: Lifetime, project: Project): BeControl
}
