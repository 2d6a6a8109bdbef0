package com.jetbrains.rd.platform.codeWithMe.session.transport

import com.jetbrains.rd.platform.codeWithMe.buffered.FrameChannel
import com.jetbrains.rd.platform.codeWithMe.session.Connected
import com.jetbrains.rd.platform.codeWithMe.session.ConnectionStatus
import com.jetbrains.rd.platform.codeWithMe.session.LockedProperty
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.ConnectionFrame
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.DataFrame
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.Frame

/**
 * The frame-level connection of a transport.
 */
interface Connection {
  fun send(frame: Frame)

  suspend fun receive(): ConnectionFrame

  fun isConnected(): Boolean
}

/**
 * A connection over a frame channel: connection frames are received by [receive], data frames are handed
 * to [onDataFrame] as they arrive.
 */
class FrameChannelConnection(
  private val frameChannel: FrameChannel,
  private val status: LockedProperty<ConnectionStatus>,
  private val onDataFrame: (DataFrame) -> Unit,
) : Connection {
  override fun send(frame: Frame) = frameChannel.write(frame)

  override suspend fun receive(): ConnectionFrame {
    while (true) {
      when (val frame = frameChannel.incoming.channel.receive()) {
        is ConnectionFrame -> return frame
        is DataFrame -> onDataFrame(frame)
        else -> {}
      }
    }
  }

  override fun isConnected(): Boolean = LockedProperty.isConnected(status) && frameChannel.channel.isOpen
}
