/*
 * Calls the poller over and over, waiting a fixed interval after each call, until the given scope
 * stops being active; the first poll runs at once.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.time.Duration

/**
 * See [Poller.poll]
 */
private class PollingLoop(private val poller: Poller, private val interval: Duration) {
  suspend fun loop(scope: CoroutineScope) {
    while (scope.isActive) {
      poller.poll()
      delay(interval)
    }
  }
}
