/*
 * Checks that a STUN query from a loopback socket to a local Coturn server reports the socket's
 * own address as the mapped address. It also checks that the pinging thread, which is named after
 * that address, is gone once the lifetime ends.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.rd.platform.codeWithMe.network.Coturn
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class StunConnectorTest {
  private val lifetime = LifetimeDefinition()
  private val coturn = Coturn()

  @AfterTest
  fun tearDown() {
    lifetime.terminate()
    coturn.close()
  }

  @Test
  fun `the mapped address of a socket comes from the STUN server`() {
    val socket = DatagramSocketWrapper(lifetime, InetSocketAddress("127.0.0.1", 0))
    val url = StunTurnUrl(StunTurnUrl.Protocol.STUN, "127.0.0.1", coturn.address.port)
    val mapped = StunConnector.maintainStunServerConnection(lifetime, socket, url, Duration.ofMillis(200)).get(10, TimeUnit.SECONDS)
    assertEquals(socket.localAddress, mapped)
    val threadName = socket.localAddress.toString()
    lifetime.terminate()
    // getAllStackTraces lists only live threads, so this fails if the thread named after the local
    // address is still running right after terminate.
    assertTrue(Thread.getAllStackTraces().keys.none { it.name == threadName }, "the pinging thread ends with the lifetime")
  }
}
