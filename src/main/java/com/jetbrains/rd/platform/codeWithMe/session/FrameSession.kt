/*
 * Runs a resumable framed session over a replaceable transport. Outgoing data frames are numbered
 * in order and kept until the peer confirms them. Payloads from sendBytes go through an unlimited
 * channel to one IO coroutine. Under sendMutex, that coroutine gives each frame a sequence number,
 * queues it in pendingFrames and sends it right away only if a transport is set and no resend is
 * pending. setTransport marks a resend as pending, and keepAlive then trades sequence numbers with
 * the peer, drops confirmed frames and resends the rest. Incoming data frames are acknowledged
 * through acceptDataFrame, which updates lastFrameNumber; that value is then carried as the ack
 * number on later outgoing frames.
 */
package com.jetbrains.rd.platform.codeWithMe.session

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.trace
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.ConnectionFrame
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.DataFrame
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.Frame
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.FrameFactory
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.ProtocolErrorFrame
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.ResetFrame
import com.jetbrains.rd.platform.codeWithMe.session.transport.Connection
import com.jetbrains.rd.platform.codeWithMe.connection.Lifecycle
import com.jetbrains.rd.platform.codeWithMe.client.transport.connect.TransportInfo
import com.jetbrains.rd.platform.codeWithMe.settings.connection.ConnectionSettings
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The session outlives single connections: the transport can be swapped while the pending queue
 * and both counters are kept.
 */
