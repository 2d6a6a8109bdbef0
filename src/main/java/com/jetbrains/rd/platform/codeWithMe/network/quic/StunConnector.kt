/*
 * Finds the address a datagram socket is seen from outside by sending STUN binding requests to
 * servers. For each server, maintainStunServerConnection runs a daemon thread that resends one
 * prebuilt request every ping delay. Meanwhile addStunPacketsHandler listens for packets from that
 * server's address, parses them as binding responses and completes the server's future with the
 * mapped address. getStunnedAddress starts one such connection per server under a nested lifetime,
 * takes whichever answer arrives first, and terminates that lifetime on exit, which stops every
 * sender thread. Log texts and thread names come from decodeString, which lazily turns entries of
 * the table built in init into strings.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.util.text.Formats
import com.jetbrains.codeWithMe.model.ModelReflection
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive

import de.javawi.jstun.attribute.ChangeRequest
import de.javawi.jstun.attribute.MappedAddress
import de.javawi.jstun.attribute.MessageAttributeInterface
import de.javawi.jstun.header.MessageHeader
import de.javawi.jstun.header.MessageHeaderInterface

import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture

import kotlin.concurrent.thread

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout

/**
 * Obtains the mapped (public) address of a datagram socket by sending STUN binding requests.
 */
object StunConnector {
  /**
   * Holds the table entries produced by init, indexed as decodeString computes; an entry stays
   * null if init fills fewer than 36 slots.
   */
  private val encodedStrings: Array<String?>

  // Fills the encoded string table from length-prefixed segments of two blobs.
  init {
    // Character j of a segment is xored with xorKey xor masks[j % 7], so the mask pattern repeats
    // every seven characters and differs between the two blobs only through xorKey.
    val masks = intArrayOf(41, 62, 68, 68, 116, 126, 9)
    val strings = arrayOfNulls<String>(36)
    var count = 0
    var blob = ""
    var blobLength = blob.length
    var segmentLength = 8
    // Starts at -1 because each pass increments it first; after a segment it points at the
    // character holding the next segment's length, and the increment steps past that character.
    var position = -1
    var xorKey = 113
    var secondBlob = false
    while (true) {
      position++
      if (blob.isEmpty()) break
      // The first segment has a fixed length (8 for the first blob, 9 for the second); each later
      // one takes its length from the character code just after the previous segment.
      val chars = blob.substring(position, position + segmentLength).toCharArray()
      for (j in chars.indices) {
        chars[j] = (chars[j].code xor (xorKey xor masks[j % 7])).toChar()
      }
      // count keeps rising across both blobs, so entries of the second blob follow those of the
      // first in the same table.
      strings[count++] = String(chars).intern()
      position += segmentLength
      if (position < blobLength) {
        segmentLength = blob[position].code
        continue
      }
      // When the first blob ends, the loop switches to the second with its own start length and
      // key; after the second it stops.
      if (secondBlob) {
        break
      }
      blob = ""
      blobLength = blob.length
      segmentLength = 9
      position = -1
      xorKey = 23
      secondBlob = true
    }
    encodedStrings = strings
  }

  /**
   * Cache parallel to encodedStrings: decodeString fills a slot the first time its index is
   * requested and returns the cached string afterwards.
   */
  private val decodedStrings: Array<String?> = arrayOfNulls(36)

  private val logger: Logger = Logger.getInstance(StunConnector::class.java)

