/*
 * Wraps an already created SocketChannel as a connection endpoint whose status is published
 * through a locked reactive property. Construction checks that the channel is open, subscribes a
 * logger to status changes, and starts a coroutine on the IO dispatcher that is bound to the
 * lifetime, with closeSocketOnCancel handed to the launch helper. The coroutine completes the
 * connect, sets Connected, waits until the channel is no longer connected and then sets
 * Disconnected, or records a failure on the property. Log text and the name prefix come from the
 * companion's string table through decodeString.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.jetbrains.rd.platform.codeWithMe.client.transport.connect.ConnectionSettings
import com.jetbrains.rd.platform.codeWithMe.session.Connected
import com.jetbrains.rd.platform.codeWithMe.session.ConnectionFailure
import com.jetbrains.rd.platform.codeWithMe.session.ConnectionStatus
import com.jetbrains.rd.platform.codeWithMe.session.Disconnected
import com.jetbrains.rd.platform.codeWithMe.session.LockedProperty
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.Maybe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseWithPrev
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import java.io.IOException
import java.nio.channels.ByteChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds

internal class SocketChannelConnection(
    lifetime: Lifetime,
    name: String,
    private val channel: SocketChannel,
) : ConnectionEndpoint {

    /**
     * The caller's name is appended after a decoded prefix, and every log line in this class
     * starts with the combined value.
     */
    override val name: String = decodeString(393776170, -393777678, -393801371) + name

    override val connected: LockedProperty<ConnectionStatus> = LockedProperty()

    /**
     * The channel itself is exposed as the byte channel. The require runs while fields are
     * initialised, so a closed channel throws IllegalArgumentException before the init block can
     * start the coroutine.
     */
    override val byteChannel: ByteChannel = channel.also {
        require(channel.isOpen) {
            this.name + decodeString(393776173, -393792243, -393801371) + javaClass.simpleName +
                decodeString(393776172, 393782315, -393801371)
        }
    }

    init {
        // The change logger is subscribed before the coroutine starts, so the coroutine's first
        // status change is logged as well.
        connected.adviseWithPrev(lifetime, ::logChange)

        // The helper gets the configured timeout and closeSocketOnCancel, which receives the
        // running Job when the helper invokes it.
        lifetime.launchAndJoinOnTerminationWithSoftCancellation(
            decodeString(393776175, -393797679, -393801371),
            ConnectionSettings.timeout.value,
            ::closeSocketOnCancel,
            Dispatchers.IO
        ) {
            runConnection()
        }
    }

    /**
     * Reaches one of three outcomes: fail and return when finishConnect throws or the channel
     * closes before connecting; set Connected and later Disconnected; or fail with any other
     * error. Cancellation is logged and rethrown, so the property is not failed on that path.
     */
    private suspend fun runConnection() {
        val connectPollInterval = 10.milliseconds
        val disconnectPollInterval = 50.milliseconds
        try {
            logger.debug { name + decodeString(-964863098, -964871989, 964871885) }
            try {
                logger.trace { name + decodeString(-964863095, -964871428, 964871885) }
                // runInterruptible lets coroutine cancellation interrupt the blocking
                // finishConnect call on the IO thread.
                runInterruptible { channel.finishConnect() }
            } catch (expected: Throwable) {
                logger.warn(name + decodeString(-964863096, -964876545, 964871885), expected)
                connected.fail(ConnectionFailure(expected))
                return
            }
            logger.trace { name + decodeString(-964863093, 964862397, 964871885) }
            // The channel can still be unconnected after finishConnect returns, so this polls
            // every 10 ms until it connects or closes. For example, if the connection completes
            // after 35 ms, about four delays pass before the loop exits.
            while (!channel.isConnected && channel.isOpen) delay(connectPollInterval)
            // A channel that closed during the wait is reported as a failure with a new
            // IOException instead of being treated as connected.
            if (!channel.isOpen) {
                logger.trace { name + decodeString(-964863094, -964859027, 964871885) }
                connected.fail(ConnectionFailure(IOException(decodeString(-964863091, -964884719, 964871885))))
                return
            }
            logger.debug { name + decodeString(-964863092, 964856217, 964871885) }
            connected.set(Connected)
            logger.debug { name + decodeString(-964863089, 964863529, 964871885) }
            try {
                // Disconnection is found only by polling, so Disconnected can be set up to about
                // 50 ms after the channel stops being connected.
                while (channel.isConnected) delay(disconnectPollInterval)
            } catch (failure: Throwable) {
                logger.debug { name + decodeString(-964863087, 964878677, 964871885) }
                // The status is set to Disconnected before rethrowing. The outer catch then logs a
                // cancellation, or logs any other error and calls fail with it.
                connected.set(Disconnected)
                throw failure
            }
            logger.debug { name + decodeString(-964863090, -964862360, 964871885) }
            connected.set(Disconnected)
            logger.debug { name + decodeString(-964863088, 964860476, 964871885) }
        } catch (cancellation: CancellationException) {
            logger.debug { name + decodeString(-964863085, 964874411, 964871885) }
            throw cancellation
        } catch (expected: Throwable) {
            logger.warn(name + decodeString(-964863086, 964865388, 964871885) + expected.message, expected)
            connected.fail(ConnectionFailure(expected))
        }
    }

    private fun logChange(maybePrev: Maybe<ConnectionStatus>, next: ConnectionStatus) {
        // The first notification carries no previous value, so prev is null and describeChange
        // receives null for the starting state.
        val prev = maybePrev.asNullable
        logger.info(describeChange(prev, next))
    }

    private fun closeSocketOnCancel(job: Job) {
        // The job is cancelled before the channel is closed. Cancellation exceptions thrown by
        // close propagate, and any other error is only logged as a warning.
        job.cancel()
        if (channel.isOpen) try {
            channel.close()
        } catch (pce: ProcessCanceledException) {
            throw pce
        } catch (ce: CancellationException) {
            throw ce
        } catch (throwable: Throwable) {
            logger.warn(null, throwable)
        }
    }

    companion object {
        private val logger = serverLogger

        /**
         * Indexed by the low 8 bits of a string's first character, so it needs all 256 entries;
         * the entry read gives the shift subtracted from both decoding keys.
         */
        private val SHIFTS = intArrayOf(
            88, 220, 22, 216, 224, 99, 110, 226, 217, 162,
            2, 60, 98, 234, 32, 15, 104, 171, 131, 59,
            3, 41, 112, 125, 150, 201, 20, 168, 57, 48,
            173, 255, 228, 219, 40, 236, 93, 252, 103, 153,
            229, 198, 141, 95, 208, 134, 61, 42, 105, 126,
            89, 149, 13, 200, 62, 130, 113, 174, 92, 51,
            254, 70, 182, 157, 209, 56, 69, 156, 78, 76,
            1, 97, 170, 235, 190, 28, 17, 6, 140, 85,
            163, 213, 53, 191, 132, 180, 183, 122, 253, 211,
            101, 31, 146, 243, 81, 63, 137, 66, 5, 241,
            145, 245, 34, 90, 11, 46, 106, 147, 152, 124,
            206, 151, 102, 30, 230, 178, 96, 54, 45, 181,
            240, 242, 148, 164, 202, 68, 185, 155, 238, 184,
            250, 50, 196, 128, 91, 23, 127, 249, 188, 55,
            64, 52, 195, 120, 237, 72, 138, 75, 233, 176,
            10, 121, 25, 133, 47, 179, 203, 172, 244, 14,
            111, 165, 83, 161, 77, 223, 108, 169, 29, 12,
            204, 82, 246, 38, 199, 43, 79, 74, 221, 33,
            35, 67, 80, 21, 73, 225, 49, 159, 109, 84,
            7, 247, 116, 210, 65, 117, 139, 36, 186, 166,
            231, 175, 100, 207, 87, 86, 214, 154, 0, 143,
            107, 26, 18, 142, 215, 123, 71, 239, 167, 135,
            251, 227, 187, 19, 119, 24, 136, 218, 27, 160,
            114, 16, 58, 194, 205, 222, 118, 129, 94, 193,
            37, 4, 189, 158, 212, 232, 8, 192, 248, 115,
            44, 197, 39, 177, 144, 9
        )

        /**
         * Cycled by character position modulo 7 and combined with the block's part key when table
         * entries are unpacked.
         */
        private val PART_MASKS = intArrayOf(25, 83, 72, 99, 32, 83, 114)

        /**
         * Holds entries as unpacked by the init block; stringCache stores the decoded text under
         * the same index, and both have 24 slots.
         */
        private val stringTable: Array<String?>
        private val stringCache: Array<String?>

        // Unpacks the length-prefixed parts of the two string blocks into the table.
        init {
            val strings = arrayOfNulls<String>(24)
            var count = 0
            var data = ""
            var dataLength = data.length
            var partLength = 8
            var position = -1
            var partKey = 101
            var lastBlock = false
            while (true) {
                // The increment skips the length character that follows each part; starting at -1
                // makes the first part begin at index 0.
                position++
                if (data.isEmpty()) break
                val part = data.substring(position, position + partLength).toCharArray()
                var j = 0
                do {
                    // Each character is XORed with the block key combined with the mask for its
                    // position.
                    part[j] = (part[j].code xor (partKey xor PART_MASKS[j % 7])).toChar()
                    j++
                } while (j < part.size)
                strings[count++] = String(part).intern()
                position += partLength
                if (position < dataLength) {
                    // The character after a part gives the length of the next part; when the first
                    // block runs out, the second block is read with its own key and starting
                    // length, and the loop ends after that block.
                    partLength = data[position].code
                    continue
                }
                if (lastBlock) break
                data = ""
                dataLength = data.length
                partLength = 7
                position = -1
                partKey = 74
                lastBlock = true
            }
            stringTable = strings
            stringCache = arrayOfNulls(24)
        }

        private fun decodeString(id: Int, key: Int, seed: Int): String {
            // Only the low 16 bits of id xor seed xor the constant are used as the table index.
            val index = (id xor seed xor 0xffff9d4c.toInt()) and 0xffff
            if (stringCache[index] == null) {
                // A null table entry returns an empty string without filling the cache.
                val chars = (stringTable[index] ?: return "").toCharArray()
                val shift = SHIFTS[chars[0].code and 0xff]
                val mixed = key xor seed
                // The low byte of key xor seed, minus the shift and wrapped into 0..255, starts
                // the even-position key. For example, a low byte of 10 with a shift of 30 gives
                // -20, which becomes 236.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The second byte of key xor seed, minus the same shift, starts the odd-position
                // key.
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        // The key is rotated right by 3 within 8 bits and then XORed with the
                        // decoded character; for example, 1 rotates to 32. Each decoded character
                        // therefore changes the key used two positions later.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Later calls with the same index return this cached result without decoding
                // again.
                stringCache[index] = String(chars).intern()
            }
            return stringCache[index]!!
        }
    }
}
