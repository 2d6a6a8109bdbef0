/*
 * Runs as a suspend function over a CoroutineScope. It keeps reading frames from a FrameChannel
 * and passes each one to processFrame until the scope stops, the underlying channel closes or
 * readFrame returns null. Each way the loop can end is logged, and an unexpected failure may be
 * reported through handleError. Afterwards it closes the underlying channel, then the incoming
 * channel, then the outgoing channel, with each attempt isolated so that one failure does not skip
 * the rest. Log texts are held masked in the companion object, unpacked once at class load and
 * unmasked into a cache on first use by decodeString.
 */
package com.jetbrains.rd.platform.codeWithMe.buffered

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import tlschannel.NeedsReadException
import java.io.IOException
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException

/**
 * Implements the suspend function type directly, so an instance can be passed wherever a value of
 * type suspend (CoroutineScope) -> Unit is expected.
 */
internal class CloseChannelCoroutine(private val frameChannel: FrameChannel) : suspend (CoroutineScope) -> Unit {

   override suspend fun invoke(scope: CoroutineScope) {
      // Long.toInt keeps only the low 32 bits. The result is the shared key that every
      // decodeString call in this method folds into both its slot index and its unmasking bytes.
      val key = 19848477172002L.toInt()
      FrameChannel.logger.info(frameChannel.name + decodeString(1433250450 + 32884, -1433250450 - 45707, key))
      try {
         // Checking isActive on each pass lets cancellation of the scope end reading between
         // frames, even when readFrame does not throw.
         while (scope.isActive) {
            if (!frameChannel.channel.isOpen) {
               break
            }
            val frame = frameChannel.readFrame()
            // A null frame is treated as an orderly end of input and leaves the loop without
            // reaching handleError.
            if (frame == null) {
               FrameChannel.logger.info(frameChannel.name + decodeString(1433250450 + 32885, -1433250450 - 29356, key))
               break
            }
            frameChannel.processFrame(frame)
         }
      } catch (e: CancellationException) {
         // kotlinx.coroutines uses java.util.concurrent.CancellationException for cancellation, so
         // a cancelled coroutine lands here and is only logged. Because it is not rethrown, the
         // closing steps below still run.
         FrameChannel.logger.info(frameChannel.name + decodeString(1433250450 + 32882, -1433250450 - 50973, key))
      } catch (e: ClosedByInterruptException) {
         FrameChannel.logger.info(frameChannel.name + decodeString(1433250450 + 32883, 1433250450 + 31567, key))
      } catch (e: InterruptedException) {
         FrameChannel.logger.info(frameChannel.name + decodeString(1433250450 + 32880, 1433250450 + 53945, key))
      } catch (e: ClosedChannelException) {
         FrameChannel.logger.info(frameChannel.name + decodeString(1433250450 + 32881, -1433250450 - 44452, key))
      } catch (e: NeedsReadException) {
         // NeedsReadException from the TLS channel library is treated as a quiet stop, like the
         // closed-channel cases above, rather than as an error.
         FrameChannel.logger.info(frameChannel.name + decodeString(1433250450 + 32878, -1433250450 - 27530, key))
      } catch (e: Throwable) {
         FrameChannel.logger.info(frameChannel.name + decodeString(1433250450 + 32879, -1433250450 - 24184, key) + e.message)
         val message = e.message
         // Only a Throwable with a non-null message that lacks a particular text is handled
         // further. A null message, or one containing that text, gets only the info line above.
         val shouldHandle = if (message != null) {
            !message.contains(decodeString(1433250450 + 32892, 1433250450 + 39655, key))
         } else {
            false
         }
         if (shouldHandle) {
            // IOExceptions skip the error-level log and get just the info line below, while any
            // other type is logged as an error with its stack trace. Both kinds still reach
            // handleError.
            if (e !is IOException) {
               FrameChannel.logger.error(frameChannel.name + decodeString(1433250450 + 32893, 1433250450 + 39799, key) + e.message, e)
            }
            FrameChannel.logger.info(frameChannel.name + decodeString(1433250450 + 32890, -1433250450 - 31471, key) + e.message)
            // handleError is reached only from this branch. Normal ends, cancellation and the
            // listed closed-channel cases never call it.
            frameChannel.handleError(e)
         }
      }

      // shut everything down; failures while closing are ignored
      try {
         // Logs the channel's hash code and open state before closing, so the log shows whether
         // the read loop had already found it closed.
         FrameChannel.logger.info(frameChannel.name + decodeString(1433250450 + 32891, 1433250450 + 43749, key)
            + frameChannel.channel.hashCode() + decodeString(1433250450 + 32888, 1433250450 + 26690, key)
            + frameChannel.channel.isOpen)
         // Swallowing every Throwable here keeps a failing close from preventing the incoming and
         // outgoing channels from being closed next.
         frameChannel.channel.close()
      } catch (e: Throwable) {
      }
      try {
         FrameChannel.logger.info(frameChannel.name + decodeString(1433250450 + 32889, -1433250450 - 27830, key))
         // incoming and outgoing are closed after the underlying channel. Each has its own try, so
         // this order holds even when an earlier close throws.
         frameChannel.incoming.channel.close()
      } catch (e: Throwable) {
      }
      try {
         FrameChannel.logger.info(frameChannel.name + decodeString(1433250450 + 32886, 1433250450 + 31841, key))
         frameChannel.outgoing.channel.close()
      } catch (e: Throwable) {
      }
   }

