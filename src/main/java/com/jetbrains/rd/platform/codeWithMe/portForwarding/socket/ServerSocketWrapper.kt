/*
 * Accepts TCP clients on a local listening socket and relays each one through an RdConnection.
 * Each client gets a nested lifetime, a single-thread scheduler and a daemon thread that pumps
 * socket bytes into toDestinationSocket, while bytes from toServerSocket are written back to the
 * socket. start() binds the socket first and then starts the accept thread, which calls
 * monitorOneConnection for each client. changeListeningSocket swaps _serverSocket and
 * _trafficThread, and ending the outer lifetime closes the current listening socket through
 * stopListening. Byte counts feed two telemetry counters whose names end in a prefix of uniqueId.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.DebugTrafficInfo
import com.jetbrains.codeWithMe.model.PortStrategy
import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.codeWithMe.model.RdPortState
import com.jetbrains.codeWithMe.model.RdSocketAddress
import com.jetbrains.codeWithMe.model.SocketState
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.readable
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.setScheduler
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.toRdSocketAddress
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.toSocketAddress
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.UUID
import kotlin.concurrent.thread

/**
 * lifetime owns the listening socket, and every per-connection lifetime is nested inside it, so
 * ending it ends all connections too.
 */
class ServerSocketWrapper(private val lifetime: Lifetime,
                          val rdPort: RdForwardedPort,
                          uniqueId: String) {
  private val meter = TelemetryManager.getMeter(RDCT)
  /**
   * take(7) keeps ids shorter than seven chars whole, so "abc" stays "abc".
   */
  private val name = uniqueId.take(7)
  /**
   * Counts bytes read from the client socket and fired toward the destination;
   * receivedBytesCounter below counts bytes from toServerSocket written to the client.
   */
  private val sentBytesCounter = meter.counterBuilder(decrypt(-1726830000, -1726829124, 127305398807643L.toInt()) + name)
    .setUnit(decrypt(-1726829993, 1726825557, 127305398807643L.toInt())).build()
  private val receivedBytesCounter = meter.counterBuilder(decrypt(-1726829994, -1726834398, 127305398807643L.toInt()) + name)
    .setUnit(decrypt(-1726829995, 1726831335, 127305398807643L.toInt())).build()

  /**
   * The string table, its cache and the logger are shared by every instance.
   */
  companion object {
    // per-position xor masks applied to every entry of the packed string table
    private val segmentMasks = intArrayOf(61, 74, 43, 90, 26, 100, 97)

    // maps the first char of an entry to the offset subtracted from both rolling keys
    private val keyPermutation = intArrayOf(
      82, 181, 220, 85, 125, 71, 68, 7, 134, 110,
      136, 62, 44, 41, 143, 193, 246, 213, 151, 17,
      60, 29, 219, 239, 59, 169, 92, 244, 133, 14,
      247, 176, 195, 114, 149, 66, 78, 28, 226, 89,
      118, 250, 252, 197, 185, 3, 153, 187, 155, 109,
      6, 138, 102, 69, 204, 202, 146, 225, 31, 57,
      49, 170, 135, 137, 163, 215, 162, 45, 211, 101,
      84, 27, 79, 88, 83, 254, 113, 142, 120, 43,
      56, 16, 173, 249, 96, 13, 95, 221, 80, 108,
      157, 199, 198, 180, 245, 72, 10, 130, 25, 74,
      111, 190, 9, 42, 63, 214, 165, 100, 19, 159,
      21, 232, 174, 5, 87, 145, 236, 18, 227, 116,
      75, 97, 223, 233, 22, 167, 150, 50, 115, 238,
      208, 81, 54, 65, 99, 182, 55, 30, 23, 172,
      124, 103, 90, 248, 33, 4, 184, 224, 105, 240,
      212, 51, 67, 166, 128, 144, 24, 192, 2, 216,
      175, 127, 86, 251, 242, 140, 112, 106, 237, 156,
      0, 243, 15, 241, 200, 209, 117, 205, 222, 20,
      119, 158, 94, 47, 1, 131, 61, 104, 58, 201,
      178, 132, 160, 177, 36, 73, 64, 26, 129, 228,
      231, 152, 70, 123, 235, 210, 40, 164, 39, 35,
      11, 93, 107, 186, 196, 38, 189, 161, 122, 12,
      141, 48, 194, 77, 206, 229, 230, 32, 255, 46,
      207, 139, 126, 154, 191, 203, 37, 218, 76, 217,
      148, 34, 188, 234, 8, 53, 147, 179, 253, 98,
      183, 52, 168, 121, 171, 91)

    // Both arrays have 67 slots: encryptedStrings holds the unmasked table entries, and
    // decryptedStrings caches each decrypt result by the same slot.
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>
    val logger: Logger

    init {
      val strings = arrayOfNulls<String>(67)
      var count = 0
      // two packed segments; each entry is prefixed by its length char, except the first one of a segment
      for ((packed, firstLength, segmentKey) in listOf(Triple("", 8, 124), Triple("", 23, 102))) {
        // position walks the packed segment, and length starts at firstLength and is then read
        // from the char that follows each entry.
        var position = 0
        var length = firstLength
        while (true) {
          if (packed.isEmpty()) break
          val chars = packed.substring(position, position + length).toCharArray()
          for (j in chars.indices) {
            // Char j of an entry uses mask j % 7, so with 7 masks the eighth char (j = 7) reuses
            // the first mask.
            chars[j] = (chars[j].code xor (segmentKey xor segmentMasks[j % 7])).toChar()
          }
          // count keeps running across both segments, so second-segment entries follow the first;
          // more than 67 entries in total would overflow the array.
          strings[count++] = String(chars).intern()
          position += length
          if (position >= packed.length) break
          // The length prefix is a raw char code, so an entry length is whatever code that char
          // has.
          length = packed[position].code
          position++
        }
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(67)
      logger = Logger.getInstance(ServerSocketWrapper::class.java)
    }

    // slot is index xor key xor 0x4608 cut to 16 bits; a cached slot returns at once, and a null
    // table entry returns "" without caching. Even and odd positions use separate rolling keys,
    // taken from the low and second bytes of seed xor key minus an offset picked by the entry's
    // first char.
    private fun decrypt(index: Int, seed: Int, key: Int): String {
      val slot = (index xor key xor 0x4608) and 0xffff
      decryptedStrings[slot]?.let { return it }
      val chars = (encryptedStrings[slot] ?: return "").toCharArray()
      val offset = keyPermutation[chars[0].code and 0xff]
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - offset
      // Keeps the key in 0..255: a low byte of 16 with an offset of 200 gives -184, which becomes
      // 72.
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Within 8 bits, the shifts rotate the key right by 3, and the key is then xored with
          // the char just produced, so each key depends on all earlier output at its parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      // Each slot is computed at most once per successful lookup; later calls reuse the interned
      // string.
      decryptedStrings[slot] = result
      return result
    }
  }

  /**
   * Read from Registry on each access, so a changed value only applies to sockets created
   * afterwards; a value of 0 or less leaves the accept timeout unset.
   */
  private val acceptTimeout: Int
    get() = Registry.intValue(decrypt(-1492931585, -1492912744, 130595577654768L.toInt()))

  /**
   * Same rule for accepted client sockets: at 0 or less no read timeout is set.
   */
  private val clientConnectionTimeout: Int
    get() = Registry.intValue(decrypt(2027002322, 2027016008, 111168665542610L.toInt()))

  private var _serverSocket: ServerSocket? = null
  /**
   * Null until start or changeListeningSocket assigns it; the accessor throws
   * IllegalStateException before then.
   */
  private val serverSocket: ServerSocket get() = _serverSocket ?: error(decrypt(-241657005, 241631852, 661183323474L.toInt()))

  private var _trafficThread: Thread? = null
  private val trafficThread: Thread get() = _trafficThread ?: error(decrypt(1269905935, -1269909667, 4661309438989L.toInt()))

  init {
    // Registered at construction, so it also runs if start never did; the accessor's exception is
    // then caught and logged inside stopListening.
    lifetime.onTermination(::stopListening)
  }

  fun start() {
    val stringKey = 49076144796499L.toInt()
    // Must come before createListeningThread, which reads rdPortState with valueOrThrow, and
    // createListeningSocket is what sets that state.
    _serverSocket = createListeningSocket()
    _trafficThread = createListeningThread(serverSocket)
    logger.info(decrypt(1848456528, 1848449019, stringKey) + rdPort.rdPortState.valueOrThrow.readable() +
                decrypt(1848456535, 1848472839, stringKey) + rdPort.portNumber)
    trafficThread.start()
  }

  /**
   * The new socket and thread are built before the old socket is closed, so a failed bind leaves
   * the old listener running. Closing the old socket makes its accept thread's blocked accept
   * throw SocketException, which ends that thread.
   */
  fun changeListeningSocket(newPort: Int) {
    val socket = createNewSocket(newPort)
    val thread = createListeningThread(socket)
    // close old socket
    serverSocket.close()
    _serverSocket = socket
    _trafficThread = thread

    // ModalityState.any() lets the state update run on the UI thread even while a modal dialog is
    // open.
    application.invokeLater({
      rdPort.rdPortState.set(
        RdPortState(SocketState.LISTENING, (serverSocket.localSocketAddress as InetSocketAddress).toRdSocketAddress(), null))
    }, ModalityState.any())
    trafficThread.start()
  }

  /**
   * Binds to the host already in rdPortState, or to the decrypt fallback, with a backlog of 1000;
   * port 0 lets the OS choose. It does not update rdPortState, which the caller does.
   */
  private fun createNewSocket(port: Int): ServerSocket {
    val stringKey = 32731901676925L.toInt()
    val socket = ServerSocket()
    // SO_REUSEADDR only takes effect if set before bind, which lets a port still in TIME_WAIT be
    // bound again.
    socket.reuseAddress = true
    if (acceptTimeout > 0) {
      socket.soTimeout = acceptTimeout
    }
    val nonLoopbackAddress = rdPort.rdPortState.valueOrNull?.socketAddress?.toSocketAddress()?.address
                             ?: Inet4Address.getByName(decrypt(-44102792, 44090938, stringKey))
    socket.bind(InetSocketAddress(nonLoopbackAddress, port), 1000)
    return socket
  }

  private fun createListeningSocket(): ServerSocket {
    val stringKey = 118929902540792L.toInt()
    val portStrategy = rdPort.portStrategy

    // Without desiredSocketAddress, the fallback host is paired with rdPort.portNumber.
    val rdAddressToUse = rdPort.desiredSocketAddress ?: RdSocketAddress(decrypt(-2036837890, 2036855666, stringKey), rdPort.portNumber)

    val socket = ServerSocket()
    socket.reuseAddress = true
    if (acceptTimeout > 0) {
      socket.soTimeout = acceptTimeout
    }

    try {
      socket.bind(rdAddressToUse.toSocketAddress(), 1000)
      rdPort.rdPortState.set(RdPortState(SocketState.LISTENING, rdAddressToUse, null))
      return socket
    } catch (e: IOException) {
      // ERROR_WHEN_BUSY passes the bind failure to start(); REASSIGN_WHEN_BUSY retries on the same
      // host with port 0.
      when (portStrategy) {
        PortStrategy.ERROR_WHEN_BUSY -> throw e
        PortStrategy.REASSIGN_WHEN_BUSY -> {
          val anyFreeAddress: InetAddress = rdAddressToUse.toSocketAddress().address
          // If port 8080 is busy, the OS might assign 53122; the state then records 53122 while
          // rdPort.portNumber stays 8080. A failure of this second bind propagates.
          socket.bind(InetSocketAddress(anyFreeAddress, 0), 1000)
          rdPort.rdPortState.set(RdPortState(
            SocketState.LISTENING,
            RdSocketAddress(anyFreeAddress.hostAddress, (socket.localSocketAddress as InetSocketAddress).port),
            null)
          )
          return socket
        }
      }
    }
  }

  /**
   * Runs on the accept thread. No bytes are read from the client until rdConnection.ready fires,
   * and the connection is added to rdPort.connections on the UI thread at the end.
   */
  private fun monitorOneConnection(clientSocket: Socket) {
    val stringKey = 4891746747372L.toInt()
    val portNumber = rdPort.portNumber
    val connectionUID = UUID.randomUUID().toString()

    logger.debug {
      decrypt(-221018634, -220991432, stringKey) + clientSocket.port + decrypt(-221018633, -221002479, stringKey) +
      rdPort.rdPortState.valueOrThrow.readable() + decrypt(-221018633, -221002479, stringKey) + portNumber +
      decrypt(-221018640, -220987560, stringKey) + connectionUID
    }
    // With a read timeout set, the pump thread's SocketTimeoutException ends the pump, just as end
    // of stream does.
    if (clientConnectionTimeout > 0) {
      clientSocket.soTimeout = clientConnectionTimeout
    }
    // Terminating this nested lifetime closes only this client; the listener keeps accepting.
    val connectionLifetimeDefinition = lifetime.createNested()
    val scheduler = SingleThreadScheduler(connectionLifetimeDefinition, decrypt(-221018639, -221012076, stringKey) + portNumber)
    val connectionLifetime = connectionLifetimeDefinition.lifetime
    val rdConnection = RdConnection(connectionUID, clientSocket.port).apply { setScheduler(scheduler) }

    // A failed write terminates the connection. The counter is incremented before the write, so it
    // also counts bytes whose write fails.
    rdConnection.toServerSocket.advise(connectionLifetime) {
      val localKey = 36628297340109L.toInt()
      if (logger.isTraceEnabled) {
        logger.trace(decrypt(816222936, -816241457, localKey) + it.counter + decrypt(816222939, -816234913, localKey) +
                     it.bytes.size + decrypt(816222941, -816225851, localKey) + connectionUID)
      }
      try {
        receivedBytesCounter.add(it.bytes.size.toLong())
        clientSocket.getOutputStream().write(it.bytes)
      } catch (e: IOException) {
        logger.warn(decrypt(816222938, -816248386, localKey) + connectionUID)
        connectionLifetimeDefinition.terminate()
      }
    }

    // The remote side's input shutdown is mirrored as a half-close of the client's output. The
    // connection ends only once the client's input is also shut down or the socket is closed;
    // errors are logged without terminating.
    rdConnection.destinationSocketInputShutdown.advise(connectionLifetime) {
      val localKey = 61789433284851L.toInt()
      logger.debug {
        decrypt(2033749722, -2033765271, localKey) + portNumber + decrypt(2033749731, -2033746437, localKey) + connectionUID
      }
      try {
        clientSocket.shutdownOutput()
        if (clientSocket.isInputShutdown || clientSocket.isClosed) {
          logger.debug {
            decrypt(2033749721, 2033754013, localKey) + portNumber + decrypt(2033749731, -2033746437, localKey) + connectionUID
          }
          connectionLifetimeDefinition.terminate()
        }
      }
      catch (e: Throwable) {
        logger.warn(decrypt(2033749720, -2033772312, localKey) + portNumber + decrypt(2033749731, -2033746437, localKey) +
                    connectionUID, e)
      }
    }

    // Mirror of the handler above: shuts down the client's input and ends the connection once its
    // output is also shut down or it is closed.
    rdConnection.destinationSocketOutputShutdown.advise(connectionLifetime) {
      val localKey = 120552234104396L.toInt()
      logger.debug {
        decrypt(1092055136, -1092046076, localKey) + portNumber + decrypt(1092055132, -1092058300, localKey) + connectionUID
      }
      try {
        clientSocket.shutdownInput()
        if (clientSocket.isOutputShutdown || clientSocket.isClosed) {
          logger.debug {
            decrypt(1092055137, 1092035998, localKey) + portNumber + decrypt(1092055132, -1092058300, localKey) + connectionUID
          }
          connectionLifetimeDefinition.terminate()
        }
      }
      catch (e: Throwable) {
        logger.warn(decrypt(1092055138, -1092028073, localKey) + portNumber + decrypt(1092055132, -1092058300, localKey) +
                    connectionUID, e)
      }
    }

    // Closing the client socket unblocks the pump thread's read, which then fails with an
    // IOException and leaves the loop. Removal from rdPort.connections is posted to the UI thread.
    connectionLifetime.onTermination {
      val localKey = 120200746969566L.toInt()
      logger.debug {
        decrypt(1792241649, -1792232776, localKey) + clientSocket.port + decrypt(1792241605, 1792225059, localKey) +
        rdPort.rdPortState.valueOrThrow.readable() + decrypt(1792241605, 1792225059, localKey) + portNumber +
        decrypt(1792241614, -1792238378, localKey) + connectionUID
      }
      try {
        logger.debug { decrypt(1792241662, 1792227175, localKey) + connectionUID }
        if (clientSocket.isClosed.not()) {
          if (logger.isTraceEnabled) {
            logger.trace(decrypt(1792241663, -1792233802, localKey) + connectionUID)
          }
          clientSocket.close()
        }
      }
      catch (e: Throwable) {
        logger.error(e)
      }
      application.invokeLater { rdPort.connections.remove(rdConnection) }
    }

    val thisConnectionTrafficThreadName = decrypt(-221018638, 220987793, stringKey) + connectionUID

    // Created unstarted and started by the ready handler. As a daemon thread it does not keep the
    // JVM alive.
    val thisConnectionTrafficThread = thread(start = false, isDaemon = true, name = thisConnectionTrafficThreadName) {
      val localKey = 26474300067025L.toInt()
      logger.debug {
        decrypt(121637619, -121658193, localKey) + thisConnectionTrafficThreadName + decrypt(121637618, 121663773, localKey)
      }
      // The buffer is reused for every read; take(read).toByteArray() copies just the filled
      // prefix, so the next read cannot overwrite bytes already fired.
      val writingBuffer = ByteArray(4096)
      // Sequence number of each fired chunk, starting at 0 and sent in DebugTrafficInfo.
      var writingCounter = 0
      while (connectionLifetime.isAlive) {
        try {
          if (logger.isTraceEnabled) {
            logger.trace(decrypt(121637621, -121658738, localKey) + connectionUID)
          }
          val read = clientSocket.getInputStream().read(writingBuffer)
          // -1 means the client shut down its output, which is normal end of input.
          if (read == -1) {
            logger.debug { decrypt(121637620, 121648554, localKey) + connectionUID }
            break
          }
          // For a non-empty buffer, InputStream.read blocks until at least one byte arrives, so 0
          // is treated as an error.
          if (read == 0) {
            logger.error(decrypt(121637623, -121642450, localKey) + connectionUID)
            break
          }
          sentBytesCounter.add(read.toLong())
          if (logger.isTraceEnabled) {
            logger.trace(decrypt(121637622, -121660514, localKey) + writingCounter + decrypt(121637609, 121653080, localKey) +
                         read + decrypt(121637569, -121636391, localKey) + connectionUID)
          }
          rdConnection.toDestinationSocket.fire(DebugTrafficInfo(writingCounter, writingBuffer.take(read).toByteArray()))
          writingCounter++
        }
        catch (e: SocketTimeoutException) {
          logger.debug {
            decrypt(121637608, -121658638, localKey) + clientSocket.soTimeout + decrypt(121637611, -121658298, localKey) + connectionUID
          }
          break
        }
        catch (e: IOException) {
          val message = e.message ?: decrypt(121637610, 121656569, localKey)
          logger.warn(decrypt(121637613, 121665040, localKey) + e.javaClass + decrypt(121637612, 121649992, localKey) + message +
                      decrypt(121637615, 121658303, localKey) + connectionUID)
          break
        }
        catch (e: Throwable) {
          logger.error(decrypt(121637614, 121640825, localKey) + connectionUID, e)
          break
        }
      }

      logger.debug { decrypt(121637601, -121652896, localKey) + connectionUID }

      // Fired on every exit from the loop; output shutdown is also reported only when the socket
      // is already closed.
      rdConnection.acceptedConnectionSocketInputShutdown.fire(Unit)

      if (clientSocket.isClosed) {
        logger.debug { decrypt(121637600, 121661028, localKey) + connectionUID }
        rdConnection.acceptedConnectionSocketOutputShutdown.fire(Unit)
      }

      logger.debug(decrypt(121637603, -121652527, localKey) + thisConnectionTrafficThreadName + decrypt(121637602, 121666096, localKey))
    }

    rdConnection.ready.advise(connectionLifetime) {
      val localKey = 9071879097244L.toInt()
      logger.debug { decrypt(908185000, 908182137, localKey) + connectionUID }
      thisConnectionTrafficThread.start()
    }

    logger.debug {
      decrypt(-221018637, -221013145, stringKey) + clientSocket.port + decrypt(-221018633, -221002479, stringKey) +
      rdPort.rdPortState.valueOrThrow.readable() + decrypt(-221018633, -221002479, stringKey) + portNumber +
      decrypt(-221018628, 221017828, stringKey) + connectionUID
    }

    application.invokeLater({
      rdPort.connections.add(rdConnection)
    }, ModalityState.any())
  }

  /**
   * The thread name is built from rdPortState as it stands when the thread is created. The loop
   * uses the serverSocket parameter rather than the field, so an old thread only ever closes its
   * own socket.
   */
  private fun createListeningThread(serverSocket: ServerSocket): Thread {
    val stringKey = 51222617939922L.toInt()
    val portNumber = rdPort.portNumber
    val readablePortState = rdPort.rdPortState.valueOrThrow.readable()
    return thread(start = false, isDaemon = true,
                  name = decrypt(837949891, 837945624, stringKey) + readablePortState + decrypt(837949897, 837966127, stringKey) + portNumber) {
      val threadKey = 84573283283951L.toInt()
      val listeningSocketName = rdPort.rdPortState.valueOrThrow.readable()
      logger.info(decrypt(1082242522, -1082257846, threadKey) + listeningSocketName + decrypt(1082242548, 1082258706, threadKey) + portNumber)
      while (lifetime.isAlive) {
        try {
          // When acceptTimeout is set, accept returns periodically through SocketTimeoutException,
          // which lets the loop re-check the lifetime.
          val clientSocket = serverSocket.accept()
          // A client accepted after the lifetime ended is closed right away instead of being
          // relayed.
          if (lifetime.isAlive) {
            if (logger.isTraceEnabled) {
              logger.trace(decrypt(1082242521, -1082253187, threadKey) + clientSocket.port + decrypt(1082242548, 1082258706, threadKey) +
                           rdPort.rdPortState.valueOrThrow.readable() + decrypt(1082242548, 1082258706, threadKey) + portNumber)
            }
            monitorOneConnection(clientSocket)
          } else {
            if (logger.isTraceEnabled) {
              logger.trace(decrypt(1082242520, 1082246970, threadKey))
            }
            clientSocket.close()
          }
        } catch (e: SocketTimeoutException) {
          // listen interrupted
        } catch (e: SocketException) {
          // Closing the socket from stopListening or changeListeningSocket surfaces here and ends
          // the loop.
          logger.warn(decrypt(1082242471, -1082244092, threadKey), e)
          break
        } catch (e: Throwable) {
          logger.error(e)
          break
        }
      }
      try {
        if (!serverSocket.isClosed) {
          serverSocket.close()
        }
      }
      catch (e: Throwable) {
        logger.warn(e)
      }
      logger.info(decrypt(1082242470, -1082259665, threadKey) + rdPort.rdPortState.valueOrThrow.readable() +
                  decrypt(1082242548, 1082258706, threadKey) + portNumber)
    }
  }

  /**
   * Only the listening socket is closed here; each open connection is closed by its own nested
   * lifetime ending.
   */
  private fun stopListening() {
    logger.debug { decrypt(309768135, -309771370, 82807279249877L.toInt()) }
    try {
      if (!serverSocket.isClosed) {
        serverSocket.close()
      }
    }
    catch (e: Throwable) {
      logger.warn(e)
    }
  }

}
