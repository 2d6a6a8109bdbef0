/*
 * Serves the connection tab from the project's ConnectionConfigInternalWidgetModel service: the
 * model and both drop actions all go to that one service.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * The connection tab for the connection whose model the project holds.
 */
class ConnectionConfigInternalWidgetTabImpl : ConnectionConfigInternalWidgetTab() {
  override fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel = project.service()

  /**
   * Each drop looks the service up anew rather than keeping the model.
   */
  override fun dropTransport(project: Project) = project.service<ConnectionConfigInternalWidgetModel>().dropTransport()

  override fun dropWire(project: Project) = project.service<ConnectionConfigInternalWidgetModel>().dropWire()
}
