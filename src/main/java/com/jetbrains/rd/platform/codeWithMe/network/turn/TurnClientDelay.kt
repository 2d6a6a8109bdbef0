package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.platform.codeWithMe.config.network.ConnectionSettings
import kotlinx.coroutines.delay

internal object TurnClientDelay {

    // Suspends for the configured duration, but only while the client is active.
    suspend fun awaitDelay() {
        if (!TurnClient.isActive()) return
        delay(ConnectionSettings.delayOption().currentValue())
    }
}