  fun maintainStunServerConnection(lifetime: Lifetime, socket: IDatagramSocketWrapper, stunTurnUrl: StunTurnUrl,
                                   pingDelay: Duration = Duration.ofSeconds(1)): CompletableFuture<InetSocketAddress> {
    // Only the low 32 bits of this Long reach decodeString, through toInt().
    val key = 140408437114863L
    val future = CompletableFuture<InetSocketAddress>()

    val threadName = decodeString(-1661247568, -1661243120, key.toInt()) + socket.localAddress
    // Daemon, so the sender does not keep the JVM alive; it is stopped through the lifetime
    // termination hook below.
    val thread = thread(isDaemon = true, name = threadName) {
      val threadKey = 64542786844403L
      try {
        logger.info(decodeString(1981689506, -1981701060, threadKey.toInt()) + stunTurnUrl)
        val address = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)

        // Host resolution above can block, so the lifetime is checked again; if it ended
        // meanwhile, the thread exits before registering a handler and the future is left
        // incomplete.
        if (lifetime.isNotAlive) {
          logger.debug(threadName + decodeString(1981689507, 1981708251, threadKey.toInt()))
          return@thread
        }

        // Registered before the first send so a fast reply is not missed; later replies call
        // complete on an already completed future, which has no effect.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) {
          future.complete(it)
        }

        // The request bytes are built once and reused for every send in the loop.
        val request = MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingRequest)
        request.addMessageAttribute(ChangeRequest())
        val requestData = request.getBytes()

