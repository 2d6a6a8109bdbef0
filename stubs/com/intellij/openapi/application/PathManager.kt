// Stand-in for the IDE platform's paths: the log directory is set by the `idea.log.path` system property.
package com.intellij.openapi.application

import java.io.File

object PathManager {
  const val LOG_FILE_NAME = "idea.log"

  @JvmStatic
  fun getLogPath(): String = System.getProperty("idea.log.path") ?: File(System.getProperty("java.io.tmpdir"), "idea-logs").path
}
