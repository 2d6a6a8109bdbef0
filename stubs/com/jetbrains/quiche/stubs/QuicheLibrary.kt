// Stand-in for the JNA bindings of the native quiche library, which is not served here. The interface has
// the calls the connection layer makes; INSTANCE is a plain stand-in for the native library: no crypto and
// no loss recovery. Its datagrams carry a handshake, a stream's id and bytes with a fin flag, and a close;
// received bytes are kept per stream. Both ends are alike, so two connections pointed at each other reach
// each other.
package com.jetbrains.quiche.stubs

import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class quiche_recv_info(val from: Pointer, val from_len: Int, val to: Pointer, val to_len: Int)

class quiche_send_info(val pointer: Pointer)

interface QuicheLibrary {
  fun quiche_config_new(version: Int): Pointer
  fun quiche_config_set_max_idle_timeout(config: Pointer, millis: Long)
  fun quiche_config_set_application_protos(config: Pointer, protos: ByteArray, protosLen: NativeSize): Int
  fun quiche_connect(serverName: String, scid: ByteArray, scidLen: NativeSize, local: Pointer, localLen: NativeSize,
                     peer: Pointer, peerLen: NativeSize, config: Pointer): PointerByReference
  fun quiche_conn_recv(conn: PointerByReference, buf: ByteBuffer, bufLen: NativeSize, info: quiche_recv_info): NativeSize
  fun quiche_conn_send(conn: PointerByReference, out: ByteBuffer, outLen: NativeSize, info: quiche_send_info): NativeSize
  fun quiche_conn_stream_send(conn: PointerByReference, streamId: Long, buf: ByteArray, bufLen: NativeSize, fin: Byte): NativeSize
  fun quiche_conn_stream_recv(conn: PointerByReference, streamId: Long, out: ByteBuffer, outLen: NativeSize, fin: ByteBuffer): NativeSize
  fun quiche_conn_readable(conn: PointerByReference): Pointer
  fun quiche_stream_iter_next(iter: Pointer, streamId: LongByReference): Byte
  fun quiche_stream_iter_free(iter: Pointer)
  fun quiche_conn_timeout_as_nanos(conn: PointerByReference): Long
  fun quiche_conn_timeout_as_millis(conn: PointerByReference): Long
  fun quiche_conn_on_timeout(conn: PointerByReference)
  fun quiche_conn_is_established(conn: PointerByReference): Byte
  fun quiche_conn_is_in_early_data(conn: PointerByReference): Byte
  fun quiche_conn_is_closed(conn: PointerByReference): Byte
  fun quiche_conn_close(conn: PointerByReference, app: Byte, err: Long, reason: Pointer?, reasonLen: NativeSize): Int
  fun quiche_conn_free(conn: PointerByReference)

  companion object {
    const val QUICHE_ERR_DONE = -1L
    const val QUICHE_ERR_INVALID_STATE = -6L
    const val QUICHE_PROTOCOL_VERSION = 1

    val INSTANCE: QuicheLibrary = StandInQuiche()
  }
}

private class StandInQuiche : QuicheLibrary {
  /**
   * An unset idle timeout is 30 s here, while quiche's default of 0 turns the idle timeout off;
   * here 0 makes the first quiche_conn_on_timeout close the connection.
   */
  private class Config(var idleTimeoutMillis: Long = 30_000)

  private class Stream {
    val received = java.io.ByteArrayOutputStream()
    var finReceived = false
    var finDelivered = false
    val readable get() = received.size() > 0 || (finReceived && !finDelivered)
  }

  private class Connection(val idleTimeoutNanos: Long) {
    val outgoing = ArrayDeque<ByteArray>()
    val streams = sortedMapOf<Long, Stream>()
    var established = false
    var closed = false
    var lastReceived = System.nanoTime()
    var nextHandshake = 0L
  }

  private val handles = AtomicLong()
  private val configs = ConcurrentHashMap<Pointer, Config>()
  private val connections = ConcurrentHashMap<Pointer, Connection>()
  private val iterators = ConcurrentHashMap<Pointer, ArrayDeque<Long>>()

  private fun conn(ref: PointerByReference) = connections[ref.value] ?: error("Unknown connection")

  override fun quiche_config_new(version: Int): Pointer = Pointer(handles.incrementAndGet()).also { configs[it] = Config() }

  override fun quiche_config_set_max_idle_timeout(config: Pointer, millis: Long) {
    configs.getValue(config).idleTimeoutMillis = millis
  }

  /**
   * The protocols are ignored and 0 is always returned, while quiche parses the length-prefixed
   * list and returns an error for a malformed one.
   */
  override fun quiche_config_set_application_protos(config: Pointer, protos: ByteArray, protosLen: NativeSize): Int = 0

  override fun quiche_connect(serverName: String, scid: ByteArray, scidLen: NativeSize, local: Pointer, localLen: NativeSize,
                              peer: Pointer, peerLen: NativeSize, config: Pointer): PointerByReference {
    val handle = Pointer(handles.incrementAndGet())
    connections[handle] = Connection(configs.getValue(config).idleTimeoutMillis * 1_000_000)
    return PointerByReference(handle)
  }

  override fun quiche_conn_recv(conn: PointerByReference, buf: ByteBuffer, bufLen: NativeSize, info: quiche_recv_info): NativeSize {
    val c = conn(conn)
    synchronized(c) {
      if (c.closed) return NativeSize(QuicheLibrary.QUICHE_ERR_DONE)
      c.lastReceived = System.nanoTime()
      when (buf.get(0)) {
        HANDSHAKE -> if (!c.established) {
          c.established = true
          c.outgoing.addLast(byteArrayOf(HANDSHAKE))
        }
        STREAM -> if (c.established) {
          val stream = c.streams.getOrPut(buf.getLong(2)) { Stream() }
          stream.received.write(buf.array(), buf.arrayOffset() + STREAM_HEADER, bufLen.toInt() - STREAM_HEADER)
          if (buf.get(1) != 0.toByte()) stream.finReceived = true
        }
        CLOSE -> c.closed = true
      }
      return bufLen
    }
  }

