/*
 * Declares one shared logger for the connection code.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.intellij.openapi.diagnostic.logger

/**
 * The logger's category comes from ConnectionLogSource, not from this file.
 */
val log = logger<ConnectionLogSource>()