internal class FrameSession(
  lifetime: Lifetime,
  sessionId: String,
  isClient: Boolean
) : Lifecycle {
  /**
   * Used as the prefix of every log line and error message in this class.
   */
  override val name: String = decodeString(2130637739, 2130623516, 42127169854216L.toInt()) + sessionId
  private val label = if (isClient) "" else ""

  /**
   * Starts at 1, so the first numbered data frame gets sequence 1; the 0 set by sendBytes is only
   * a placeholder.
   */
  private val frameCounter = AtomicInteger(1)
  /**
   * Highest sequence number accepted from the peer; it is sent back as the ack number on data
   * frames and keep-alives.
   */
  private val lastFrameNumber = AtomicInteger(0)
  /**
   * Frames in increasing sequence order, held until the peer's ack covers them so they can be
   * resent on a new transport.
   */
  private val pendingFrames = LinkedBlockingQueue<DataFrame>()
  /**
   * Sum of frame sizes in pendingFrames; it changes only in enqueue and pollFrame.
   */
  private val pendingBytes = AtomicLong(0)

  /**
   * Unlimited capacity means trySend in deliverFrame fails only after the channel is closed, never
   * for lack of space.
   */
  private val outgoing = Channel<DataFrame>(Channel.UNLIMITED)
  private val currentTransport = AtomicReference<TransportInfo?>(null)
  /**
   * Keeps numbering-and-sending in the loop from interleaving with the resend in keepAlive, so the
   * peer receives frames in sequence order.
   */
  private val sendMutex = Mutex()
  /**
   * Throws IllegalStateException while no transport is set, for example after disconnect.
   */
  private val transport: TransportInfo
    get() = currentTransport.get()
    ?: error(name + decodeString(774736594, 774752894, 104793681814135L.toInt()))
  private val connection: Connection
    get() = transport.connection

  /**
   * Non-null means a transport was installed but its resend has not finished; while set, the send
   * loop only queues frames.
   */
  private val pendingTransport = AtomicReference<TransportInfo?>(null)

  val pendingBytesCount: Long
    get() = pendingBytes.get()

  init {
    // The outgoing channel is closed when the job completes, so frames delivered after that make
    // trySend fail.
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      name = decodeString(2130637738, 2130617978, 42127169854216L.toInt()),
      joinTimeout = ConnectionSettings.Settings.getInstance().value(),
      onJobCompletion = {
        outgoing.close()
      },
      context = Dispatchers.IO
    ) {
      // numbers queued frames, keeps them for resending and sends them while no resend is pending
      for (frame in outgoing) {
        sendMutex.withLock {
          // The real sequence number is given here, in queue order. For example, with the counter
          // at 5 the frame gets 5 and the counter moves to 6. The ack number is the one captured
          // in sendBytes.
          val numbered = DataFrame(frameCounter.getAndIncrement(), frame.ackNumber(), frame.data)
          // Queued before sending so that a frame lost on a failing connection can still be resent
          // by keepAlive.
          enqueue(numbered)
          // If this is skipped, the frame waits in pendingFrames and keepAlive sends it in order
          // after the older ones.
          if (currentTransport.get() != null && pendingTransport.get() == null) {
            sendToConnection(numbered)
          }
        }
      }
    }
  }

  fun setTransport(transport: TransportInfo) {
    // Pending is set before current. Otherwise the loop could see the new transport with no
    // pending resend and send a new frame ahead of the resend.
    pendingTransport.set(transport)
    currentTransport.set(transport)
  }

  fun sendBytes(bytes: ByteArray) {
    // Sequence 0 is replaced in the send loop; the ack reports what has been received so far.
    sendFrame(DataFrame(0, lastFrameNumber.get(), bytes))
  }

  /**
   * Data frames go through the queue so they can be retransmitted. Connection and reset frames go
   * straight to the connection, and any other type is only logged as an error.
   */
  fun sendFrame(frame: Frame) {
    val key = 106594015176440L.toInt()
    when (frame) {
      is ConnectionFrame -> onSendConnectionFrame(frame)
      is DataFrame -> onSendDataFrame(frame)
      is ResetFrame -> onSendResetFrame(frame)
      else -> Log.logger().error(decodeString(1516801617, 1516825203, key) + ConnectionFrame::class.simpleName +
                                 decodeString(1516801616, 1516824900, key) + DataFrame::class.simpleName +
                                 decodeString(1516801619, -1516807454, key) + frame +
                                 decodeString(1516801618, 1516826968, key))
    }
  }

  private fun onSendResetFrame(frame: ResetFrame) {
    // Reset frames skip the pending queue and are dropped when the connection is down. The
    // transport getter throws if none is set.
    if (!transport.connection.isConnected()) return
    sendToConnection(frame)
  }

  private fun onSendConnectionFrame(frame: ConnectionFrame) {
    val key = 48741576135207L.toInt()
    if (!transport.connection.isConnected()) return
    Log.logger().trace { name + decodeString(-2007713142, -2007702732, key) + label + decodeString(-2007713141, -2007697337, key) + frame }
    sendToConnection(frame)
  }

  private fun onSendDataFrame(frame: DataFrame) {
    // Not sent here: the frame goes through the outgoing channel, where it gets its number.
    deliverFrame(frame)
  }

  internal suspend fun receiveFrame(): ConnectionFrame {
    val key = 50939829525454L.toInt()
    Log.logger().trace { name + decodeString(1517417313, 1517388098, key) + currentTransport.get()?.name }
    // Cancellation passes through without a warning; every failure is rethrown to the caller after
    // logging.
    val value =
      runCatching { connection.receive() }
        .onFailure { if (it !is CancellationException) Log.logger().warn(it) }
        .onFailure { Log.logger().trace { name + decodeString(1517417343, 1517388349, key) } }
        .getOrThrow()
    Log.logger().trace { name + decodeString(1517417312, -1517388058, key) }
    return value

  }

  /** all frames that confirmed by other peer will be remove */
  internal suspend fun keepAlive(originalTransport: TransportInfo) {
    val key = 7073058430085L.toInt()
    Log.logger().info(name + decodeString(-752684031, -752710341, key) + pendingFrames.size)
    // The keep-alive tells the peer the last sequence number received here; the reply must then
    // report what the peer has confirmed.
    sendFrame(FrameFactory.createKeepAlive(lastFrameNumber.get()))
    val ack = receiveFrame()
    // A reply of any other type ends keepAlive with IllegalStateException; the smart cast lets
    // confirmedNumber be read below.
    if (ack !is ProtocolErrorFrame) error(decodeString(-752684030, -752695135, key) + ack)
    Log.logger().debug { name + decodeString(-752684029, -752698983, key) + ack.confirmedNumber() }
    // Only frames the peer has not confirmed are left to resend.
    discardAcknowledged(ack.confirmedNumber())
    // The lock stops the send loop from numbering or sending new frames until the whole backlog
    // has gone out.
    sendMutex.withLock {
      pendingFrames.forEachIndexed { index, frame ->
        Log.logger().debug { name + decodeString(-752684020, -752709168, key) + (index + 1) + decodeString(-752684019, 752699264, key) + label + decodeString(-752684018, -752704302, key) + frame }
        // These returns leave keepAlive itself. pendingTransport stays set, so new frames keep
        // queueing until a later keepAlive for the current transport.
        if (currentTransport.get() != originalTransport) return
        if (!coroutineContext.isActive) return
        // A failed resend of one frame is logged and the loop moves on; the frame stays queued.
        runCatching {
          sendToConnection(frame)
        }.getOrLogException(Log.logger())
      }
      // The resend is marked done only if no newer transport was set meanwhile. Otherwise the
      // newer transport's keepAlive stays responsible.
      pendingTransport.compareAndExchange(originalTransport, null)
    }
  }

  private fun sendToConnection(frame: Frame) {
    val key = 65570214383844L.toInt()
    Log.logger().trace { name + decodeString(-1051297710, -1051306102, key) + label + decodeString(-1051297699, -1051320626, key) + frame }
    // IO failures, including a closed channel, are logged and swallowed, so a data frame stays in
    // pendingFrames for a later resend. Other errors are logged and rethrown.
    try {
      connection.send(frame)
    }
    catch (e: Throwable) {
      when (e) {
        is ClosedChannelException, is IOException -> {
          Log.logger().warn(name + decodeString(-1051297700, -1051323366, key) + e.message, e)
          Log.logger().warn(name + decodeString(-1051297697, 1051325591, key))
        }
        else -> {
          Log.logger().error(name + decodeString(-1051297698, -1051301604, key) + e.message)
          throw e
        }
      }
    }
  }

  private fun deliverFrame(frame: DataFrame) {
    // A failed trySend means outgoing is closed; the result is rethrown when it carries an
    // exception.
    checkSendResult(outgoing.trySend(frame))
  }

  private fun checkSendResult(sendResult: ChannelResult<Unit>) {
    if (sendResult.isSuccess) {
      return
    }
    sendResult.exceptionOrNull()?.let { throw it }
  }

  /** data frame */
  internal fun acceptDataFrame(frame: DataFrame): Boolean {
    val key = 79184500627176L.toInt()
    Log.logger().trace { name + decodeString(-1811382694, -1811387984, key) + label + decodeString(-1811382691, 1811395133, key) + frame }
    // The peer's ack is applied before the frame's own number is checked, so confirmed frames are
    // released even from a duplicate.
    applyAcknowledgement(frame)
    val result = updateReceivedNumber(frame)
    Log.logger().trace { name + decodeString(-1811382692, -1811396287, key) + result }
    return result
  }

  private fun applyAcknowledgement(frame: DataFrame) {
    Log.logger().trace { decodeString(-1737327963, 1737348644, 135611855016472L.toInt()) + frame }
    discardAcknowledged(frame.ackNumber())
  }

  /**
   * Returns true only for a frame newer than the last one seen. With last 4, frame 6 logs a gap
   * warning, is accepted and sets last to 6; frame 4 or 3 is refused.
   */
  private fun updateReceivedNumber(frame: DataFrame): Boolean {
    val key = 130426524008684L.toInt()
    if (lastFrameNumber.get() + 1 != frame.sequenceNumber()) Log.logger().warn(name + decodeString(1252157520, 1252145922, key) + label + decodeString(1252157523, 1252149222, key) + (lastFrameNumber.get() + 1) + decodeString(1252157522, 1252145763, key) + frame.sequenceNumber())
    return if (lastFrameNumber.get() < frame.sequenceNumber()) {
      Log.logger().trace { name + decodeString(1252157549, 1252148618, key) + lastFrameNumber.get() + decodeString(1252157548, -1252140338, key) + frame.sequenceNumber() }
      lastFrameNumber.set(frame.sequenceNumber())
      true
    }
    else {
      Log.logger().warn(name + decodeString(1252157551, -1252142938, key) + lastFrameNumber.get() + decodeString(1252157550, -1252150355, key) + frame.sequenceNumber() + decodeString(1252157545, 1252141902, key))
      false
    }
  }

  fun disconnect() {
    Log.logger().info(name + decodeString(-1807478422, -1807451866, 35775270123997L.toInt()))
    // After this, the send loop only queues frames, and direct sends throw from the transport
    // getter until setTransport is called.
    clearTransports()
  }

  /**
   * Drops frames from the head up to the confirmed number. Queue 3,4,5,6 with confirmation 4 keeps
   * 5,6. A confirmation of 2 drops nothing, since the head 3 is newer.
   */
  private fun discardAcknowledged(remoteFrameConfirmedNumber: Int) {
    val key = 136319788504652L.toInt()
    while (pendingFrames.isNotEmpty()) {
      val frame = peekFrame()
      if (frame.sequenceNumber() == remoteFrameConfirmedNumber) {
        pollFrame()
        break
      }
      if (frame.sequenceNumber() < remoteFrameConfirmedNumber) {
        Log.logger().trace { name + decodeString(1821490928, 1821502882, key) + label + decodeString(1821490881, -1821481392, key) + remoteFrameConfirmedNumber + decodeString(1821490880, 1821483602, key) + frame.sequenceNumber() + decodeString(1821490930, 1821502659, key) + remoteFrameConfirmedNumber }
        pollFrame()
      }
      else {
        Log.logger().trace { name + decodeString(1821490928, 1821502882, key) + label + decodeString(1821490883, 1821500010, key) + remoteFrameConfirmedNumber + decodeString(1821490882, -1821489577, key) + frame.sequenceNumber() + decodeString(1821490930, 1821502659, key) + remoteFrameConfirmedNumber }
        break
      }
    }
  }

  private fun enqueue(frame: DataFrame) {
    Log.logger().trace { name + decodeString(2098814480, -2098799406, 103734148937345L.toInt()) + frame }
    // Called only from the send loop under sendMutex, so the queue stays in sequence order.
    pendingFrames.offer(frame)
    pendingBytes.addAndGet(frame.size().toLong())
  }

  private fun pollFrame(): DataFrame {
    // Callers first check that the queue is not empty; poll on an empty queue would return null
    // and fail here.
    val frame = pendingFrames.poll()
    pendingBytes.addAndGet(-frame.size().toLong())
    return frame
  }

  private fun peekFrame(): DataFrame {
    return pendingFrames.peek()
  }

  private fun clearTransports() {
    // Both are cleared, so a later setTransport must start a new resend through keepAlive.
    currentTransport.set(null)
    pendingTransport.set(null)
  }

  private companion object {
    /**
     * Indexed by character position modulo 7 and combined with each block's pass key.
     */
    private val SEGMENT_MASKS = intArrayOf(121, 30, 104, 102, 38, 40, 86)

    /**
     * A 256-entry table indexed by the low byte of an entry's first character; the value is
     * subtracted from both running keys in decodeString.
     */
    private val KEY_TABLE = intArrayOf(
      250, 46, 102, 38, 43, 241, 93, 212, 95, 21, 0, 211, 1, 220, 174, 27,
      14, 144, 247, 34, 151, 206, 26, 59, 115, 173, 219, 217, 176, 29, 40, 128,
      71, 105, 230, 3, 55, 48, 119, 243, 124, 58, 229, 4, 231, 237, 143, 150,
      56, 204, 132, 96, 216, 106, 83, 112, 24, 172, 47, 25, 249, 201, 61, 90,
      157, 170, 9, 84, 147, 28, 156, 193, 226, 210, 191, 74, 32, 137, 80, 64,
      31, 120, 240, 254, 138, 205, 17, 227, 52, 78, 126, 53, 158, 188, 114, 245,
      37, 85, 218, 197, 111, 235, 253, 139, 44, 255, 15, 50, 162, 110, 23, 45,
      149, 92, 152, 181, 224, 225, 72, 117, 140, 81, 136, 65, 42, 246, 16, 189,
      202, 51, 36, 49, 113, 199, 57, 190, 168, 236, 103, 252, 232, 22, 69, 159,
      165, 13, 180, 242, 118, 214, 244, 182, 91, 98, 167, 179, 215, 35, 134, 160,
      116, 100, 164, 154, 123, 131, 248, 223, 39, 12, 169, 54, 135, 108, 186, 207,
      6, 196, 185, 5, 60, 203, 104, 161, 177, 73, 94, 11, 155, 178, 238, 67,
      141, 213, 82, 99, 195, 75, 194, 187, 183, 175, 121, 222, 171, 192, 122, 97,
      68, 184, 233, 89, 130, 148, 7, 18, 228, 30, 62, 133, 10, 109, 79, 66,
      88, 251, 163, 76, 63, 19, 70, 234, 107, 200, 20, 2, 198, 239, 208, 142,
      127, 8, 209, 146, 101, 87, 41, 153, 129, 145, 86, 125, 77, 221, 33, 166
    )

    private val encryptedStrings: Array<String?>
    /**
     * Parallel to encryptedStrings; an entry is filled the first time it is decoded.
     */
    private val decodedStrings: Array<String?>

    init {
      // the string table is stored in two length-prefixed blocks, each masked with its own key
      val strings = arrayOfNulls<String>(51)
      // Each chunk after the first takes its length from the character just before it; the first
      // chunk's length is fixed per block.
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 8
      var position = -1
      var passKey = 29
      var lastPass = false
      while (true) {
        position++
        if (data.isEmpty()) break
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // XORs each character with the block key mixed with the position mask.
          chars[index] = (chars[index].code xor (passKey xor SEGMENT_MASKS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        // If data remains, the character at position gives the next chunk's length; the next
        // iteration's increment then skips that character.
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        // The second block is read with its own first length and key, and then the loop stops.
        if (lastPass) break
        data = ""
        length = data.length
        chunkLength = 9
        position = -1
        passKey = 100
        lastPass = true
      }
      encryptedStrings = strings
      decodedStrings = arrayOfNulls(51)
    }

    /** lazily decodes an entry of the string table and caches it */
    fun decodeString(id: Int, keyBits: Int, seed: Int): String {
      // Folds the three arguments into an index; the result must fall within the 51 table slots or
      // the array access throws.
      val index = (id xor seed xor 0x68a1) and 0xffff
      if (decodedStrings[index] == null) {
        // A missing entry returns an empty string and is not cached.
        val chars = (encryptedStrings[index] ?: return "").toCharArray()
        val shift = KEY_TABLE[chars[0].code and 0xff]
        val mixed = keyBits xor seed
        // Worked example: mixed 0x1234 with shift 0x40 gives evenKey 0x34-0x40 = -12, wrapped to
        // 244, and oddKey 0x12-0x40 = -46, wrapped to 210.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        // Even and odd positions use separate keys. After each character, its key is rotated right
        // by 3 within 8 bits and XORed with the decoded character, so every position depends on
        // the ones before it.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      // The entry is non-null here because it was either cached already or filled just above.
      return decodedStrings[index]!!
    }
  }
}