  /**
   * info is never filled in here, unlike quiche, which writes the datagram's addresses and send
   * time into it.
   */
  override fun quiche_conn_send(conn: PointerByReference, out: ByteBuffer, outLen: NativeSize, info: quiche_send_info): NativeSize {
    val c = conn(conn)
    synchronized(c) {
      if (!c.established && !c.closed && System.nanoTime() >= c.nextHandshake) {
        c.nextHandshake = System.nanoTime() + HANDSHAKE_INTERVAL_NANOS
        c.outgoing.addLast(byteArrayOf(HANDSHAKE))
      }
      val datagram = c.outgoing.removeFirstOrNull() ?: return NativeSize(QuicheLibrary.QUICHE_ERR_DONE)
      out.clear()
      out.put(datagram)
      return NativeSize(datagram.size.toLong())
    }
  }

  /**
   * The whole buffer is queued at once with no flow control, while quiche may take only part of
   * it, or return QUICHE_ERR_DONE when the stream has no capacity.
   */
  override fun quiche_conn_stream_send(conn: PointerByReference, streamId: Long, buf: ByteArray, bufLen: NativeSize, fin: Byte): NativeSize {
    val c = conn(conn)
    synchronized(c) {
      if (!c.established || c.closed) return NativeSize(QuicheLibrary.QUICHE_ERR_INVALID_STATE)
      val size = bufLen.toInt()
      var offset = 0
      do {
        val end = minOf(size, offset + MAX_STREAM_PAYLOAD)
        val last = end == size
        val header = ByteBuffer.allocate(STREAM_HEADER).put(STREAM).put(if (last) fin else 0).putLong(streamId)
        c.outgoing.addLast(header.array() + buf.copyOfRange(offset, end))
        offset = end
      } while (!last)
      return bufLen
    }
  }

  override fun quiche_conn_stream_recv(conn: PointerByReference, streamId: Long, out: ByteBuffer, outLen: NativeSize, fin: ByteBuffer): NativeSize {
    val c = conn(conn)
    synchronized(c) {
      // A stream that never received data gives QUICHE_ERR_DONE here, while quiche returns an
      // invalid-stream-state error for an unknown stream.
      val s = c.streams[streamId]?.takeIf { it.readable } ?: return NativeSize(QuicheLibrary.QUICHE_ERR_DONE)
      val pending = s.received.toByteArray()
      val count = minOf(pending.size, outLen.toInt())
      out.clear()
      out.put(pending, 0, count)
      s.received.reset()
      s.received.write(pending, count, pending.size - count)
      val finNow = s.finReceived && s.received.size() == 0
      if (finNow) s.finDelivered = true
      fin.put(0, if (finNow) 1 else 0)
      return NativeSize(count.toLong())
    }
  }

  override fun quiche_conn_readable(conn: PointerByReference): Pointer {
    val c = conn(conn)
    val readable = synchronized(c) { c.streams.filterValues { it.readable }.keys }
    return Pointer(handles.incrementAndGet()).also { iterators[it] = ArrayDeque(readable) }
  }

  override fun quiche_stream_iter_next(iter: Pointer, streamId: LongByReference): Byte {
    streamId.value = iterators.getValue(iter).removeFirstOrNull() ?: return 0
    return 1
  }

  override fun quiche_stream_iter_free(iter: Pointer) {
    iterators.remove(iter)
  }

  override fun quiche_conn_timeout_as_nanos(conn: PointerByReference): Long {
    val c = conn(conn)
    synchronized(c) {
      if (c.closed) return -1
      val now = System.nanoTime()
      val idle = c.lastReceived + c.idleTimeoutNanos - now
      return maxOf(0, if (c.established) idle else minOf(idle, c.nextHandshake - now))
    }
  }

  override fun quiche_conn_timeout_as_millis(conn: PointerByReference): Long = quiche_conn_timeout_as_nanos(conn) / 1_000_000

  override fun quiche_conn_on_timeout(conn: PointerByReference) {
    val c = conn(conn)
    synchronized(c) {
      if (System.nanoTime() - c.lastReceived >= c.idleTimeoutNanos) c.closed = true
    }
  }

  override fun quiche_conn_is_established(conn: PointerByReference): Byte = if (conn(conn).established) 1 else 0

  override fun quiche_conn_is_in_early_data(conn: PointerByReference): Byte = 0

  override fun quiche_conn_is_closed(conn: PointerByReference): Byte = if (conn(conn).closed) 1 else 0

  override fun quiche_conn_close(conn: PointerByReference, app: Byte, err: Long, reason: Pointer?, reasonLen: NativeSize): Int {
    val c = conn(conn)
    synchronized(c) {
      if (c.closed) return QuicheLibrary.QUICHE_ERR_DONE.toInt()
      c.outgoing.addLast(byteArrayOf(CLOSE))
      // is_closed turns true at once here and app, err and reason are dropped, while quiche sends
      // the error and reason to the peer and reports closed only after the draining period.
      c.closed = true
      return 0
    }
  }

  override fun quiche_conn_free(conn: PointerByReference) {
    connections.remove(conn.value)
  }

  private companion object {
    const val HANDSHAKE: Byte = 1
    const val STREAM: Byte = 2
    const val CLOSE: Byte = 3
    const val STREAM_HEADER = 10
    const val MAX_STREAM_PAYLOAD = 1200
    const val HANDSHAKE_INTERVAL_NANOS = 100_000_000L
  }
}
