/*
 * Collects logs into a zip file when the action runs and reveals the result in the system file
 * manager, with subclasses supplying collectLogs and canCollectRemoteLogs. The remote-log check
 * runs on the EDT, collection then moves to the IO dispatcher, and the reveal switches back to the
 * EDT.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.ide.actions.RevealFileAction
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

abstract class CollectZippedLogsWithRemoteActionBase: AnAction(), DumbAware, ActionRemoteBehaviorSpecification.Frontend {
  companion object {
    const val NOTIFICATION_GROUP_ID = ""
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project
    // Without a project the coroutine is bound to the eternal lifetime, so no project closing can
    // cancel it.
    val lifetime = project?.lifetime ?: Lifetime.Eternal
    lifetime.launch(Dispatchers.EDT) {
      val allowCollectingRemoteLogs = allowCollectingRemoteLogs(project)
      // collecting the logs may take a while, keep it off the EDT
      val zippedLogsFile = withContext(Dispatchers.IO) {
        collectLogs(e.project, allowCollectingRemoteLogs)
      }
      // A null result from collectLogs means nothing is revealed.
      zippedLogsFile?.let {
        withContext(Dispatchers.EDT) {
          RevealFileAction.openFile(it)
        }
      }
    }
  }

  abstract suspend fun collectLogs(project: Project?, collectClientLogs: Boolean): File?
  private fun allowCollectingRemoteLogs(project: Project?): Boolean {
    return canCollectRemoteLogs(project)
  }

  abstract fun canCollectRemoteLogs(project: Project?): Boolean
}
