package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.rd.platform.codeWithMe.session.ConnectionStatus
import com.jetbrains.rd.platform.codeWithMe.session.LockedProperty
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.Frame
import java.nio.channels.ByteChannel

/**
 * Transport types a creator can make.
 */
enum class ConnectionCodes(val displayName: String) {
  TCP("TCP"),
  QUIC("QUIC"),
  TURN("TURN"),
}

/**
 * Something with a name that lives for a while.
 */
interface Lifecycle {
  val name: String
}

/**
 * An open byte connection and its status.
 */
interface ConnectionEndpoint : Lifecycle {
  val connected: LockedProperty<ConnectionStatus>
  val byteChannel: ByteChannel
}

/**
 * A connection that runs until it ends.
 */
interface Connection {
  val connected: LockedProperty<ConnectionStatus>

  suspend fun runConnection()
}

interface ConnectionOwner {
  fun connectionHolder(): ConnectionEndpoint

  fun secondaryConnectionHolder(): ConnectionEndpoint

  fun sendFrame(frame: Frame)
}

interface Poller {
  suspend fun poll()
}

interface ConnectionManager {
  suspend fun awaitRange(from: Long, to: Long)
}

/** The category of the client session's log. */
interface ClientSession

/** The category of the connection log. */
interface ConnectionLogSource

/**
 * A null previous status prints as "null", as in "null -> Connected".
 */
fun describeChange(prev: ConnectionStatus?, next: ConnectionStatus): String = "$prev -> $next"
