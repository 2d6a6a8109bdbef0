/*
 * Builds a temporary zip of every file under this side's log directory and, when asked, adds the
 * log that each session's other side sends back. Remote files are all fetched first. Everything is
 * then written in one pass through the shared entry helper.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Zips this side's log directory; with the client's logs, adds the other side's log fetched through the
 * file transmission of each client app session of the project.
 */
class CollectZippedLogsWithRemoteAction : CollectZippedLogsWithRemoteActionBase() {
  override suspend fun collectLogs(project: Project?, collectClientLogs: Boolean): File? {
    val logDir = File(PathManager.getLogPath())
    // Each other side is asked for the path of this side's log file, written with '/' separators;
    // sessions whose fetch gives null are left out.
    val remoteLogs = if (collectClientLogs) fileTransmissions(project).mapNotNull { it.fetchFile("${logDir.invariantSeparatorsPath}/${PathManager.LOG_FILE_NAME}") } else emptyList()
    val zip = File.createTempFile("logs-", ".zip")
    ZipOutputStream(zip.outputStream()).use { out ->
      logDir.walkTopDown().filter { it.isFile }.forEach { out.addEntry(it.relativeTo(logDir).invariantSeparatorsPath, it) }
      // Remote logs are named remote-0, remote-1 and so on, in the order of the fetches that
      // succeeded.
      remoteLogs.forEachIndexed { index, file -> out.addEntry("remote-$index/${PathManager.LOG_FILE_NAME}", file) }
    }
    return zip
  }

  override fun canCollectRemoteLogs(project: Project?): Boolean = fileTransmissions(project).isNotEmpty()

  private fun fileTransmissions(project: Project?): List<FileTransmissionService> =
    project?.appSessions.orEmpty().mapNotNull { it.getService(FileTransmissionService::class.java) }

  private fun ZipOutputStream.addEntry(name: String, file: File) {
    putNextEntry(ZipEntry(name))
    file.inputStream().use { it.copyTo(this) }
    closeEntry()
  }
}
