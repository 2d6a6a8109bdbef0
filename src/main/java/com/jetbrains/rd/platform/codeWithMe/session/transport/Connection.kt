/*
 * Splits one frame channel's incoming stream in a coroutine: data frames go straight to the
 * callback, connection frames queue for receive, and sends write through directly. Being connected
 * needs both the Connected status and an open channel.
 */
package com.jetbrains.rd.platform.codeWithMe.session.transport

import com.jetbrains.rd.platform.codeWithMe.buffered.FrameChannel
import com.jetbrains.rd.platform.codeWithMe.session.Connected
import com.jetbrains.rd.platform.codeWithMe.session.ConnectionStatus
import com.jetbrains.rd.platform.codeWithMe.session.LockedProperty
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.ConnectionFrame
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.DataFrame
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.Frame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * The frame-level connection of a transport.
 */
interface Connection {
  fun send(frame: Frame)

  suspend fun receive(): ConnectionFrame

  fun isConnected(): Boolean
}

/**
 * A connection over a frame channel: data frames are handed to [onDataFrame] as they arrive, connection
 * frames wait for [receive].
 */
class FrameChannelConnection(
  scope: CoroutineScope,
  private val frameChannel: FrameChannel,
  private val status: LockedProperty<ConnectionStatus>,
  private val onDataFrame: (DataFrame) -> Unit,
) : Connection {
  /**
   * Unlimited, so queueing a connection frame never suspends and data frames behind it are not
   * held up.
   */
  private val connectionFrames = Channel<ConnectionFrame>(Channel.UNLIMITED)

  init {
    scope.launch {
      try {
        for (frame in frameChannel.incoming.channel) {
          // A reset frame falls to the empty branch and is dropped.
          when (frame) {
            is DataFrame -> onDataFrame(frame)
            is ConnectionFrame -> connectionFrames.send(frame)
            else -> {}
          }
        }
      } finally {
        // Closing once the stream ends or fails lets receive hand out the frames still queued and
        // then throw, instead of waiting forever.
        connectionFrames.close()
      }
    }
  }

  override fun send(frame: Frame) = frameChannel.write(frame)

  override suspend fun receive(): ConnectionFrame = connectionFrames.receive()

  override fun isConnected(): Boolean = LockedProperty.isConnected(status) && frameChannel.channel.isOpen
}
