package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.session.ClosingState
import com.jetbrains.rd.platform.codeWithMe.session.Connected
import com.jetbrains.rd.platform.codeWithMe.session.ConnectingState
import com.jetbrains.rd.platform.codeWithMe.session.ConnectionFailure
import com.jetbrains.rd.platform.codeWithMe.session.ConnectionStatus
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.coroutines.nextValue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs

class QuicClientStreamTransportTest {
  private val lifetime = LifetimeDefinition()

  @AfterTest
  fun tearDown() = lifetime.terminate()

  /**
   * Port 0 lets the system pick a free port; the bound address is read back through localAddress
   * so that one transport can be pointed at another socket.
   */
  private fun socket() = DatagramSocketWrapper(lifetime, InetSocketAddress("127.0.0.1", 0))

  /**
   * Returns the first status from connected that is not ConnectingState; withTimeout cancels the
   * wait after 10 seconds, so a transport that never settles fails the test instead of hanging it.
   */
  private suspend fun QuicStreamTransport.settled(): ConnectionStatus = withTimeout(10_000) { connected.nextValue { it != ConnectingState } }

  @Test
  fun `two transports pointed at each other connect and carry bytes in order both ways`() = runBlocking<Unit> {
    val (socketA, socketB) = socket() to socket()
    // Transport a gets a nested lifetime so the test can end it alone and read its state, while b
    // stays on the class lifetime.
    val ownLifetime = lifetime.createNested()
    val a = QuicClientStreamTransport(ownLifetime, socketA, socketB.localAddress!!, "b", Duration.ofSeconds(10))
    val b = QuicClientStreamTransport(lifetime, socketB, socketA.localAddress!!, "a", Duration.ofSeconds(10))
    assertEquals(Connected, a.settled())
    assertEquals(Connected, b.settled())

    // The 70,000-byte message cannot fit in one UDP datagram, so the test also checks that a
    // message spread over many packets arrives whole and in order.
    val messages = listOf(Random.nextBytes(5000), "second".toByteArray(), Random.nextBytes(70_000))
    for (message in messages) a.toSendQueue.add(message)
    a.wakeupQueue.add(true)
    val received = ByteArrayOutputStream()
    val expected = messages.reduce(ByteArray::plus)
    // Chunks are gathered until the total length is reached, here 5000 + 6 + 70000 = 75006 bytes,
    // because received chunks need not match the sent messages; a poll that times out gives null
    // and the !! fails the test.
    while (received.size() < expected.size) received.write(b.receivedQueue.poll(10, TimeUnit.SECONDS)!!)
    assertContentEquals(expected, received.toByteArray())
    b.toSendQueue.add("reply".toByteArray())
    b.wakeupQueue.add(true)
    assertContentEquals("reply".toByteArray(), a.receivedQueue.poll(10, TimeUnit.SECONDS))

    ownLifetime.terminate()
    // The status is read right after terminate with no wait, so the test expects closing to set
    // ClosingState at once.
    assertEquals(ClosingState, a.connected.value)
  }

  @Test
  fun `a peer that never answers ends in a timeout failure`() = runBlocking<Unit> {
    val silent = socket()
    val transport = QuicClientStreamTransport(lifetime, socket(), silent.localAddress!!, "silent", Duration.ofMillis(500))
    val failure = assertIs<ConnectionFailure>(transport.settled())
    assertIs<QuicTimeoutException>(failure.cause)
  }
}
