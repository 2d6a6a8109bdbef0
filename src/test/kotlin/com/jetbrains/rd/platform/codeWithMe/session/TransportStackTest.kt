/*
 * Tests the layers of the session transport over a loopback TCP server socket. FrameChannel reads
 * and writes frames on a socket channel, SocketChannelConnection reports the state of a
 * non-blocking connect, and FrameSession numbers outgoing data, keeps what the peer has not
 * acknowledged and resends it on a new transport. Each peer is made by accepting on the shared
 * server socket, so each accept takes the client that connected just before. Background frame
 * loops run in scope, which tearDown cancels along with the lifetime and the server.
 */
package com.jetbrains.rd.platform.codeWithMe.session

import com.jetbrains.rd.platform.codeWithMe.buffered.FrameChannel
import com.jetbrains.rd.platform.codeWithMe.client.transport.connect.TcpTransportCreator
import com.jetbrains.rd.platform.codeWithMe.client.transport.connect.TransportInfo
import com.jetbrains.rd.platform.codeWithMe.connection.SocketChannelConnection
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.DataFrame
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.FrameFactory
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.ProtocolErrorFrame
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.coroutines.nextValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class TransportStackTest {
  private val lifetime = LifetimeDefinition()
  private val server = ServerSocketChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
  private val address = server.localAddress as InetSocketAddress
  /**
   * Runs the frame channels' loops; cancelling it in tearDown stops any loop a test left running.
   */
  private val scope = CoroutineScope(Dispatchers.IO)

  @AfterTest
  fun tearDown() {
    lifetime.terminate()
    scope.cancel()
    server.close()
  }

  /**
   * Blocks until the next client connects, then starts its loops so its incoming frames can be
   * received.
   */
  private fun acceptFrames(): FrameChannel = FrameChannel("peer", server.accept()).also { it.start(scope) }

  @Test
  fun `frames written by a peer arrive in order and the read loop closes everything at the end`() = runBlocking<Unit> {
    val client = SocketChannel.open(address)
    val channel = FrameChannel("client", client).also { it.start(scope) }
    val peer = server.accept()
    // This channel is never started; the test calls write on it directly, then closes the socket
    // to end the stream.
    val writer = FrameChannel("writer", peer)
    writer.write(DataFrame(1, 0, "one".toByteArray()))
    writer.write(FrameFactory.createKeepAlive(7))
    writer.write(DataFrame(2, 1, "two".toByteArray()))
    peer.close()
    // toList returns only once incoming is closed, which happens when the read loop meets the
    // peer's close.
    val frames = withTimeout(5000) { channel.incoming.channel.toList() }
    // The keep-alive comes out as ConnectionFrame type 4 with its number 7, in order between the
    // two data frames.
    assertEquals(listOf("DataFrame(sequence=1, ack=0, size=3)", "ConnectionFrame(type=4, number=7, text=)", "DataFrame(sequence=2, ack=1, size=3)"),
                 frames.map { it.toString() })
    // After the read loop ends, the client socket is closed and the outgoing channel refuses
    // sends.
    assertFalse(client.isOpen)
    assertTrue(channel.outgoing.channel.isClosedForSend)
  }

  @Test
  fun `a socket connection is connected, then disconnected when the peer closes, and closed with its lifetime`() = runBlocking<Unit> {
    val (connection, channel) = socketConnection(lifetime)
    channel.configureBlocking(true)
    FrameChannel("c", connection.byteChannel).start(scope)
    // Closing the accepted side ends the stream, so the connection is expected to report
    // Disconnected.
    server.accept().close()
    withTimeout(5000) { connection.connected.nextValue { it == Disconnected } }

    // A lifetime not nested in the class one shows that ending the connection's own lifetime
    // closes its socket.
    val own = LifetimeDefinition()
    val (_, second) = socketConnection(own)
    own.terminate()
    assertFalse(second.isOpen)
  }

  private suspend fun socketConnection(lifetime: Lifetime): Pair<SocketChannelConnection, SocketChannel> {
    // The connect is non-blocking, so it may still be in progress when SocketChannelConnection
    // takes the channel; the status is awaited past ConnectingState.
    val channel = SocketChannel.open().apply { configureBlocking(false); connect(address) }
    val connection = SocketChannelConnection(lifetime, "c", channel)
    assertEquals(Connected, withTimeout(5000) { connection.connected.nextValue { it != ConnectingState } })
    return connection to channel
  }

  @Test
  fun `a socket connection to a closed port fails`() = runBlocking<Unit> {
    // Binding and then closing a server socket leaves a port with no listener, so the connect is
    // refused.
    val closed = ServerSocketChannel.open().bind(InetSocketAddress("127.0.0.1", 0)).use { it.localAddress }
    val channel = SocketChannel.open().apply { configureBlocking(false); connect(closed) }
    val connection = SocketChannelConnection(lifetime, "c", channel)
    assertIs<ConnectionFailure>(withTimeout(5000) { connection.connected.nextValue { it != ConnectingState } })
  }

  @Test
  fun `a session numbers its data, drops what the peer acknowledges and resends the rest after a reconnect`() = runBlocking<Unit> {
    val session = FrameSession(lifetime, "s", true)
    val first = connect(session)
    val peer1 = acceptFrames()
    keepAlive(session, first, peer1, confirmed = 0, expectedLastReceived = 0)

    for (text in listOf("a", "b", "c")) session.sendBytes(text.toByteArray())
    val received = (1..3).map { withTimeout(5000) { peer1.incoming.channel.receive() as DataFrame } }
    // Data frames are numbered from 1 in sending order.
    assertEquals(listOf(1, 2, 3), received.map { it.sequenceNumber() })
    assertEquals(listOf("a", "b", "c"), received.map { String(it.data) })
    // All three stay pending until the peer acknowledges them.
    assertEquals(3, session.pendingBytesCount)

    // The incoming frame acknowledges 1, so frame 1 leaves the pending list and 2 remain; its own
    // number 1 is accepted this once.
    assertTrue(session.acceptDataFrame(DataFrame(1, 1, "x".toByteArray())))
    assertEquals(2, session.pendingBytesCount)
    assertFalse(session.acceptDataFrame(DataFrame(1, 1, "x".toByteArray())), "a repeated number is refused")

    // Releasing the first transport drops its connection, while the session keeps its pending
    // frames for the next one.
    first.resources().release()
    val second = connect(session)
    val peer2 = acceptFrames()
    // d is sent before the new transport's keep-alive, so it waits as pending with number 4.
    session.sendBytes("d".toByteArray())
    // The session reports the last number it received (1) and the peer confirms 2, so frame 2 is
    // dropped and 3 and 4 are resent, leaving two pending.
    keepAlive(session, second, peer2, confirmed = 2, expectedLastReceived = 1)
    val resent = (1..2).map { withTimeout(5000) { peer2.incoming.channel.receive() as DataFrame } }
    assertEquals(listOf(3 to "c", 4 to "d"), resent.map { it.sequenceNumber() to String(it.data) })
    assertEquals(2, session.pendingBytesCount)
  }

  /**
   * Opens a TCP transport on a nested lifetime, routes its incoming data frames into the session
   * and installs it; the !! fails the test if connect gives null.
   */
  private suspend fun connect(session: FrameSession): TransportInfo =
    TcpTransportCreator(address, "s") { session.acceptDataFrame(it) }.connect(lifetime.createNested())!!.also { session.setTransport(it) }

  /**
   * Runs one keep-alive round: the session sends a ConnectionFrame with the last number it
   * received, the peer answers with a ProtocolErrorFrame carrying the number it has confirmed, and
   * keepAlive must then finish.
   */
  private suspend fun keepAlive(session: FrameSession, transport: TransportInfo, peer: FrameChannel, confirmed: Int, expectedLastReceived: Int) {
    val keepAlive = scope.async { session.keepAlive(transport) }
    val request = withTimeout(5000) { peer.incoming.channel.receive() }
    assertEquals("ConnectionFrame(type=4, number=$expectedLastReceived, text=)", request.toString())
    peer.write(ProtocolErrorFrame(confirmed))
    withTimeout(5000) { keepAlive.await() }
  }
}
