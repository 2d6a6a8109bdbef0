/*
 * Logger holders for the connect package, using the ConnectAttempt and TransportCreatorRegistry
 * categories.
 */
package com.jetbrains.rd.platform.codeWithMe.client.transport.connect

import com.intellij.openapi.diagnostic.Logger

internal object Log {
  private val logger = Logger.getInstance(ConnectAttempt::class.java)

  fun getLogger(): Logger = logger
}

internal object ClientLog {
  val logger = Logger.getInstance(TransportCreatorRegistry::class.java)
}
