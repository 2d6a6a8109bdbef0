/*
 * Shares a package-wide logger, keyed to ThroughputMeter, which its update uses for trace output.
 */
package com.jetbrains.rd.platform.codeWithMe.internal.sampling.stats

import com.intellij.openapi.diagnostic.Logger

val logger = Logger.getInstance(ThroughputMeter::class.java)
