/*
 * Tests DatagramSocketWrapper with two plain loopback UDP sockets as peers. A datagram from a peer
 * that has its own adviser goes only to that adviser. Datagrams from other peers go to the
 * remaining-packets adviser together with their source address. Once a specific adviser's lifetime
 * ends, its peer's datagrams fall through to the remaining adviser. The wrapper can also send to a
 * peer, and after its lifetime terminates, send throws SocketException.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertFailsWith

class DatagramSocketWrapperTest {
  private val lifetime = LifetimeDefinition()
  private val peers = List(2) { DatagramSocket(0, InetAddress.getLoopbackAddress()) }

  @AfterTest
  fun tearDown() {
    lifetime.terminate()
    peers.forEach { it.close() }
  }

  @Test
  fun `datagrams go to the adviser of their peer, the rest to the remaining advisers, until their lifetimes end`() {
    val wrapper = DatagramSocketWrapper(lifetime, InetSocketAddress("127.0.0.1", 0))
    val first = LinkedBlockingQueue<String>()
    val remaining = LinkedBlockingQueue<String>()
    val firstLifetime = lifetime.createNested()
    wrapper.adviseOnSpecificAddressPackets(firstLifetime, peers[0].localSocketAddress as InetSocketAddress) { first.add(String(it)) }
    wrapper.adviseOnRemainingPackets(lifetime) { from, bytes -> remaining.add("${from.port}:${String(bytes)}") }

    fun send(peer: DatagramSocket, text: String) = peer.send(DatagramPacket(text.toByteArray(), text.length, wrapper.localAddress))
    send(peers[0], "one")
    send(peers[1], "two")
    assertEquals("one", first.poll(5, TimeUnit.SECONDS))
    assertEquals("${peers[1].localPort}:two", remaining.poll(5, TimeUnit.SECONDS))

    firstLifetime.terminate()
    send(peers[0], "three")
    assertEquals("${peers[0].localPort}:three", remaining.poll(5, TimeUnit.SECONDS))
    // Nothing may still reach the ended adviser; a short wait is enough because "three" has
    // already arrived at the remaining adviser.
    assertNull(first.poll(100, TimeUnit.MILLISECONDS))

    wrapper.send("out".toByteArray(), peers[1].localSocketAddress as InetSocketAddress)
    // The read timeout keeps the test from blocking forever if the datagram is lost.
    val packet = DatagramPacket(ByteArray(10), 10).also { peers[1].soTimeout = 5000; peers[1].receive(it) }
    assertEquals("out", String(packet.data, 0, packet.length))
    lifetime.terminate()
    assertFailsWith<SocketException>("the socket closes with its lifetime") { wrapper.send("late".toByteArray(), peers[1].localSocketAddress as InetSocketAddress) }
  }
}
