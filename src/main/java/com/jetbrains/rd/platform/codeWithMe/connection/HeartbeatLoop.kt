/*
 * Sends heartbeat frames through the owner at a fixed interval until the given coroutine scope
 * stops being active.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.FrameFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.time.Duration

private class HeartbeatLoop(
    private val owner: ConnectionOwner,
    private val interval: Duration
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            // A new frame is built on each pass, and the first one goes out at once, before any
            // delay.
            owner.sendFrame(FrameFactory.createHeartbeat())
            // Cancellation can also end the loop here, because delay throws when the scope is
            // cancelled.
            delay(interval)
        }
    }
}
