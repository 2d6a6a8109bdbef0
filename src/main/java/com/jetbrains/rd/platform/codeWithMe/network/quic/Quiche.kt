/*
 * Wraps the native quiche library for the QUIC code. Result codes are checked and named, a config
 * is built from an idle timeout and a protocol list, and socket addresses are laid out in native
 * memory for the library to read.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.quiche.stubs.QuicheLibrary
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Pointer
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.time.Duration

object Quiche {
  val library: QuicheLibrary get() = QuicheLibrary.INSTANCE
}

object QuicheCommon {
  fun toNativeSize(size: Int): NativeSize = NativeSize(size.toLong())

  fun toBoolean(value: Byte): Boolean = value != 0.toByte()

  fun toByte(value: Boolean): Byte = if (value) 1 else 0

  fun isQuicheErrDone(result: Long): Boolean = result == QuicheLibrary.QUICHE_ERR_DONE

  fun getQuicheErrorName(result: Int): String = when (result.toLong()) {
    QuicheLibrary.QUICHE_ERR_DONE -> "QUICHE_ERR_DONE"
    QuicheLibrary.QUICHE_ERR_INVALID_STATE -> "QUICHE_ERR_INVALID_STATE"
    else -> "QUICHE_ERR($result)"
  }

  // Fails on any error but "done".
  fun assertQuicheError(what: String, result: Long) {
    // Non-negative results and the done code pass. An invalid-state result, for example, throws an
    // IOException whose message ends in QUICHE_ERR_INVALID_STATE.
    if (result < 0 && !isQuicheErrDone(result)) throw IOException(what + getQuicheErrorName(result.toInt()))
  }
}

/**
 * A quiche configuration: idle timeout and application protocols.
 */
class QuicheConfig {
  val pointer: Pointer = Quiche.library.quiche_config_new(QuicheLibrary.QUICHE_PROTOCOL_VERSION)

  fun setCommonSensibleOptions(idleTimeout: Duration) {
    Quiche.library.quiche_config_set_max_idle_timeout(pointer, idleTimeout.toMillis())
  }

  // Protocols in the wire format: each one preceded by its length.
  fun setSupportedProtocols(protocols: Array<String>) {
    // For h3 and x the wire bytes are 2, h, 3, 1, x; each name's length must fit in one byte, so a
    // name can be at most 255 bytes.
    val wire = protocols.map { it.toByteArray() }.fold(ByteArray(0)) { acc, bytes -> acc + bytes.size.toByte() + bytes }
    Quiche.library.quiche_config_set_application_protos(pointer, wire, NativeSize(wire.size.toLong()))
  }
}

/**
 * A socket address as a native `sockaddr_in` or `sockaddr_in6`.
 */
class QuicheSockAddr(val quicheSockAddr: Pointer, val nativeSize: NativeSize) {
  fun size(): Int = nativeSize.toInt()
}

fun InetSocketAddress.getQuicheSockAddr(): QuicheSockAddr {
  val ip = address.address
  val ipv4 = address is Inet4Address
  val size = if (ipv4) 16L else 28L
  // Cleared so that bytes not written stay zero. The port goes in big-endian at offsets 2 and 3,
  // so 3478 (0x0D96) gives 0x0D then 0x96. The address goes at offset 4 or 8.
  val memory = Memory(size).apply { clear() }
  memory.setShort(0, (if (ipv4) 2 else 10).toShort())
  memory.setByte(2, (port shr 8).toByte())
  memory.setByte(3, port.toByte())
  memory.write(if (ipv4) 4 else 8, ip, 0, ip.size)
  return QuicheSockAddr(memory, NativeSize(size))
}
