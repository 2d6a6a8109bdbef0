// Stand-in for the IDE platform's file helpers.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  @JvmStatic
  fun createTempFile(prefix: String, suffix: String?, deleteOnExit: Boolean): File =
    File.createTempFile(prefix.padEnd(3, '_'), suffix).also { if (deleteOnExit) it.deleteOnExit() }
}

object FileUtilRt {
  @JvmStatic
  fun getExtension(fileName: String): String = fileName.substringAfterLast('.', "")

  @JvmStatic
  fun getNameWithoutExtension(fileName: String): String = fileName.substringBeforeLast('.')
}