        // Sending continues after the first reply until the lifetime ends or the thread is
        // interrupted, so the server keeps answering at roughly pingDelay intervals.
        while (lifetime.isAlive && !Thread.interrupted()) {
          logger.trace {
            decodeString(1981689508, -1981685143, threadKey.toInt()) + stunTurnUrl.protocol.name +
            decodeString(1981689509, -1981683517, threadKey.toInt()) + socket.localAddress +
            decodeString(1981689510, 1981680293, threadKey.toInt()) + address
          }

          // A failed send is only logged at debug level; the loop carries on after the usual
          // delay.
          try {
            socket.send(requestData, address)
          }
          catch (e: Throwable) {
            logger.debug(decodeString(1981689511, 1981682950, threadKey.toInt()) + stunTurnUrl.protocol.name +
                         decodeString(1981689528, -1981686603, threadKey.toInt()) + socket.localAddress +
                         decodeString(1981689529, -1981679274, threadKey.toInt()) + address +
                         decodeString(1981689530, -1981677659, threadKey.toInt()) + e.message, e)
          }

          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (e: InterruptedException) {
        // Interruption, for example during the sleep, is the normal way this thread ends, so it is
        // logged only at trace level.
        logger.trace { threadName + decodeString(1981689531, 1981702874, threadKey.toInt()) }
      }
      catch (e: Throwable) {
        // Any other failure, including host resolution errors, ends the thread with an error log;
        // the future is not completed exceptionally.
        logger.error(threadName + decodeString(1981689532, 1981700325, threadKey.toInt()) + e.message, e)
      }
    }
    // Terminating the lifetime joins the sender thread through ThreadUtil, so the thread's end is
    // bound to the lifetime.
    lifetime.onTermination { ThreadUtil.gracefullyJoinThread(thread) }
    return future
  }

  suspend fun getStunnedAddress(
    lifetime: Lifetime,
    servers: List<StunTurnUrl>,
    socket: IDatagramSocketWrapper,
    timeout: Duration = Duration.ofSeconds(4)
  ): InetSocketAddress? {
    val key = 79211992474222L
    val firstRespondedServerFuture = CompletableFuture<InetSocketAddress?>()
    val startArguments = ModelReflection.noArguments()
    // Resolves a static no-argument method by reflection; its Long result is later subtracted from
    // the same kind of value to report how long a server took to answer.
    val startMethod = ModelReflection.method(7180921159267079076L, key)
    val startTime = try {
      startMethod.invoke(null, *startArguments) as Long
    }
    catch (e: InvocationTargetException) {
      // Unwraps the reflection wrapper so the caller sees the exception the invoked method threw.
      throw e.targetException
    }
    // Scopes every connection started here; terminating it in finally stops all sender threads and
    // packet handlers, whether a server answered, the wait timed out or an exception escaped.
    val definition: LifetimeDefinition = lifetime.createNested()
    try {
      val nestedLifetime = definition.lifetime
      val futures = servers.map { url ->
        if (logger.isDebugEnabled) {
          logger.debug(decodeString(89373232, 89388811, key.toInt()) + url)
        }
        // All connections run at once on the same socket, and each handler sees only packets from
        // its own server's address.
        val future = maintainStunServerConnection(nestedLifetime, socket, url)
        future.whenComplete { stunnedAddress: InetSocketAddress?, throwable: Throwable? ->
          val completionKey = 99693055006277L
          if (logger.isTraceEnabled) {
            logger.trace(decodeString(1725861387, 1725889102, completionKey.toInt()) + stunnedAddress)
          }
          if (throwable != null) {
            logger.error(decodeString(1725861384, 1725861862, completionKey.toInt()) + url, throwable)
          }
          else {
            val finishArguments = ModelReflection.noArguments()
            val finishMethod = ModelReflection.method(6308649307763271567L, completionKey)
            val finishTime = try {
              finishMethod.invoke(null, *finishArguments) as Long
            }
            catch (e: InvocationTargetException) {
              throw e.targetException
            }
            logger.info(decodeString(1725861385, -1725878429, completionKey.toInt()) + stunnedAddress +
                        decodeString(1725861382, 1725888438, completionKey.toInt()) + url +
                        decodeString(1725861383, 1725886963, completionKey.toInt()) + (finishTime - startTime) +
                        decodeString(1725861380, -1725886687, completionKey.toInt()))
            // The first server to answer decides the result; complete on an already completed
            // future is ignored, so later answers only produce log lines.
            firstRespondedServerFuture.complete(stunnedAddress)
          }
        }
      }
      // If any per-server future ends exceptionally, the result is settled with null so the await
      // does not wait for the timeout. With an empty server list, allOf completes at once without
      // error, nothing is settled, and null comes back only after the timeout.
      CompletableFuture.allOf(*futures.toTypedArray()).whenComplete { _: Void?, throwable: Throwable? ->
        if (throwable != null) {
          firstRespondedServerFuture.complete(null)
        }
      }
      val stunnedAddress = try {
        withTimeout(timeout) {
          firstRespondedServerFuture.await()
        }
      }
      catch (e: TimeoutCancellationException) {
        logger.info(decodeString(89373235, -89377076, key.toInt()) + Formats.formatDuration(timeout))
        null
      }
      if (stunnedAddress == null) {
        // Reached both on timeout and when the result was settled with null.
        logger.info(decodeString(89373234, -89379582, key.toInt()) + servers)
      }
      return stunnedAddress
    }
    finally {
      definition.terminate()
    }
  }

  private fun addStunPacketsHandler(lifetime: Lifetime,
                                    socketWrapper: IDatagramSocketWrapper,
                                    stunTurnUrl: StunTurnUrl,
                                    handler: (stunnedAddress: InetSocketAddress) -> Unit) {
    // Captured by the packet callback, so the first mapped address from this server is logged at
    // info level and repeats only at trace level.
    var loggedMappedAddress = false
    // The host is resolved again here; packets from any other source address are not delivered to
    // this callback.
    socketWrapper.adviseOnSpecificAddressPackets(lifetime, InetSocketAddress(InetAddress.getByName(stunTurnUrl.host),
                                                                             stunTurnUrl.portNotNull)) lambda@{ packetData ->
      val packetKey = 117326446118982L
      // Each packet gets a fresh BindingResponse header, so no parse state carries over between
      // packets.
      val packet = MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingResponse)

      try {
        packet.parseAttributes(packetData)
      }
      catch (t: Throwable) {
        logger.warn(decodeString(-824504319, -824484193, packetKey.toInt()) + stunTurnUrl.protocol.name +
                    decodeString(-824504320, -824505551, packetKey.toInt()) + stunTurnUrl.host +
                    decodeString(-824504311, -824482224, packetKey.toInt()) + t.message, t)
        // A packet that fails to parse is dropped without calling the handler, and the sender
        // keeps pinging.
        return@lambda
      }

      val mappedAddressAttribute = packet.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.MappedAddress) as MappedAddress
      val stunnedAddress = InetSocketAddress(mappedAddressAttribute.address.inetAddress, mappedAddressAttribute.port)
      if (loggedMappedAddress) {
        logger.trace {
          decodeString(-824504318, -824496859, packetKey.toInt()) + stunTurnUrl.protocol.name +
          decodeString(-824504259, -824491817, packetKey.toInt()) + stunnedAddress
        }
      }
      else {
        logger.info(decodeString(-824504260, 824478429, packetKey.toInt()) + stunTurnUrl.protocol.name +
                    decodeString(-824504257, -824484205, packetKey.toInt()) + stunnedAddress)
        loggedMappedAddress = true
      }

      // Called for every parsed response, not just the first.
      handler(stunnedAddress)
    }
  }

  // Decodes an entry of the encoded string table and caches the result.
  private fun decodeString(id: Int, seed: Int, key: Int): String {
    // The index is id xor key xor a fixed constant, cut to the low 16 bits; it must land within
    // the 36 table slots.
    val index = (id xor key xor 0xffffd85b.toInt()) and 0xffff
    if (decodedStrings[index] == null) {
      // A null table entry yields an empty string that is not cached, so a later call tries again.
      val chars = (encodedStrings[index] ?: return "").toCharArray()
      val shifts = intArrayOf(
        62, 218, 68, 225, 254, 124, 222, 134, 172, 18,
        77, 132, 205, 31, 167, 188, 195, 175, 82, 0,
        160, 185, 47, 187, 86, 156, 145, 92, 130, 20,
        137, 54, 94, 16, 189, 35, 157, 165, 162, 230,
        57, 52, 248, 80, 115, 118, 221, 30, 204, 87,
        200, 42, 247, 154, 123, 227, 97, 39, 9, 83,
        48, 228, 223, 183, 234, 119, 180, 238, 249, 69,
        108, 95, 61, 253, 252, 219, 27, 166, 250, 212,
        186, 32, 17, 211, 19, 182, 70, 50, 85, 44,
        149, 121, 74, 12, 117, 101, 206, 40, 245, 21,
        144, 147, 127, 237, 146, 38, 91, 106, 177, 8,
        202, 235, 58, 169, 36, 239, 15, 28, 104, 4,
        151, 193, 100, 114, 173, 191, 210, 126, 71, 110,
        102, 240, 51, 90, 66, 176, 244, 197, 220, 37,
        34, 11, 168, 5, 184, 14, 163, 81, 109, 251,
        196, 140, 3, 207, 141, 23, 49, 143, 159, 150,
        136, 199, 133, 13, 139, 73, 246, 213, 217, 233,
        148, 214, 64, 208, 129, 98, 135, 89, 45, 33,
        75, 78, 84, 88, 63, 138, 226, 76, 209, 22,
        153, 7, 113, 120, 243, 46, 116, 72, 181, 41,
        174, 1, 231, 158, 161, 29, 152, 194, 216, 155,
        125, 10, 232, 43, 6, 2, 142, 170, 179, 105,
        103, 164, 65, 178, 79, 201, 224, 122, 24, 229,
        198, 67, 131, 241, 60, 96, 128, 192, 215, 99,
        55, 242, 203, 93, 25, 190, 236, 56, 26, 111,
        171, 59, 53, 107, 112, 255
      )
      // The low byte of the first character picks a value from the 256-entry shifts table, which
      // both masks subtract.
      val shift = shifts[chars[0].code and 0xff]
      val mixed = seed xor key
      // The low byte of seed xor key seeds the mask for even positions and the second byte seeds
      // the mask for odd positions, each reduced by shift and wrapped into 0..255. For example, a
      // byte of 10 with a shift of 30 gives 10 - 30 + 256 = 236.
      var evenMask = (mixed and 0xff) - shift
      if (evenMask < 0) {
        evenMask += 256
      }
      var oddMask = ((mixed and 0xffff) ushr 8) - shift
      if (oddMask < 0) {
        oddMask += 256
      }
      // Characters alternate between the two masks. After each use, a mask is rotated right by
      // three bits within a byte and xored with the character just produced, so every character
      // depends on the earlier ones of the same parity.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenMask).toChar()
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Interned and cached, so later calls with the same index return the same string without
      // repeating the work.
      decodedStrings[index] = String(chars).intern()
    }
    return decodedStrings[index]!!
  }
}
