/*
 * Holds one shared logger keyed to SocketChannelConnection, which Java sees as the top-level field
 * of class ServerLoggerHolder.
 */
@file:JvmName("ServerLoggerHolder")

package com.jetbrains.rd.platform.codeWithMe.connection

import com.intellij.openapi.diagnostic.Logger

val serverLogger: Logger = Logger.getInstance(SocketChannelConnection::class.java)
