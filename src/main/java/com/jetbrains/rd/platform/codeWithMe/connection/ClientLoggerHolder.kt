/*
 * Holds one shared logger keyed to ClientSession, which Java sees as the top-level field of class
 * ClientLoggerHolder.
 */
@file:JvmName("ClientLoggerHolder")

package com.jetbrains.rd.platform.codeWithMe.connection

import com.intellij.openapi.diagnostic.Logger

val clientLogger: Logger = Logger.getInstance(ClientSession::class.java)
