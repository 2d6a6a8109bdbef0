/*
 * Tests the TURN client against a local Coturn server, with a plain loopback UDP socket acting as
 * the remote peer. The first test allocates a relay, binds a channel to the peer and sends data
 * both ways, then waits past the 4-second allocation lifetime to check that the relay still works.
 * The second runs the keep-alive loop where no server answers and checks that it keeps going until
 * its own lifetime ends. The third checks that TurnClientDelay.awaitDelay waits only while a
 * client exists. tearDown resets the delay option so a changed value stays in its test.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.platform.codeWithMe.config.network.ConnectionSettings
import com.jetbrains.rd.platform.codeWithMe.network.Coturn
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.ice4j.Transport
import org.ice4j.TransportAddress
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.measureTimeMillis
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class TurnClientTest {
  private val lifetime = LifetimeDefinition()
  /**
   * The 5-second receive timeout makes receiveAtPeer throw SocketTimeoutException instead of
   * blocking forever when nothing is relayed.
   */
  private val peer = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 }

  @AfterTest
  fun tearDown() {
    lifetime.terminate()
    peer.close()
    ConnectionSettings.delayOption().reset()
  }

  private fun client(server: InetSocketAddress, refreshDelay: Long = 30_000) =
    TurnClient(lifetime, DatagramSocketWrapper(lifetime, InetSocketAddress("127.0.0.1", 0)), server, Coturn.USER, Coturn.PASSWORD,
               refreshDelay, bindingLifetime = 4.seconds)

  private fun receiveAtPeer(): String {
    val packet = DatagramPacket(ByteArray(1500), 1500)
    peer.receive(packet)
    return String(packet.data, 0, packet.length)
  }

  @Test
  fun `data relayed through a bound channel still reaches the peer after the first allocation lifetime`() = Coturn(lifetimeSeconds = 4).use { coturn ->
    val client = client(coturn.address, refreshDelay = 300)
    val allocation = client.allocate()
    val peerAddress = peer.localSocketAddress as InetSocketAddress
    // 0x4000 is the lowest channel number TURN allows for a channel binding.
    client.channelBind(0x4000.toChar(), TransportAddress(peerAddress, Transport.UDP))
    val fromPeer = LinkedBlockingQueue<String>()
    // Only packets whose source is the peer's address are queued, so any other packet the socket
    // receives is left out of fromPeer.
    client.socket.received.advise(lifetime) { (from, bytes) -> if (from == peerAddress) fromPeer.add(String(bytes)) }

    client.socket.send(peerAddress, "hello".toByteArray())
    assertEquals("hello", receiveAtPeer())
    // The peer sends to the relayed address on the server, not to the client, so "back" can only
    // arrive through the relay and the bound channel.
    peer.send(DatagramPacket("back".toByteArray(), 4, allocation.relayedAddress))
    assertEquals("back", fromPeer.poll(5, TimeUnit.SECONDS))

    // Six seconds outlast the 4-second allocation and binding lifetimes, so the exchange below
    // only succeeds if the client refreshed them in time.
    Thread.sleep(6000)
    assertTrue(client.isKeepAliveThreadRunning().get())
    client.socket.send(peerAddress, "still".toByteArray())
    assertEquals("still", receiveAtPeer())
    peer.send(DatagramPacket("there".toByteArray(), 5, allocation.relayedAddress))
    assertEquals("there", fromPeer.poll(5, TimeUnit.SECONDS))
  }

  @Test
  fun `the keep-alive loop goes on without an allocation and ends with its lifetime`() = runBlocking<Unit> {
    // No Coturn is started for this test, so the loop never gets an allocation.
    val client = client(InetSocketAddress("127.0.0.1", 9))
    val loopLifetime = lifetime.createNested()
    val loop = launch(Dispatchers.IO) { client.keepAliveLoop(loopLifetime, 20) }
    delay(200)
    assertTrue(loop.isActive && client.isKeepAliveThreadRunning().get())
    loopLifetime.terminate()
    // join under withTimeout fails the test if ending loopLifetime does not stop the loop within 5
    // seconds.
    withTimeout(5000) { loop.join() }
  }

  @Test
  fun `the client delay waits only while a client is active`() = runBlocking<Unit> {
    ConnectionSettings.delayOption().value = 300.milliseconds
    // No client exists yet in this test, so awaitDelay is expected to return at once; the 200 ms
    // bound leaves room for scheduling.
    assertTrue(measureTimeMillis { TurnClientDelay.awaitDelay() } < 200)
    client(InetSocketAddress("127.0.0.1", 9))
    // Creating a client, even one with no server behind it, makes awaitDelay wait the full 300 ms
    // set above.
    assertTrue(measureTimeMillis { TurnClientDelay.awaitDelay() } >= 300)
  }
}
