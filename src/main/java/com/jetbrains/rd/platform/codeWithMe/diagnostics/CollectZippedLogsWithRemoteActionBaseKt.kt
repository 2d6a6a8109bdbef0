/*
 * Holds one file-level logger, keyed to the log-collection action class.
 */
@file:JvmName("CollectZippedLogsWithRemoteActionBaseKt")

package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.diagnostic.Logger

private val logger: Logger = Logger.getInstance(CollectZippedLogsWithRemoteActionBase::class.java)
