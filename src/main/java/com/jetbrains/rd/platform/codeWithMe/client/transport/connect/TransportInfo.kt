package com.jetbrains.rd.platform.codeWithMe.client.transport.connect

import com.jetbrains.rd.platform.codeWithMe.session.transport.Connection
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/**
 * A transport made by a creator: its frame connection, the session it serves, and the lifetime of its
 * resources.
 */
class TransportInfo(
  val name: String,
  val connection: Connection,
  val session: String,
  private val lifetime: LifetimeDefinition,
) {
  class Resources(private val lifetime: LifetimeDefinition) {
    /**
     * Ends the transport's lifetime, and with it everything bound to that lifetime.
     */
    fun release() = lifetime.terminate()
  }

  @Volatile
  var retryCount = 0
    private set

  fun updateRetryCount(count: Int) {
    retryCount = count
  }

  // Tells whether the transport is alive.
  suspend fun connect(): TransportCreatorTimeout = TransportCreatorTimeout(connection.isConnected())

  /**
   * A new wrapper on each call, but all wrappers share one lifetime; releasing any of them ends
   * it.
   */
  fun resources(): Resources = Resources(lifetime)
}

/**
 * The result of checking a transport.
 */
class TransportCreatorTimeout(val isAlive: Boolean)
