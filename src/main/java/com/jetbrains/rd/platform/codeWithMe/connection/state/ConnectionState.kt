package com.jetbrains.rd.platform.codeWithMe.connection.state

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first

/**
 * The connection state of one session. Each state reached is logged; terminating moves to
 * [ConnectionStateKind.Terminated], then ends the state's scope.
 */
class ConnectionState(scope: CoroutineScope, override val tag: String) : AbstractConnectionState(scope) {
  // The base class starts handling states before this class is constructed: use no field here.
  override suspend fun handleState(state: ConnectionStateKind) = LOG.info("Connection state: $state")

  override suspend fun terminate(exitCode: Int, message: String?) {
    LOG.info("$tag: terminating with $exitCode ${message.orEmpty()}")
    emitState(ConnectionStateKind.Terminated)
    // Waits until the flow shows Terminated, so the state is reached before the scope goes.
    getStateFlow().first { it == ConnectionStateKind.Terminated }
    // Cancelled last; cancelling before the wait could drop the Terminated state.
    scope.cancel()
  }
}

/**
 * Top-level rather than a field, so handleState can log while the base class is still being
 * constructed.
 */
private val LOG = logger<ConnectionState>()
