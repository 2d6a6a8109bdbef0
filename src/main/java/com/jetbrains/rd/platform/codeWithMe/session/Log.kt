/*
 * One shared logger for session code, named after FrameSession.
 */
package com.jetbrains.rd.platform.codeWithMe.session

import com.intellij.openapi.diagnostic.Logger

internal object Log {
  private val logger = Logger.getInstance(FrameSession::class.java)

  fun logger(): Logger = logger
}
