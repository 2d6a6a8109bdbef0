/*
 * Builds connection frames and converts frames to and from their wire form; decode receives the
 * type and the payload already split off the header.
 */
package com.jetbrains.rd.platform.codeWithMe.session.protocol.frames

import java.nio.ByteBuffer

object FrameFactory {
  const val DATA = 1
  const val SESSION = 2
  const val HEARTBEAT = 3
  const val KEEP_ALIVE = 4
  const val PROTOCOL_ERROR = 5
  const val RESET = 6

  fun create(session: String): ConnectionFrame = ConnectionFrame(SESSION, text = session)

  fun createHeartbeat(): ConnectionFrame = ConnectionFrame(HEARTBEAT)

  fun createKeepAlive(lastReceivedNumber: Int): ConnectionFrame = ConnectionFrame(KEEP_ALIVE, lastReceivedNumber)

  fun encode(frame: Frame): ByteBuffer {
    val payload = when (frame) {
      is DataFrame -> ByteBuffer.allocate(8 + frame.size()).putInt(frame.sequenceNumber()).putInt(frame.ackNumber()).put(frame.data)
      is ConnectionFrame -> frame.text.toByteArray().let { ByteBuffer.allocate(4 + it.size).putInt(frame.number).put(it) }
      ResetFrame -> ByteBuffer.allocate(0)
    }
    // Five header bytes, type then payload length: a heartbeat with number 0 becomes 9 bytes, 3, 0
    // 0 0 4, 0 0 0 0. Both flips leave the buffers ready to read.
    return ByteBuffer.allocate(5 + payload.capacity()).put(frame.type.toByte()).putInt(payload.capacity()).put(payload.flip()).flip()
  }

  fun decode(type: Int, payload: ByteBuffer): Frame = when (type) {
    DATA -> DataFrame(payload.int, payload.int, ByteArray(payload.remaining()).also { payload.get(it) })
    RESET -> ResetFrame
    // Only the confirmed number is read; any remaining payload is ignored.
    PROTOCOL_ERROR -> ProtocolErrorFrame(payload.int)
    SESSION, HEARTBEAT, KEEP_ALIVE -> ConnectionFrame(type, payload.int, String(ByteArray(payload.remaining()).also { payload.get(it) }))
    else -> throw java.io.IOException("Unknown frame type $type")
  }
}
