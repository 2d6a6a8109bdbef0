/*
 * Suspends until the owner's secondary connection holder reports a status past connecting,
 * matching the primary awaiter but reading the secondary holder.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.rd.platform.codeWithMe.session.ConnectingState
import com.jetbrains.rd.platform.codeWithMe.session.ConnectionStatus
import com.jetbrains.rd.util.threading.coroutines.nextValue

private class SecondaryConnectionAwaiter(private val owner: ConnectionOwner) {
    // Waits for the first connection status other than ConnectingState.
    suspend operator fun invoke(): ConnectionStatus {
        // The secondary holder is fetched again on every invocation.
        return owner.secondaryConnectionHolder().connected.nextValue { state -> state != ConnectingState }
    }
}
