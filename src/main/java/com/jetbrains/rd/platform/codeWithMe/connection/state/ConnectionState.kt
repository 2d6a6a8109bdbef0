package com.jetbrains.rd.platform.codeWithMe.connection.state

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first

/**
 * The connection state of one session: each state reached is handed to [onState]; terminating moves to
 * [ConnectionStateKind.Terminated], then ends the state's scope.
 */
class ConnectionState(
  scope: CoroutineScope,
  override val tag: String,
  private val onState: suspend (ConnectionStateKind) -> Unit = {},
) : AbstractConnectionState(scope) {
  override suspend fun handleState(state: ConnectionStateKind) = onState(state)

  @Suppress("UNUSED_PARAMETER")
  override suspend fun terminate(exitCode: Int, message: String?) {
    emitState(ConnectionStateKind.Terminated)
    getStateFlow().first { it == ConnectionStateKind.Terminated }
    scope.cancel()
  }
}
