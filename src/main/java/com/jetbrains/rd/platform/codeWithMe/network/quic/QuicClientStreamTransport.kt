/*
 * Runs the client side of a QUIC connection to one peer over a shared datagram socket and exposes
 * it as byte-array queues. Construction subscribes to the peer's datagrams, creates the native
 * quiche connection and starts a daemon thread that owns that connection until it exits. Each pass
 * of the thread feeds received datagrams into quiche, advances its timers, updates the connected
 * status, moves stream data between quiche and the queues, and writes outgoing packets to the
 * socket. Producers and the socket callback wake the thread through wakeupQueue; otherwise it
 * sleeps until quiche's next timer.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.session.ClosingState
import com.jetbrains.rd.platform.codeWithMe.session.ConnectingState
import com.jetbrains.rd.platform.codeWithMe.session.Connected
import com.jetbrains.rd.platform.codeWithMe.session.ConnectionFailure
import com.jetbrains.rd.platform.codeWithMe.session.ConnectionStatus
import com.jetbrains.rd.platform.codeWithMe.session.LockedProperty
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.string.printToString
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * Client transport bound to one peer address. When lifetime ends, the thread stops and the status
 * moves to ClosingState. idleTimeout goes into the quiche config, and hostName is passed to
 * quiche_connect as the server name.
 */
