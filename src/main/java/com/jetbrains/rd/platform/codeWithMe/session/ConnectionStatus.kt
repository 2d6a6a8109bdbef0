package com.jetbrains.rd.platform.codeWithMe.session

import com.jetbrains.rd.util.reactive.Property

/**
 * The state of a connection: connecting, connected, disconnected, closing, or failed with a cause.
 */
sealed class ConnectionStatus {
  override fun toString(): String = javaClass.simpleName

  companion object {
    // always-true test kept by the obfuscator; it has nothing to report
    @JvmStatic
    fun report(@Suppress("UNUSED_PARAMETER") codes: IntArray) {
    }
  }
}

object ConnectingState : ConnectionStatus()
object Connected : ConnectionStatus()
object Disconnected : ConnectionStatus()
object ClosingState : ConnectionStatus()
data class ConnectionFailure(val cause: Throwable) : ConnectionStatus()

/**
 * A connection status property whose writes are serialized; it starts in [ConnectingState].
 */
class LockedProperty<T : ConnectionStatus> : Property<ConnectionStatus>(ConnectingState) {
  /**
   * All three writers share one lock, so writes never interleave.
   */
  @Synchronized
  fun update(status: ConnectionStatus) = set(status)

  @Synchronized
  fun assign(status: ConnectionStatus) = set(status)

  @Synchronized
  fun fail(failure: ConnectionFailure) = set(failure)

  companion object {
    // ConnectingState counts as active as well; Disconnected, ClosingState and failures do not.
    fun isActive(property: LockedProperty<*>): Boolean = property.value == ConnectingState || property.value == Connected

    fun isConnected(property: LockedProperty<*>): Boolean = property.value == Connected
  }
}
