/*
 * Tests the transport race in TransportCreatorRegistry against a real loopback TCP server and a
 * port that is known to be closed. A race between a failing creator and a reachable one must yield
 * the reachable transport, which then sends the session text to the peer. A race with no creators,
 * or only failing ones, raises ConnectionException. A race that outlasts Settings.raceTimeout
 * raises IllegalStateException. tearDown ends the lifetime, the IO scope and the server, and
 * resets the shared timeout so one test's value does not leak into the next.
 */
package com.jetbrains.rd.platform.codeWithMe.client.transport.connect

import com.jetbrains.rd.platform.codeWithMe.buffered.FrameChannel
import com.jetbrains.rd.platform.codeWithMe.client.transport.errors.ConnectionException
import com.jetbrains.rd.platform.codeWithMe.common.settings.connection.Settings
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionCodes
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.milliseconds

class TransportRacingTest {
  private val lifetime = LifetimeDefinition()
  private val server = ServerSocketChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
  /**
   * The port is bound and released at once, so a connect to it is refused; that gives a creator
   * that fails quickly instead of hanging.
   */
  private val closedPort = ServerSocketChannel.open().bind(InetSocketAddress("127.0.0.1", 0)).use { it.localAddress as InetSocketAddress }
  private val scope = CoroutineScope(Dispatchers.IO)

  @AfterTest
  fun tearDown() {
    lifetime.terminate()
    scope.cancel()
    server.close()
    Settings.raceTimeout.reset()
  }

  @Test
  fun `the transport that connects wins the race and tells the peer its session`() = runBlocking<Unit> {
    val registry = TransportCreatorRegistry(lifetime)
    registry.setCreators(listOf(TcpTransportCreator(closedPort, "s"), TcpTransportCreator(server.localAddress as InetSocketAddress, "s")))
    val transport = withTimeout(10_000) { registry.start(lifetime) }!!
    assertEquals("TCP ${server.localAddress}", transport.name)
    val peer = FrameChannel("peer", server.accept()).also { it.start(scope) }
    // The first frame the server side reads must be the connection frame carrying the session text
    // "s". Comparing its toString also fixes the frame's type and number.
    assertEquals("ConnectionFrame(type=2, number=0, text=s)", withTimeout(5000) { peer.incoming.channel.receive() }.toString())
  }

  @Test
  fun `a race with no creators, or with only failing ones, ends in a connection error`() = runBlocking<Unit> {
    assertFailsWith<ConnectionException> { TransportCreatorRegistry(lifetime).start(lifetime) }
    val registry = TransportCreatorRegistry(lifetime)
    registry.addCreator(TcpTransportCreator(closedPort, "s"))
    registry.addCreator(object : TransportCreator {
      override val name = "nothing"
      override val transportType = ConnectionCodes.QUIC
      override suspend fun connect(lifetime: LifetimeDefinition): TransportInfo? = null
    })
    assertFailsWith<ConnectionException> { withTimeout(10_000) { registry.start(lifetime) } }
  }

  @Test
  fun `a race that takes longer than the timeout fails`() = runBlocking<Unit> {
    // Shortened so that the creator that suspends forever trips the race timeout quickly.
    Settings.raceTimeout.value = 300.milliseconds
    val registry = TransportCreatorRegistry(lifetime)
    registry.addCreator(object : TransportCreator {
      override val name = "slow"
      override val transportType = ConnectionCodes.TCP
      override suspend fun connect(lifetime: LifetimeDefinition): TransportInfo? = awaitCancellation()
    })
    assertFailsWith<IllegalStateException> { registry.start(lifetime) }
  }
}