class QuicClientStreamTransport(private val lifetime: Lifetime,
                                private val localSocket: IDatagramSocketWrapper,
                                private val peer: InetSocketAddress,
                                private val hostName: String,
                                private val idleTimeout: Duration) : QuicStreamTransport() {
    // Strings of this class are kept encoded and decoded on first use
    companion object {
        /**
         * Seven per-position keys. unpackStrings combines the key at position i % 7 with the
         * chunk's xorKey, so the mask repeats every seven characters.
         */
        private val CHUNK_KEYS = intArrayOf(53, 53, 66, 39, 11, 34, 40)

        /**
         * A 256-entry lookup. decodeString indexes it with the low byte of an encoded string's
         * first character to get an offset that it subtracts from both starting key bytes.
         */
        private val SHIFT_TABLE = intArrayOf(
            234, 179, 74, 133, 253, 35, 41, 184, 112, 19, 85, 62, 208, 247, 229, 114,
            40, 37, 83, 245, 158, 244, 186, 72, 89, 241, 160, 174, 42, 13, 175, 212,
            3, 203, 218, 20, 16, 80, 152, 211, 55, 75, 53, 190, 210, 142, 236, 154,
            65, 29, 66, 100, 36, 70, 214, 25, 91, 187, 157, 198, 48, 201, 155, 46,
            115, 82, 38, 205, 178, 84, 14, 227, 224, 188, 166, 98, 51, 30, 238, 67,
            4, 28, 251, 150, 183, 193, 0, 148, 117, 137, 107, 101, 45, 172, 5, 192,
            180, 242, 146, 10, 202, 162, 171, 255, 129, 78, 231, 254, 199, 131, 12, 87,
            230, 159, 173, 165, 182, 248, 22, 141, 136, 239, 94, 168, 156, 2, 9, 189,
            47, 151, 226, 103, 181, 217, 63, 225, 96, 93, 216, 24, 120, 106, 144, 185,
            220, 113, 54, 219, 147, 27, 92, 116, 6, 139, 121, 194, 246, 138, 7, 170,
            102, 76, 95, 161, 50, 250, 108, 111, 33, 88, 135, 127, 197, 105, 128, 130,
            109, 222, 32, 145, 77, 60, 44, 191, 123, 169, 233, 209, 49, 196, 52, 26,
            34, 110, 232, 59, 104, 99, 167, 200, 23, 61, 73, 118, 119, 1, 132, 176,
            206, 213, 204, 177, 86, 235, 124, 223, 58, 97, 68, 90, 81, 71, 215, 243,
            18, 143, 207, 57, 195, 163, 17, 149, 69, 126, 64, 228, 8, 11, 140, 15,
            221, 43, 252, 39, 79, 134, 249, 240, 21, 125, 122, 237, 31, 164, 56, 153
        )

        /**
         * Both arrays share the same 60 slots. encodedStrings is filled once in init, and
         * decodedStrings caches each result on first use, so a slot is decoded at most once. A
         * computed slot outside 0..59 throws ArrayIndexOutOfBoundsException.
         */
        private val encodedStrings = arrayOfNulls<String>(60)
        private val decodedStrings = arrayOfNulls<String>(60)

        /**
         * The two calls fill consecutive slots. The second starts at the index the first returned,
         * so the tables must be unpacked in this order.
         */
        init {
            val count = unpackStrings("", 8, 124, 0)
            unpackStrings("", 33, 92, count)
        }

        // Splits a packed table into length-prefixed chunks and stores each unmasked chunk
        private fun unpackStrings(packed: String, firstLength: Int, xorKey: Int, start: Int): Int {
            var index = start
            var length = firstLength
            var position = 0
            while (true) {
                if (packed.isEmpty()) return index
                // Each chunk is the next length characters. The first chunk's length comes from
                // firstLength, and each later one from the single character that follows the
                // previous chunk.
                val chars = packed.substring(position, position + length).toCharArray()
                for (i in chars.indices) {
                    // Example: an xorKey of 1 and a position key of 2 give the mask 1 xor 2 = 3
                    // for that character. The eighth character reuses the first character's
                    // position key.
                    chars[i] = (chars[i].code xor (xorKey xor CHUNK_KEYS[i % 7])).toChar()
                }
                encodedStrings[index++] = String(chars).intern()
                position += length
                if (position >= packed.length) return index
                // The length-prefix character is read and then skipped. A position at or past the
                // end returns before this read.
                length = packed[position].code
                position++
            }
        }

        /**
         * index and key together pick the slot, and seed xor key supplies the two starting key
         * bytes. Once a slot is decoded, its cached result is returned whatever seed later calls
         * pass.
         */
        private fun decodeString(index: Int, seed: Int, key: Int): String {
            // XOR with the constant, masked to 16 bits, maps the caller's index to a slot. For
            // example, if index xor key equals 0x2a25, the slot is 0.
            val slot = (index xor key xor 0x2a25) and 0xffff
            val cached = decodedStrings[slot]
            if (cached != null) return cached
            val chars = (encodedStrings[slot] ?: return "").toCharArray()
            // Reads the first character before it is decoded, so the offset depends on the encoded
            // form.
            val shift = SHIFT_TABLE[chars[0].code and 0xff]
            val mixed = seed xor key
            // Even positions start from the low byte of seed xor key, and odd positions from the
            // next byte. Each is reduced by shift and wrapped into 0..255; for example, low byte
            // 10 with shift 20 gives -10 + 256 = 246.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) evenKey += 256
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) oddKey += 256
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // The key is rotated right by three bits within a byte and then mixed with the
                    // just-decoded character. So each mask depends on every earlier character of
                    // the same parity; for example, key 1 rotates to 32.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                }
                else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // Interned and cached, so later calls for the same slot return the same instance
            // without decoding again.
            val decoded = String(chars).intern()
            decodedStrings[slot] = decoded
            return decoded
        }
    }
    /**
     * Transport label: a decoded prefix followed by the peer address. It starts every log line
     * this class writes.
     */
    override val name = "${decodeString(304082400 + (-5120).toChar().code, 304082400 + (-20938).toChar().code, 110110380716992L.toInt())}$peer"
    /**
     * Connection status. Both the QUIC thread and the lifetime termination handler set it, and the
     * loop runs only while LockedProperty.isActive holds for it.
     */
    override val connected = LockedProperty<ConnectionStatus>()

    /**
     * Requires the socket to already have a local address; a null throws during construction. Both
     * addresses are converted once and reused for the connect call and every receive call.
     */
    private val localSockAddress =  localSocket.localAddress!!.getQuicheSockAddr()
    private val peerSockAddr =  peer.getQuicheSockAddr()

    /**
     * Hands datagrams from the socket callback to the QUIC thread, each paired with its source
     * address.
     */
    private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()
    /**
     * Each element is one chunk read from a stream, trimmed to the byte count quiche returned.
     */
    override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
    /**
     * Data waiting to go out on stream 4. The QUIC thread takes from the head and pushes unsent
     * remainders back onto the head, so byte order is kept.
     */
    override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
    /**
     * Only presence matters here: any element ends the thread's timed poll early, and the Boolean
     * value is never read.
     */
    override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()

    private val connection: PointerByReference

    init {
        // Logs every status transition with both the previous and the new value, for as long as
        // lifetime lives.
        connected.adviseWithPrev(lifetime) { prev, new -> logger.info(describeStateChange(prev.asNullable, new))  }

        // Only datagrams whose source is the peer reach the QUIC thread. Each is queued with a
        // wakeup token, so the loop handles it before quiche's next timer.
        localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes ->
            logger.trace {
                name + decodeString(511697280 - (-27366).toChar().code, 511697280 - (-14593).toChar().code, 100940833056373L.toInt()) +
                    peer.printToString() +
                    decodeString(511697280 - (-27367).toChar().code, 511697280 - (-14269).toChar().code, 100940833056373L.toInt()) +
                    datagramBytes.size
            }
            // Stores peer rather than a reported source, since this callback only receives the
            // peer's packets.
            socketReceivedDatagrams.add(peer to datagramBytes)
            wakeupQueue.add(true)
        }

        // Datagrams from any other address are only traced and then dropped.
        localSocket.adviseOnRemainingPackets(lifetime) { src, datagramBytes ->
            logger.trace {
                name + decodeString(478929780 + 15252, -478929780 - 31391, 140553283712279L.toInt()) +
                    src.printToString() +
                    decodeString(478929780 + 15249, 478929780 + 26347, 140553283712279L.toInt()) +
                    datagramBytes.size
            }
        }

        // To start loop
        wakeupQueue.add(true)

        // Created after the socket subscriptions and before the thread starts, so the thread never
        // sees an unassigned connection. Datagrams that arrive earlier wait in
        // socketReceivedDatagrams.
        connection = quicConnection()

        logger.trace { name + decodeString(304082400 + (-5117).toChar().code, 304082400 + (-15322).toChar().code, 110110380716992L.toInt()) }

        // After construction this thread is the only user of connection, and it frees the
        // connection when it exits. As a daemon, it does not keep the JVM alive.
        val thread = thread(start = true, isDaemon = true,
                            name = "${decodeString(304082400 + (-5118).toChar().code, 304082400 + (-20049).toChar().code, 110110380716992L.toInt())}$peer",
                            priority = Thread.MAX_PRIORITY) {
            quicThread()
        }

        // The thread is passed to ThreadUtil.gracefullyJoinThread before ClosingState is assigned.
        // The loop notices the ended lifetime after its next wakeup or timeout.
        lifetime.onTermination {
            logger.trace { name + decodeString(336456690 - 13422, -336456690 - 2563, 73388442623386L.toInt()) }
            ThreadUtil.gracefullyJoinThread(thread)
            connected.assign(ClosingState)
        }
    }

    /**
     * Builds a config with the idle timeout and two application protocol names. It then opens a
     * client connection with a fresh random 16-byte source connection ID and both socket
     * addresses.
     */
    private fun quicConnection(): PointerByReference {
        val stringKey = 105880272545814L
        val scid = Random.nextBytes(16)
        val config = QuicheConfig()
        config.setCommonSensibleOptions(idleTimeout)
        val protocols = arrayOf(
            decodeString(738710520 + (-20925).toChar().code, -738710520 + -(-11398).toChar().code, stringKey.toInt()),
            decodeString(738710520 + (-20926).toChar().code, 738710520 + (-18455).toChar().code, stringKey.toInt())
        )
        config.setSupportedProtocols(protocols)

        // Returns the native connection handle that every later quiche call in quicThread uses.
        // quiche_conn_free in quicThread's finally block releases it.
        return Quiche.library.quiche_connect(
          hostName, scid, NativeSize(scid.size.toLong()),
          localSockAddress.quicheSockAddr, localSockAddress.nativeSize,
          peerSockAddr.quicheSockAddr, peerSockAddr.nativeSize,
          config.pointer
        )
    }

    /**
     * Adds the data at the head rather than the tail, so a retried or leftover piece is sent
     * before newer data. It also wakes the thread so the retry happens on the next pass.
     */
    private fun addToSendQueue(arr: ByteArray) {
        toSendQueue.addFirst(arr)
        wakeupQueue.add(true)
    }

    /**
     * Sole owner of the quiche connection. Each pass waits for a wakeup or timer, feeds datagrams,
     * runs the timeout, updates the status, reads streams, queues stream writes and flushes
     * packets. This order lets packets produced earlier in a pass go out in that same pass. Any
     * non-interrupt failure becomes ConnectionFailure, and the connection is freed on every exit.
     */
    private fun quicThread() {
        val stringKey = 77350564920236L
        // Native memory behind the send info struct that quiche_conn_send fills. It is allocated
        // once and reused for every packet.
        val sendMem = Memory(512L)
        try {
            // Used in turn by stream reads and packet writes; its 65536-byte capacity bounds both
            // one stream read and one outgoing packet.
            val buffer = ByteBuffer.allocate(65536)
            // One-byte flag that quiche_conn_stream_recv fills in for the stream just read. The
            // loop tests it to detect that the peer has ended the stream.
            val fin = ByteBuffer.allocate(1)

            logger.info(name + decodeString(-1796052210 + -(-26228).toChar().code, -1796052210 + -(-31824).toChar().code, stringKey.toInt()))

            while (LockedProperty.isActive(connected)) {
                logger.trace {
                    name + decodeString(-1796052210 + -(-26231).toChar().code, -1796052210 - 28008, stringKey.toInt()) +
                        Quiche.library.quiche_conn_timeout_as_millis(connection) +
                        decodeString(-1796052210 + -(-26230).toChar().code, 1796052210 + 29266, stringKey.toInt())
                }

                // Find a suitable timeout duration
                val timeoutNanos = Quiche.library.quiche_conn_timeout_as_nanos(connection)
                // A negative value falls back to one second, so the loop still wakes periodically.
                // For example, a 25 ms timer yields 25,000,000 ns.
                val timeout = if (timeoutNanos < 0) 1000000000L else timeoutNanos

                // Wait until woken up or until the timeout expires
                wakeupQueue.poll(timeout, TimeUnit.NANOSECONDS)

                // Checked right after waking, so a terminated lifetime or an inactive status stops
                // the loop before it touches the connection again.
                if (lifetime.isNotAlive || !LockedProperty.isActive(connected)) {
                    logger.info(name + decodeString(-1796052210 + -(-26233).toChar().code, 1796052210 + (-16946).toChar().code, stringKey.toInt()) +
                                    connected.value +
                                    decodeString(-1796052210 + -(-26232).toChar().code, -1796052210 - 31571, stringKey.toInt()) +
                                    lifetime.isAlive)
                    break
                }

                // Process every datagram received from the socket so far
                while (true) {
                    // Drains everything queued so far without blocking; poll returns null once the
                    // queue is empty.
                    val readData = socketReceivedDatagrams.poll() ?: break

                    logger.trace {
                        name + decodeString(-1796052210 + -(-26251).toChar().code, 1796052210 + (-30949).toChar().code, stringKey.toInt()) +
                            readData.first.printToString() +
                            decodeString(-1796052210 + -(-26250).toChar().code, -1796052210 + -(-29471).toChar().code, stringKey.toInt()) +
                            QuicheCommon.toNativeSize(readData.second.size)
                    }

                    // The source is the peer and the destination the local socket, which matches
                    // the only datagrams that get queued.
                    val recvInfo = quiche_recv_info(peerSockAddr.quicheSockAddr, peerSockAddr.size(), localSockAddress.quicheSockAddr, localSockAddress.size())

                    val bytes = readData.second

                    // Passes the whole datagram; a negative result is a quiche error code.
                    val processed = Quiche.library.quiche_conn_recv(connection, ByteBuffer.wrap(bytes), QuicheCommon.toNativeSize(bytes.size), recvInfo).toLong()

                    QuicheCommon.assertQuicheError(decodeString(-1796052210 + -(-26253).toChar().code, 1796052210 + (-13120).toChar().code, stringKey.toInt()), processed)
                }

                // Process timeout
                Quiche.library.quiche_conn_on_timeout(connection)

                // While connecting, move to the connected state once the handshake is established
                if (connected.value == ConnectingState) {
                    // Only checked while connecting, so Connected is set once, on the first pass
                    // after the handshake completes.
                    val established = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
                    logger.trace { name + decodeString(-1796052210 + -(-26252).toChar().code, -1796052210 + -(-14655).toChar().code, stringKey.toInt()) + established }
                    if (established) {
                        connected.set(Connected)
                    }
                }

                // Connection is closed: a connected transport starts closing, a connecting one fails
                if (QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_closed(connection))) {
                    // Connected moves to ClosingState and ConnectingState moves to
                    // ConnectionFailure, and both end the loop. In any other status the loop
                    // continues.
                    when (connected.value) {
                        Connected -> {
                            connected.set(ClosingState)
                            break
                        }
                        ConnectingState -> {
                            // A close before the handshake finishes is reported as a timeout
                            // exception.
                            connected.set(ConnectionFailure(QuicTimeoutException(decodeString(-1796052210 + -(-26255).toChar().code, -1796052210 + -(-7043).toChar().code, stringKey.toInt()))))
                            break
                        }
                        else -> {}
                    }
                }

                // Streams are read only while LockedProperty.isConnected holds; otherwise their
                // data stays in quiche.
                if (LockedProperty.isConnected(connected)) {
                    // Process all readable streams.
                    val readableStreams = Quiche.library.quiche_conn_readable(connection)
                    try {
                        while (true) {
                            val streamId = LongByReference()
                            // The iterator reports false once every readable stream ID has been
                            // returned.
                            if (!QuicheCommon.toBoolean(Quiche.library.quiche_stream_iter_next(readableStreams, streamId))) {
                                break
                            }

                            // Stream is readable, read from it `streamId`
                            val received = Quiche.library.quiche_conn_stream_recv(connection, streamId.value, buffer, QuicheCommon.toNativeSize(buffer.capacity()), fin).toLong()
                            QuicheCommon.assertQuicheError(decodeString(-1796052210 + -(-26254).toChar().code, 1796052210 + (-29504).toChar().code, stringKey.toInt()), received)

                            logger.trace {
                                name + decodeString(-1796052210 + -(-26257).toChar().code, -1796052210 + -(-10422).toChar().code, stringKey.toInt()) +
                                    streamId.value + " " + received +
                                    decodeString(-1796052210 + -(-26256).toChar().code, -1796052210 + -(-12253).toChar().code, stringKey.toInt())
                            }

                            // buffer is reused on the next read, so only a copy of the received
                            // bytes goes into the queue.
                            receivedQueue.add(buffer.array().copyOf(received.toInt()))

                            // When the peer ends a stream, the whole connection gets an
                            // application close with error code 0 and no reason. The status
                            // becomes ClosingState, and the remaining readable streams are
                            // skipped.
                            if (QuicheCommon.toBoolean(fin.get(0))) {
                                logger.info(name + decodeString(-1796052210 + -(-26243).toChar().code, 1796052210 + 27936, stringKey.toInt()))
                                val closeResult = Quiche.library.quiche_conn_close(connection, QuicheCommon.toByte(true), 0L, Pointer.NULL, QuicheCommon.toNativeSize(0))
                                // A failed close is only logged; the status still becomes
                                // ClosingState.
                                if (closeResult < 0) {
                                    logger.warn(decodeString(-1796052210 + -(-26242).toChar().code, -1796052210 + -(-9073).toChar().code, stringKey.toInt()) +
                                                    QuicheCommon.getQuicheErrorName(closeResult))
                                }
                                connected.set(ClosingState)
                                break
                            }
                        }
                    } finally {
                        // Frees the iterator on every exit from the read loop, including the fin
                        // break and exceptions.
                        Quiche.library.quiche_stream_iter_free(readableStreams)
                    }
                }

                // Queried again after reading, since the connection may have changed during this
                // pass. Early data lets queued stream data go out before the handshake completes.
                val isEstablished = QuicheCommon.toBoolean(
                    Quiche.library.quiche_conn_is_established(connection)
                )
                val isEarlyData = QuicheCommon.toBoolean(
                    Quiche.library.quiche_conn_is_in_early_data(connection)
                )

                logger.trace {
                    name + decodeString(-1796052210 + -(-26245).toChar().code, -1796052210 + -(-9683).toChar().code, stringKey.toInt()) +
                        isEstablished +
                        decodeString(-1796052210 + -(-26244).toChar().code, 1796052210 + 29363, stringKey.toInt()) +
                        isEarlyData
                }

                // Pending stream data can only be handed to quiche once the connection is usable
                if (isEstablished || isEarlyData) {
                    while (true) {
                        val bytes = toSendQueue.poll()

                        if (bytes == null) {
                            break
                        }
                        else {
                            // Under QUIC stream numbering, stream 4 is a client-initiated
                            // bidirectional stream. fin is false, so the stream stays open after
                            // each write.
                            val size = Quiche.library.quiche_conn_stream_send(
                                connection,
                                4L,
                                bytes,
                                QuicheCommon.toNativeSize(bytes.size),
                                QuicheCommon.toByte(false)
                            ).toLong()

                            // Done means quiche cannot take data right now. The whole chunk goes
                            // back to the head, and sending stops for this pass.
                            if (QuicheCommon.isQuicheErrDone(size)) {
                                logger.trace { decodeString(-1796052210 + -(-26247).toChar().code, -1796052210 + -(-27229).toChar().code, stringKey.toInt()) + bytes.size }
                                addToSendQueue(bytes)
                                break
                            }

                            QuicheCommon.assertQuicheError(decodeString(-1796052210 + -(-26246).toChar().code, -1796052210 - 27576, stringKey.toInt()), size)

                            // Accepting more bytes than were offered is treated as an error; the
                            // IOException ends the loop as a ConnectionFailure.
                            if (size > bytes.size) {
                                throw IOException(decodeString(-1796052210 + -(-26249).toChar().code, -1796052210 + -(-21104).toChar().code, stringKey.toInt()) +
                                                      size +
                                                      decodeString(-1796052210 + -(-26248).toChar().code, -1796052210 + -(-17160).toChar().code, stringKey.toInt()) +
                                                      bytes.size)
                            }

                            // Example: if quiche takes 600 of 1000 bytes, the last 400 go back to
                            // the head, and the next poll picks them up first.
                            if (size < bytes.size) {
                                logger.trace {
                                    name + decodeString(-1796052210 + -(-26267).toChar().code, 1796052210 + (-12525).toChar().code, stringKey.toInt()) +
                                        size +
                                        decodeString(-1796052210 + -(-26266).toChar().code, -1796052210 + -(-29151).toChar().code, stringKey.toInt()) +
                                        bytes.size
                                }
                                addToSendQueue(
                                    bytes.copyOfRange(
                                        size.toInt(),
                                        bytes.size
                                    )
                                )
                                // If nothing was accepted, sending stops for this pass. Otherwise
                                // the loop continues, so the remainder is offered again at once.
                                if (size == 0L) {
                                    break
                                }
                            }
                        }
                    }
                }

                // Write all packets from quiche to the connection
                while (true) {
                    // rewind resets the position, so quiche writes each packet starting at the
                    // front of the buffer.
                    buffer.rewind()
                    logger.trace {
                        name + decodeString(-1796052210 + -(-26269).toChar().code, -1796052210 + -(-31798).toChar().code, stringKey.toInt()) +
                            buffer.capacity() +
                            decodeString(-1796052210 + -(-26268).toChar().code, 1796052210 + (-28863).toChar().code, stringKey.toInt()) +
                            buffer.printToString()
                    }
                    // quiche fills buffer with one packet and sendMem with its send info. The
                    // return value is the packet length or an error code.
                    val written = Quiche.library.quiche_conn_send(connection, buffer, QuicheCommon.toNativeSize(buffer.capacity()), quiche_send_info(sendMem)).toLong()
                    logger.trace {
                        name + decodeString(-1796052210 + -(-26271).toChar().code, 1796052210 + (-20579).toChar().code, stringKey.toInt()) +
                            written +
                            decodeString(-1796052210 + -(-26270).toChar().code, 1796052210 + (-17866).toChar().code, stringKey.toInt())
                    }
                    // Done means there are no more packets to send for now.
                    if (QuicheCommon.isQuicheErrDone(written)) {
                        break
                    }
                    QuicheCommon.assertQuicheError(decodeString(-1796052210 + -(-26273).toChar().code, -1796052210 + -(-12282).toChar().code, stringKey.toInt()), written)
                    logger.trace {
                        name + decodeString(-1796052210 + -(-26272).toChar().code, -1796052210 + -(-7566).toChar().code, stringKey.toInt()) +
                            written +
                            decodeString(-1796052210 + -(-26259).toChar().code, 1796052210 + (-10298).toChar().code, stringKey.toInt())
                    }
                    try {
                        logger.trace {
                            name + decodeString(-1796052210 + -(-26258).toChar().code, 1796052210 + (-18357).toChar().code, stringKey.toInt()) +
                                written +
                                decodeString(-1796052210 + -(-26261).toChar().code, -1796052210 + -(-28754).toChar().code, stringKey.toInt()) +
                                localSocket.localAddress.printToString() +
                                decodeString(-1796052210 + -(-26260).toChar().code, -1796052210 + -(-29340).toChar().code, stringKey.toInt()) +
                                peer.printToString()
                        }
                        // Only the first written bytes are sent, and always to peer; the addresses
                        // in sendMem are not read.
                        val bytes = buffer.array().copyOf(written.toInt())
                        localSocket.send(bytes, peer)
                    }
                    catch (e: IOException) {
                        // A socket send failure is logged, and the loop moves on to the next
                        // packet without changing the status.
                        logger.warn(name + decodeString(-1796052210 + -(-26265).toChar().code, -1796052210 - 28417, stringKey.toInt()) + e.message, e)
                    }
                }
            }
        }
        catch (e: InterruptedException) {
            // An interrupt ends the thread with only a log line and leaves the status unchanged.
            logger.info(name + decodeString(-1796052210 + -(-26283).toChar().code, -1796052210 + -(-31409).toChar().code, stringKey.toInt()))
        }
        catch (e: Throwable) {
            // Any other failure, such as the IOException for an oversized stream write, is
            // recorded as ConnectionFailure so listeners of connected see it.
            logger.warn(name + decodeString(-1796052210 + -(-26285).toChar().code, 1796052210 + (-25937).toChar().code, stringKey.toInt()) + e.message, e)
            connected.set(ConnectionFailure(e))
        }
        finally {
            // Runs on every exit path, so the thread that used the native connection is also the
            // one that frees it.
            Quiche.library.quiche_conn_free(connection)
            sendMem.clear()
            logger.info(name + decodeString(-1796052210 + -(-26264).toChar().code, 1796052210 + (-14048).toChar().code, stringKey.toInt()))
        }
    }
}

/**
 * File-level logger shared by every instance.
 */
private val logger = logger<QuicClientStreamTransport>()
