package com.jetbrains.rd.platform.codeWithMe.session.protocol.frames

/**
 * A unit of the framed session. On the wire: one type byte, the payload length as an int, the payload.
 */
sealed class Frame(val type: Int)

/**
 * Control frame of a connection: a session hello, a heartbeat, a keep-alive carrying the last received
 * number, or a protocol error carrying the number the peer confirms.
 */
open class ConnectionFrame(type: Int, val number: Int = 0, val text: String = "") : Frame(type) {
  override fun toString(): String = "${javaClass.simpleName}(type=$type, number=$number, text=$text)"
}

/**
 * The confirmed number rides in number, so the frame encodes as a connection frame.
 */
class ProtocolErrorFrame(confirmed: Int) : ConnectionFrame(FrameFactory.PROTOCOL_ERROR, confirmed) {
  fun confirmedNumber(): Int = number
}

/**
 * Sequence and ack are written before the data, in that order.
 */
class DataFrame(private val sequence: Int, private val ack: Int, val data: ByteArray) : Frame(FrameFactory.DATA) {
  fun sequenceNumber(): Int = sequence

  fun ackNumber(): Int = ack

  fun size(): Int = data.size

  override fun toString(): String = "DataFrame(sequence=$sequence, ack=$ack, size=${data.size})"
}

/**
 * Its payload is empty, so the frame is five bytes on the wire.
 */
object ResetFrame : Frame(FrameFactory.RESET)
