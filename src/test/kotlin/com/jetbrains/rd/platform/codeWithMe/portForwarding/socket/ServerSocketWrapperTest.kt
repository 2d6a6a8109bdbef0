/*
 * Tests port forwarding through ServerSocketWrapper. A wrapper listens on a forwarded port,
 * publishes its state in rdPortState and turns each accepted client socket into an RdConnection in
 * port.connections. Bytes from the client appear on toDestinationSocket with a counter, bytes
 * fired on toServerSocket are written back to the client, and shutdown signals travel both ways.
 * The tests also cover closing on lifetime end, the busy-port strategies and moving the listener.
 * Each wait goes through await, which polls for up to 5 seconds.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

import com.jetbrains.codeWithMe.model.DebugTrafficInfo
import com.jetbrains.codeWithMe.model.PortStrategy
import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.codeWithMe.model.RdPortState
import com.jetbrains.codeWithMe.model.RdSocketAddress
import com.jetbrains.codeWithMe.model.SocketState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class ServerSocketWrapperTest {
  private val lifetime = LifetimeDefinition()
  /**
   * Holds a port bound for the whole test, so the busy-port test has a port that cannot be bound
   * again.
   */
  private val busy = ServerSocket(0)

  @AfterTest
  fun tearDown() {
    lifetime.terminate()
    busy.close()
  }

  // A free port below the ephemeral range, so that no client socket can connect to itself there.
  private fun freePort(): Int = generateSequence { (20000..30000).random() }.first { port -> runCatching { ServerSocket(port).close() }.isSuccess }

  /**
   * Polls the condition every 10 ms; check throws IllegalStateException once 5 seconds have
   * passed.
   */
  private fun await(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "timed out" }
      Thread.sleep(10)
    }
  }

  private fun listen(port: RdForwardedPort, lifetime: LifetimeDefinition = this.lifetime) =
    ServerSocketWrapper(lifetime, port, "wrapper-id").apply { start() }

  /**
   * single() throws if more than one connection was accepted, so each test expects exactly one
   * client.
   */
  private fun accepted(port: RdForwardedPort): RdConnection {
    await { port.connections.isNotEmpty() }
    return port.connections.single()
  }

  @Test
  fun `bytes are forwarded both ways and the connection ends when both halves are shut`() {
    val portNumber = freePort()
    val port = RdForwardedPort(portNumber, PortStrategy.ERROR_WHEN_BUSY)
    listen(port)
    // The listening state has an empty host, the requested port and no error.
    assertEquals(RdPortState(SocketState.LISTENING, RdSocketAddress("", portNumber), null), port.rdPortState.valueOrNull)

    val client = Socket("127.0.0.1", portNumber)
    val connection = accepted(port)
    val toDestination = LinkedBlockingQueue<DebugTrafficInfo>()
    connection.toDestinationSocket.advise(lifetime) { toDestination.add(it) }
    connection.ready.fire(Unit)
    client.getOutputStream().write("from client".toByteArray())
    val first = toDestination.poll(5, TimeUnit.SECONDS)!!
    // The first chunk read from the client has counter 0; the short message, written once, is
    // expected to come through as a single chunk.
    assertEquals(0 to "from client", first.counter to String(first.bytes))

    connection.toServerSocket.fire(DebugTrafficInfo(0, "to ".toByteArray()))
    // Counters 0 and 1 order the two pieces, and the client reads them joined as "to client".
    connection.toServerSocket.fire(DebugTrafficInfo(1, "client".toByteArray()))
    connection.destinationSocketInputShutdown.fire(Unit)
    // readBytes returns only at end of stream, so this also proves the destination's input
    // shutdown ended the client's input.
    assertEquals("to client", String(client.getInputStream().readBytes()), "the destination's input shutdown ends the client's input")
    connection.destinationSocketOutputShutdown.fire(Unit)
    // The connection is removed only after both the input and the output shutdown have been fired.
    await { port.connections.isEmpty() }
    await { Thread.getAllStackTraces().keys.none { it.name == "$portNumber" } } // the connection's scheduler ends with it
    client.close()
  }

  @Test
  fun `the client closing its side fires the accepted connection's shutdowns`() {
    val port = RdForwardedPort(freePort(), PortStrategy.ERROR_WHEN_BUSY)
    listen(port)
    val client = Socket("127.0.0.1", port.portNumber)
    val connection = accepted(port)
    val inputShutdown = CountDownLatch(1)
    // The listener is attached before client.close, so the shutdown signal cannot fire before
    // anyone listens.
    connection.acceptedConnectionSocketInputShutdown.advise(lifetime) { inputShutdown.countDown() }
    connection.ready.fire(Unit)
    client.close()
    assertTrue(inputShutdown.await(5, TimeUnit.SECONDS))
  }

  @Test
  fun `ending the lifetime closes the listener and removes the connection`() {
    // The nested lifetime ends this wrapper alone, leaving the class lifetime running.
    val own = lifetime.createNested()
    val port = RdForwardedPort(freePort(), PortStrategy.ERROR_WHEN_BUSY)
    listen(port, own)
    Socket("127.0.0.1", port.portNumber).use { client ->
      accepted(port)
      own.terminate()
      await { port.connections.isEmpty() }
      // read giving -1 means the client saw end of stream, so the accepted socket was closed along
      // with the lifetime.
      assertEquals(-1, client.getInputStream().read())
    }
    // the listening socket's descriptor is released once its accepting thread wakes up
    await { runCatching { Socket("127.0.0.1", port.portNumber).close() }.exceptionOrNull() is java.net.ConnectException }
  }

  @Test
  fun `a busy port is reassigned or refused as the strategy says, and the listener can move`() {
    // With REASSIGN_WHEN_BUSY on the port held by busy, the wrapper must listen on another port,
    // report it in rdPortState and accept a client there.
    val reassigned = RdForwardedPort(busy.localPort, PortStrategy.REASSIGN_WHEN_BUSY, RdSocketAddress("127.0.0.1", busy.localPort))
    val wrapper = listen(reassigned)
    val state = reassigned.rdPortState.valueOrNull!!
    assertEquals(SocketState.LISTENING, state.state)
    assertNotEquals(busy.localPort, state.socketAddress!!.port)
    Socket("127.0.0.1", state.socketAddress!!.port).close()

    // With ERROR_WHEN_BUSY the BindException for the taken port comes out of start().
    assertFailsWith<java.net.BindException> { listen(RdForwardedPort(busy.localPort, PortStrategy.ERROR_WHEN_BUSY)) }

    val newPort = freePort()
    // The existing wrapper is moved; rdPortState is polled until it shows the new port, and then a
    // client must be able to connect there.
    wrapper.changeListeningSocket(newPort)
    await { reassigned.rdPortState.valueOrNull!!.socketAddress!!.port == newPort }
    Socket("127.0.0.1", newPort).close()
  }
}
