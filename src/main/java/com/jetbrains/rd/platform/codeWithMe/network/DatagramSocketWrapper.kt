/*
 * Reads every datagram on one daemon thread. Each one goes to the handlers advised for its
 * sender's address or, when that address has none, to the handlers for remaining packets. Both
 * handler lists are copy-on-write, so advising and unadvising from other threads does not disturb
 * a dispatch in progress.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * A UDP socket bound to [bindAddress], read by its own thread, closed when [lifetime] ends.
 */
class DatagramSocketWrapper(lifetime: Lifetime, bindAddress: InetSocketAddress) : IDatagramSocketWrapper {
  private val socket = DatagramSocket(bindAddress)
  private val byAddress = ConcurrentHashMap<InetSocketAddress, CopyOnWriteArrayList<(ByteArray) -> Unit>>()
  private val remaining = CopyOnWriteArrayList<(InetSocketAddress, ByteArray) -> Unit>()

  override val localAddress: InetSocketAddress? get() = socket.localSocketAddress as InetSocketAddress?

  init {
    val reader = thread(isDaemon = true, name = "UDP $localAddress") {
      // One buffer, large enough for any UDP datagram, is reused for every receive; dispatch gets
      // a copy of just the received bytes, so handlers may keep it.
      val buffer = ByteArray(65536)
      while (!socket.isClosed) {
        val packet = DatagramPacket(buffer, buffer.size)
        try {
          socket.receive(packet)
        } catch (e: SocketException) {
          break
        }
        dispatch(packet.socketAddress as InetSocketAddress, packet.data.copyOfRange(packet.offset, packet.offset + packet.length))
      }
    }
    lifetime.onTermination {
      socket.close()
      // Waiting for the reader means that no handler is still running once termination returns.
      reader.join()
    }
  }

  private fun dispatch(source: InetSocketAddress, bytes: ByteArray) {
    val handlers = byAddress[source]
    try {
      if (handlers.isNullOrEmpty()) remaining.forEach { it(source, bytes) } else handlers.forEach { it(bytes) }
    } catch (e: Throwable) {
      LOG.warn("Datagram from $source was not handled: ${e.message}", e)
    }
  }

  override fun send(bytes: ByteArray, address: InetSocketAddress) = socket.send(DatagramPacket(bytes, bytes.size, address))

  override fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    val handlers = byAddress.computeIfAbsent(address) { CopyOnWriteArrayList() }
    // The handler is added only if the lifetime is still alive, so a lifetime that has already
    // ended never leaves a handler behind.
    if (lifetime.onTerminationIfAlive { handlers.remove(handler) }) handlers.add(handler)
  }

  override fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    if (lifetime.onTerminationIfAlive { remaining.remove(handler) }) remaining.add(handler)
  }
}

private val LOG = logger<DatagramSocketWrapper>()
