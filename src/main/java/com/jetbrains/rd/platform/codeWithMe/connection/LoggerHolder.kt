/*
 * Holds one shared logger registered under the ConnectionManager class.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.intellij.openapi.diagnostic.Logger

object LoggerHolder {
      val log = Logger.getInstance(ConnectionManager::class.java)
}
