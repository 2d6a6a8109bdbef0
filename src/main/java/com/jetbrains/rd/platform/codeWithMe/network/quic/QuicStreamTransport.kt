package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.rd.platform.codeWithMe.session.ConnectionStatus
import com.jetbrains.rd.platform.codeWithMe.session.LockedProperty
import java.util.concurrent.BlockingDeque

/**
 * A transport over one QUIC stream: bytes put on [toSendQueue] (with a wake-up on [wakeupQueue]) are sent,
 * bytes received come out of [receivedQueue].
 */
abstract class QuicStreamTransport {
  abstract val name: String
  abstract val connected: LockedProperty<ConnectionStatus>
  abstract val receivedQueue: BlockingDeque<ByteArray>
  abstract val toSendQueue: BlockingDeque<ByteArray>
  /**
   * A value here wakes the sender to look at toSendQueue.
   */
  abstract val wakeupQueue: BlockingDeque<Boolean>
}

class QuicTimeoutException(message: String) : Exception(message)

/**
 * prev is null before any status was set.
 */
fun describeStateChange(prev: ConnectionStatus?, next: ConnectionStatus): String = "QUIC transport: $prev -> $next"