   companion object {
      /**
       * Masked texts filled by the init block; decodeString reads a slot from here only when its
       * cache slot is still empty.
       */
      private val encryptedStrings: Array<String?>
      /**
       * Cache of unmasked texts, filled lazily by decodeString and indexed the same way as
       * encryptedStrings.
       */
      private val internedStrings = arrayOfNulls<String>(16)

      /**
       * Runs once at class load, before any decodeString call, so encryptedStrings is complete
       * before the first lookup.
       */
      init {
         val strings = arrayOfNulls<String>(16)
         // two blobs of length-prefixed chunks, each masked with its own seed
         val count = unpackStrings("", '+'.code, 90, strings, 0)
         // The second blob is stored starting at the count returned by the first call, so both
         // blobs share one 16-slot array.
         unpackStrings("", '3'.code, 94, strings, count)
         encryptedStrings = strings
      }

      /**
       * Splits blob into chunks and unmasks each chunk into a consecutive slot of target,
       * beginning at start. It returns the next free index so that calls can be chained.
       */
      private fun unpackStrings(blob: String, firstLength: Int, seed: Int, target: Array<String?>, start: Int): Int {
         var count = start
         var length = firstLength
         var position = -1
         while (true) {
            // position starts at -1, so the first increment lands on 0. Later increments step over
            // the length character read at the end of the previous pass.
            position++
            if (blob.isEmpty()) return count
            val chars = blob.substring(position, position + length).toCharArray()
            for (j in chars.indices) {
               // The mask cycles with j % 7, which is the character's place inside its chunk, and
               // restarts at each chunk. It is XORed with seed before use, so the two blobs are
               // unmasked with different bytes.
               val mask = when (j % 7) {
                  0 -> 58
                  1 -> 25
                  2 -> 45
                  3 -> 67
                  4 -> 57
                  5 -> 75
                  else -> 42
               }
               chars[j] = (chars[j].code xor (seed xor mask)).toChar()
            }
            target[count++] = String(chars).intern()
            position += length
            if (position >= blob.length) {
               return count
            }
            // The character right after a chunk holds the next chunk's length as its code.
            // Example: with firstLength 3, characters 0 to 2 form the first string, character 3
            // gives the next length and the next string starts at index 4.
            length = blob[position].code
         }
      }

      /**
       * Returns the text for a slot, unmasking it on the first call and serving later calls from
       * internedStrings. first selects the slot, and second together with key supplies the
       * starting state for unmasking.
       */
      private fun decodeString(first: Int, second: Int, key: Int): String {
         // XORing first with key and 0x4a24 recovers the slot. The result indexes 16-element
         // arrays, so it must fall within 0 to 15.
         val index = (first xor key xor 0x4a24) and 0xffff
         if (internedStrings[index] == null) {
            // A null stored entry returns an empty string that is not cached, so a later call
            // repeats the lookup.
            val chars = (encryptedStrings[index] ?: return "").toCharArray()
            // Only the low 8 bits of the first stored character choose the offset, so every value
            // maps to one entry of the table, with else covering 255.
            val offset = when (chars[0].code and 0xff) {
               0 -> 200
               1 -> 251
               2 -> 77
               3 -> 45
               4 -> 196
               5 -> 229
               6 -> 97
               7 -> 115
               8 -> 183
               9 -> 89
               10 -> 246
               11 -> 181
               12 -> 144
               13 -> 241
               14 -> 9
               15 -> 145
               16 -> 68
               17 -> 174
               18 -> 206
               19 -> 17
               20 -> 140
               21 -> 90
               22 -> 75
               23 -> 234
               24 -> 159
               25 -> 0
               26 -> 228
               27 -> 57
               28 -> 94
               29 -> 182
               30 -> 51
               31 -> 129
               32 -> 133
               33 -> 131
               34 -> 160
               35 -> 151
               36 -> 113
               37 -> 92
               38 -> 28
               39 -> 109
               40 -> 103
               41 -> 180
               42 -> 197
               43 -> 244
               44 -> 27
               45 -> 108
               46 -> 162
               47 -> 101
               48 -> 138
               49 -> 198
               50 -> 254
               51 -> 190
               52 -> 100
               53 -> 72
               54 -> 47
               55 -> 60
               56 -> 127
               57 -> 67
               58 -> 154
               59 -> 43
               60 -> 205
               61 -> 128
               62 -> 87
               63 -> 84
               64 -> 155
               65 -> 78
               66 -> 212
               67 -> 58
               68 -> 24
               69 -> 14
               70 -> 134
               71 -> 240
               72 -> 222
               73 -> 249
               74 -> 245
               75 -> 80
               76 -> 158
               77 -> 252
               78 -> 193
               79 -> 2
               80 -> 88
               81 -> 19
               82 -> 150
               83 -> 199
               84 -> 216
               85 -> 201
               86 -> 63
               87 -> 34
               88 -> 53
               89 -> 148
               90 -> 59
               91 -> 195
               92 -> 56
               93 -> 10
               94 -> 227
               95 -> 23
               96 -> 247
               97 -> 61
               98 -> 55
               99 -> 76
               100 -> 36
               101 -> 208
               102 -> 175
               103 -> 168
               104 -> 95
               105 -> 117
               106 -> 141
               107 -> 224
               108 -> 211
               109 -> 173
               110 -> 65
               111 -> 170
               112 -> 132
               113 -> 121
               114 -> 142
               115 -> 16
               116 -> 107
               117 -> 221
               118 -> 220
               119 -> 20
               120 -> 82
               121 -> 152
               122 -> 42
               123 -> 66
               124 -> 233
               125 -> 237
               126 -> 185
               127 -> 125
               128 -> 30
               129 -> 86
               130 -> 48
               131 -> 93
               132 -> 74
               133 -> 153
               134 -> 225
               135 -> 149
               136 -> 52
               137 -> 203
               138 -> 118
               139 -> 164
               140 -> 120
               141 -> 110
               142 -> 187
               143 -> 226
               144 -> 176
               145 -> 213
               146 -> 123
               147 -> 35
               148 -> 29
               149 -> 37
               150 -> 18
               151 -> 111
               152 -> 147
               153 -> 165
               154 -> 91
               155 -> 25
               156 -> 3
               157 -> 179
               158 -> 5
               159 -> 4
               160 -> 96
               161 -> 114
               162 -> 219
               163 -> 116
               164 -> 7
               165 -> 31
               166 -> 146
               167 -> 130
               168 -> 70
               169 -> 231
               170 -> 139
               171 -> 202
               172 -> 13
               173 -> 44
               174 -> 135
               175 -> 26
               176 -> 250
               177 -> 39
               178 -> 102
               179 -> 106
               180 -> 12
               181 -> 188
               182 -> 136
               183 -> 54
               184 -> 32
               185 -> 122
               186 -> 11
               187 -> 40
               188 -> 218
               189 -> 21
               190 -> 166
               191 -> 177
               192 -> 81
               193 -> 71
               194 -> 126
               195 -> 15
               196 -> 178
               197 -> 209
               198 -> 49
               199 -> 105
               200 -> 8
               201 -> 41
               202 -> 171
               203 -> 161
               204 -> 255
               205 -> 214
               206 -> 217
               207 -> 191
               208 -> 85
               209 -> 99
               210 -> 69
               211 -> 46
               212 -> 1
               213 -> 79
               214 -> 232
               215 -> 243
               216 -> 124
               217 -> 186
               218 -> 215
               219 -> 167
               220 -> 210
               221 -> 62
               222 -> 207
               223 -> 189
               224 -> 253
               225 -> 73
               226 -> 38
               227 -> 172
               228 -> 137
               229 -> 235
               230 -> 83
               231 -> 119
               232 -> 169
               233 -> 98
               234 -> 163
               235 -> 156
               236 -> 242
               237 -> 112
               238 -> 157
               239 -> 194
               240 -> 238
               241 -> 143
               242 -> 248
               243 -> 223
               244 -> 192
               245 -> 184
               246 -> 22
               247 -> 64
               248 -> 6
               249 -> 33
               250 -> 236
               251 -> 230
               252 -> 204
               253 -> 50
               254 -> 104
               else -> 239
            }

            // The low byte of second xor key seeds the even-position state, and the next byte
            // seeds the odd one. Each is reduced by offset and wrapped into 0 to 255. For example,
            // a byte of 10 with an offset of 20 gives -10, which wraps to 246.
            val mixed = second xor key
            var even = (mixed and 0xff) - offset
            if (even < 0) {
               even += 256
            }
            var odd = ((mixed and 0xffff) ushr 8) - offset
            if (odd < 0) {
               odd += 256
            }

            // Each character is XORed with its lane's state. That state then becomes its own 8-bit
            // rotate right by 3, XORed with the just-unmasked character, so each output depends on
            // all earlier characters in the same lane. Example: a state of 1 rotates to 32 before
            // that XOR.
            for (j in chars.indices) {
               if (j % 2 == 0) {
                  chars[j] = (chars[j].code xor even).toChar()
                  even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
               } else {
                  chars[j] = (chars[j].code xor odd).toChar()
                  odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
               }
            }
            // Interning and caching mean later calls for the same slot return the same String
            // instance without repeating the unmasking.
            internedStrings[index] = String(chars).intern()
         }

         return internedStrings[index]!!
      }
   }
}
