/*
 * Holds a logger keyed to the Connection class, visible only inside this file.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.intellij.openapi.diagnostic.Logger

private val logger = Logger.getInstance(Connection::class.java)
