/*
 * Opens a TCP socket channel non-blocking and waits on the connection's status until it leaves
 * ConnectingState. On success, it switches the channel to blocking mode, starts a frame channel
 * over it in an IO scope, and wraps everything in a TransportInfo. The lifetime owns both the
 * channel and the scope.
 */
package com.jetbrains.rd.platform.codeWithMe.client.transport.connect

import com.jetbrains.rd.platform.codeWithMe.buffered.FrameChannel
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionCodes
import com.jetbrains.rd.platform.codeWithMe.connection.SocketChannelConnection
import com.jetbrains.rd.platform.codeWithMe.session.Connected
import com.jetbrains.rd.platform.codeWithMe.session.ConnectingState
import com.jetbrains.rd.platform.codeWithMe.session.ConnectionFailure
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.DataFrame
import com.jetbrains.rd.platform.codeWithMe.session.transport.FrameChannelConnection
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.coroutines.nextValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import java.net.InetSocketAddress
import java.nio.channels.SocketChannel

/**
 * Makes a TCP transport: a socket connection to [address], with a frame channel over it. Data frames that
 * arrive go to [onDataFrame].
 */
class TcpTransportCreator(
  private val address: InetSocketAddress,
  private val session: String,
  private val onDataFrame: (DataFrame) -> Unit = {},
) : TransportCreator {
  override val name: String = "TCP $address"
  override val transportType = ConnectionCodes.TCP

  override suspend fun connect(lifetime: LifetimeDefinition): TransportInfo? {
    val channel = SocketChannel.open()
    // The channel is closed when the lifetime ends, including after a failure or a null result.
    lifetime.onTermination(channel)
    channel.configureBlocking(false)
    // In non-blocking mode this returns at once; the outcome is read from socket.connected below.
    channel.connect(address)
    val socket = SocketChannelConnection(lifetime, name, channel)
    // Connected goes on, a ConnectionFailure rethrows its cause, and any other settled status
    // gives no transport.
    when (val status = socket.connected.nextValue { it != ConnectingState }) {
      Connected -> {}
      is ConnectionFailure -> throw status.cause
      else -> return null
    }
    // Blocking again before the frame channel starts its read and write loops.
    channel.configureBlocking(true)
    val frameChannel = FrameChannel(name, socket.byteChannel)
    // Cancelling the scope on termination stops the frame channel's read and write coroutines.
    val scope = CoroutineScope(Dispatchers.IO).also { scope -> lifetime.onTermination { scope.cancel() } }
    frameChannel.start(scope)
    return TransportInfo(name, FrameChannelConnection(scope, frameChannel, socket.connected, onDataFrame), session, lifetime)
  }
}
