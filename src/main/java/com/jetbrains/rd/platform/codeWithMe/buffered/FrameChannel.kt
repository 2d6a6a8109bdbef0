package com.jetbrains.rd.platform.codeWithMe.buffered

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.Frame
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.FrameFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel

/**
 * Frames over a byte channel: [readFrame] reads one frame, the read loop ([CloseChannelCoroutine]) hands
 * each frame to [incoming]; frames written are put on the channel at once, in one piece each.
 */
class FrameChannel(val name: String, val channel: ByteChannel) {
  class FrameQueue {
    /**
     * Unlimited, so sending a frame never suspends.
     */
    val channel = Channel<Frame>(Channel.UNLIMITED)
  }

  val incoming = FrameQueue()
  val outgoing = FrameQueue()

  fun start(scope: CoroutineScope) {
    scope.launch(Dispatchers.IO, block = CloseChannelCoroutine(this))
    scope.launch(Dispatchers.IO) {
      // One writer coroutine drains outgoing, so frames leave in the order queued.
      for (frame in outgoing.channel) write(frame)
    }
  }

  // Gives null at the end of the stream.
  fun readFrame(): Frame? {
    // A 5-byte header: a type byte, then a big-endian int payload length. Bytes 02 00 00 00 10
    // mean type 2 with a 16-byte payload.
    val header = ByteBuffer.allocate(5)
    // The stream may end only before the first header byte; anywhere later it is an error.
    if (!readFully(header, true)) return null
    // A negative length makes allocate throw IllegalArgumentException.
    val payload = ByteBuffer.allocate(header.getInt(1))
    readFully(payload, false)
    // Flipped so decoding reads the payload from its start. The header needs no flip, because its
    // reads are absolute.
    return FrameFactory.decode(header.get(0).toInt(), payload.flip())
  }

  private fun readFully(buffer: ByteBuffer, endAllowed: Boolean): Boolean {
    while (buffer.hasRemaining()) {
      // Expects a blocking channel. A non-blocking one returning 0 would make this loop spin.
      if (channel.read(buffer) < 0) {
        if (endAllowed && buffer.position() == 0) return false
        throw EOFException("$name: stream ended inside a frame")
      }
    }
    return true
  }

  fun write(frame: Frame) {
    val bytes = FrameFactory.encode(frame)
    // One lock for all writers, so the bytes of two frames never interleave on the channel.
    synchronized(this) {
      while (bytes.hasRemaining()) channel.write(bytes)
    }
  }

  suspend fun processFrame(frame: Frame) = incoming.channel.send(frame)

  fun handleError(e: Throwable) {
    // Closing with the cause lets the reader take the frames already queued, then see the error.
    incoming.channel.close(e)
  }

  companion object {
    val logger = Logger.getInstance(FrameChannel::class.java)
  }
}
