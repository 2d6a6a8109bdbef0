/*
 * Runs the host side once, end to end, with a temporary log directory holding one host log file.
 * The setup order matters: the application service comes first, and the project model reads that
 * service's enabled property. The client session gets its file-transmission service before the
 * project takes the session. The tab extension is registered before the loop asks each tab whether
 * it is available. The collect-logs action then runs, and the main thread polls until a file has
 * been revealed or 30 seconds pass. The lifetime is terminated in either case, and the run fails
 * if nothing was revealed.
 */
package com.jetbrains.rd.platform.codeWithMe.example

import com.intellij.ide.actions.RevealFileAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.platform.codeWithMe.controlCenter.ControlCenterSingleSideTabsCustomization
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.ConnectionConfigInternalWidgetModel
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.ConnectionConfigInternalWidgetTabImpl
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.ConnectionConfigurationWidgetService
import com.jetbrains.rd.platform.codeWithMe.diagnostics.CollectZippedLogsWithRemoteAction
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionService
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionServiceImpl
import com.jetbrains.rd.platform.codeWithMe.internal.sampling.stats.ThroughputMeter
import com.jetbrains.rd.platform.codeWithMe.session.ConnectionStatus
import com.jetbrains.rd.platform.codeWithMe.session.ConnectingState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import java.nio.file.Files

/**
 * Plays the host IDE once: sets up the application and a project with one client, registers the plug-in's
 * services, tab and action as the IDE would from their registration, opens the connection tab and
 * performs the collect-logs action.
 */
fun main() {
  val lifetime = LifetimeDefinition()
  val logDir = Files.createTempDirectory("example-logs").toFile()
  // Points idea.log.path at the temporary directory before any log path is read; the next line
  // puts the host log file there so there is something to collect.
  System.setProperty("idea.log.path", logDir.path)
  logDir.resolve(PathManager.LOG_FILE_NAME).writeText("host log\n")

  val application = ApplicationManager.getApplication()
  application.registerService(ConnectionConfigurationWidgetService::class.java, ConnectionConfigurationWidgetService())

  // one client: its app session and the other side of the session share one protocol model here
  val model = FileTransmissionModel(Protocol(SingleThreadScheduler(lifetime, "protocol")))
  val client = ClientAppSession(lifetime, model)
  client.registerService(FileTransmissionService::class.java, FileTransmissionServiceImpl(client))
  // The instance is not kept in a variable: it is made for a second app session over the same
  // model.
  FileTransmissionServiceImpl(ClientAppSession(lifetime, model))

  val project = Project("example")
  project.appSessions.add(client)
  // The !! throws if the service is missing; it was registered on the application above.
  val widget = application.getService(ConnectionConfigurationWidgetService::class.java)!!
  // No transport and no wire are given, and the status property stays at ConnectingState.
  project.registerService(ConnectionConfigInternalWidgetModel::class.java, ConnectionConfigInternalWidgetModel(
    widget.enabledProperty, null, null, Property<ConnectionStatus>(ConnectingState), ThroughputMeter()))
  ControlCenterSingleSideTabsCustomization.EP_NAME.registerExtension(ConnectionConfigInternalWidgetTabImpl())

  // Only tabs whose isAvailable returns true for this project are printed.
  for (tab in ControlCenterSingleSideTabsCustomization.EP_NAME.extensionList.filter { it.isAvailable(project) }) {
    print(tab.getControl(lifetime, project).print())
  }

  CollectZippedLogsWithRemoteAction().actionPerformed(AnActionEvent(project))
  // Waits at most 30 000 ms, checking every 50 ms, for RevealFileAction.lastOpened to be set.
  val deadline = System.currentTimeMillis() + 30_000
  while (RevealFileAction.lastOpened == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
  // Terminated before the check, so the protocol scheduler and sessions end even when collection
  // failed.
  lifetime.terminate()
  // error throws IllegalStateException, so the run ends with a failure.
  if (RevealFileAction.lastOpened == null) error("The logs were not collected")
}
