/*
 * Runs one connection attempt against an endpoint. It opens a lifetime nested in the given one,
 * asks the endpoint to connect under it, and checks the resulting transport before publishing it
 * through the shared future. Each path that does not leave this attempt's transport in the future
 * calls onCreatorFinished: a null transport, a failed check, a future that was already completed,
 * or a thrown error. Log text comes from a string table in the companion object, which is decoded
 * on first use and cached per slot.
 */
package com.jetbrains.rd.platform.codeWithMe.client.transport.connect

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * attemptCounter and connectionFuture are passed in rather than created here, so any other holder
 * sees their state. retryCount is both pushed onto the transport and passed on to
 * onCreatorFinished.
 */
internal class ConnectAttempt(val lifetimeDefinition: LifetimeDefinition,
                     val endpoint : ConnectionEndpoint,
                     val sessionName : String,
                     val retryCount : Int,
                     val registry: TransportCreatorRegistry,
                     val connectionFuture: CompletableFuture<TransportInfo>,
                     val attemptCounter: AtomicInteger,
                     val description : String) {

  /**
   * Assigned at the start of run. creatorFinished reads it, so calling creatorFinished before run
   * would throw UninitializedPropertyAccessException.
   */
  private lateinit var attemptLifetime : LifetimeDefinition

  suspend fun run() {

    val logger = Log.getLogger()
    if (logger.isDebugEnabled)
      // Each log text is looked up in the string table by decrypt, using a slot id and a salt
      // built from constants. The isDebugEnabled guard skips that lookup when debug output is off.
      logger.debug(sessionName + decrypt(208401300 + (-27523).toChar().code, -208401300 + -(-26155).toChar().code, KEY.toInt()), null)
    // The transport is created under this nested lifetime, which ends when lifetimeDefinition
    // ends. It is set before the try block so that every creatorFinished call below can read it.
    attemptLifetime = lifetimeDefinition.createNested()

    // a null result from the creator is closed with its own message
    var creatorReturnedNull = false
    // The outer finally writes a closing debug line on every exit, including the early returns.
    // The inner catch takes any Throwable, so failures from connect, the check or logging all end
    // the attempt in the same way.
    try {
      try {
        if (logger.isDebugEnabled)
          logger.debug(sessionName + decrypt(208401300 + (-27524).toChar().code, -208401300 + -(-18017).toChar().code, KEY.toInt()) + endpoint.name, null)
        val transport = endpoint.connect(attemptLifetime)
        // String concatenation turns a null transport into the text "null" here, so this line is
        // logged even when no transport was created.
        logger.info(sessionName + decrypt(208401300 + (-27521).toChar().code, 208401300 + (-6088).toChar().code, KEY.toInt()) + transport?.name)

        if (transport == null) {
          if (logger.isDebugEnabled)
            logger.debug(sessionName + decrypt(208401300 + (-27522).toChar().code, 208401300 + (-8615).toChar().code, KEY.toInt()), null)
          creatorFinished()
          // This flag only selects which closing message the finally block logs.
          creatorReturnedNull = true
          return
        }

        transport.updateRetryCount(retryCount)

        logTransportCreated(registry, sessionName, transport)

        // check transport
        val isOk = checkTransport(registry, sessionName, transport)
        val transportName = transport.name

        // A transport that fails checkTransport is never offered to the future.
        if (!isOk) {
          logger.info(sessionName + decrypt(208401300 + (-27520).toChar().code, 208401300 + (-12314).toChar().code, KEY.toInt()) + transportName
                        + decrypt(208401300 + (-27517).toChar().code, -208401300 + -(-10345).toChar().code, KEY.toInt()))
          creatorFinished()
          return
        }

        logger.info(sessionName + decrypt(208401300 + (-27515).toChar().code, 208401300 + (-19956).toChar().code, KEY.toInt()) + transportName
                      + decrypt(208401300 + (-27516).toChar().code, 208401300 + (-23788).toChar().code, KEY.toInt()))
        // complete returns false when the future is already done, whether by an earlier completion
        // or a cancellation. In that case this transport is not handed to anyone.
        val completed = connectionFuture.complete(transport)
        if (logger.isDebugEnabled)
          logger.debug(sessionName + decrypt(208401300 + (-27513).toChar().code, -208401300 + -(-27092).toChar().code, KEY.toInt()) + transportName
                         + decrypt(208401300 + (-27514).toChar().code, 208401300 + (-7278).toChar().code, KEY.toInt()) + completed, null)
        if (!completed) {
          logger.warn(sessionName + decrypt(208401300 + (-27511).toChar().code, 208401300 + (-23325).toChar().code, KEY.toInt()) + transportName
                        + decrypt(208401300 + (-27512).toChar().code, -208401300 + -(-9319).toChar().code, KEY.toInt()))
          // No one else holds this transport, so its resources are released here before the
          // attempt is reported as finished.
          transport.resources().release()
          creatorFinished()
          return
        }

        // On success, creatorFinished is not called. The transport now belongs to whoever reads
        // connectionFuture.
        logger.info(sessionName + decrypt(208401300 + (-27509).toChar().code, 208401300 + (-12780).toChar().code, KEY.toInt()) + transportName)
      } catch (t: Throwable) {
        logger.debug(sessionName + decrypt(208401300 + (-27510).toChar().code, 208401300 + (-8433).toChar().code, KEY.toInt()) + endpoint.name
                       + decrypt(208401300 + (-27539).toChar().code, -208401300 + -(-9292).toChar().code, KEY.toInt()) + t.message, t)
        // The exception is logged only at debug level and is not rethrown. The attempt is reported
        // as finished just like the other failure paths.
        creatorFinished()
      }
    } finally {
      if (logger.isDebugEnabled)
        logger.debug(sessionName + (if (creatorReturnedNull)
          decrypt(208401300 + (-27519).toChar().code, 208401300 + (-17081).toChar().code, KEY.toInt())
        else
          decrypt(208401300 + (-27518).toChar().code, 208401300 + (-25147).toChar().code, KEY.toInt())), null)
    }
  }

  /**
   * Hands all of the attempt's state, including the nested attemptLifetime, to onCreatorFinished
   * in a single call.
   */
  private fun creatorFinished() =
    onCreatorFinished(attemptCounter, registry, connectionFuture, description, retryCount, sessionName, endpoint, attemptLifetime)

  // string table decoding
  private companion object {
    // Callers pass KEY.toInt(), which keeps only the low 32 bits of this Long.
    private const val KEY = 94682762490614L

    // The two arrays line up slot for slot: packed holds masked entries and decoded caches the
    // result of decrypt for each of the 18 slots.
    private val packed: Array<String?>
    private val decoded: Array<String?>

    init {
      // The second unpack call starts writing at the count returned by the first, so both runs
      // fill one array without overlapping.
      val strings = arrayOfNulls<String>(18)
      val count = unpack("", '\u0015'.code, 8, strings, 0)
      unpack("", '\u0019'.code, 3, strings, count)
      packed = strings
      decoded = arrayOfNulls(18)
    }

    // each chunk is preceded by its length, except the first one
    private fun unpack(data: String, firstLength: Int, seed: Int, target: Array<String?>, start: Int): Int {
      // The input is a run of chunks. The first chunk's length is given by firstLength, and each
      // later chunk is preceded by one char holding its length. Example: with firstLength 21,
      // chars 0..20 form the first chunk, char 21 holds the next length L, and the next chunk
      // covers chars 22 through 21+L. It returns the next free index in target.
      var count = start
      var chunkLength = firstLength
      var position = -1
      while (true) {
        position++
        if (data.isEmpty()) return count
        // Each chunk is unmasked with the seed before it is stored, so packed never holds the raw
        // chunk text.
        target[count++] = unmask(data.substring(position, position + chunkLength).toCharArray(), seed)
        position += chunkLength
        if (position >= data.length)
          return count
        chunkLength = data[position].code
      }
    }

    // XORs each char with the seed combined with a mask that repeats every seven positions. The
    // do-while touches index 0 before it tests the size, so chars must not be empty.
    private fun unmask(chars: CharArray, seed: Int): String {
      var index = 0
      do {
        // Example: index 9 uses maskFor(9 % 7), which is maskFor(2).
        chars[index] = (chars[index].code xor (seed xor maskFor(index % 7))).toChar()
        index++
      } while (index < chars.size)
      return String(chars).intern()
    }

    // Callers pass index % 7, so the else branch covers only position 6.
    private fun maskFor(position: Int): Int =
      when (position) {
        0 -> 35
        1 -> 36
        2 -> 7
        3 -> 110
        4 -> 105
        5 -> 116
        else -> 95
      }

    fun decrypt(id: Int, salt: Int, key: Int): String {
      // The low 16 bits of id XOR key XOR 0x3ae7 select the slot. This value must fall within
      // 0..17, or the array access throws.
      val index = (id xor key xor 0x3ae7) and 0xffff
      if (decoded[index] == null) {
        // An empty slot in packed yields an empty string, and nothing is cached for it.
        val chars = (packed[index] ?: return "").toCharArray()
        // The offset is chosen from the first char before any decoding, so it uses the stored
        // value and not the decoded one.
        val offset = offsetFor(chars[0].code and 0xff)
        val mixed = salt xor key
        // Each starting key is one byte of salt XOR key, minus the offset and wrapped into 0..255.
        // Example: low byte 10 with offset 88 gives -78, which becomes 178.
        var even = (mixed and 0xff) - offset
        if (even < 0)
          even += 256
        var odd = ((mixed and 0xffff) ushr 8) - offset
        if (odd < 0)
          odd += 256
        // Even and odd positions use separate running keys. After each step, the decoded char is
        // mixed into that parity's key, so chars must be decoded strictly in order.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor even).toChar()
            // The shift right by 3, combined with the shift left by 5 and masked to 8 bits, is a
            // right rotation by 3. Example: 1 becomes 32.
            even = (((even ushr 3) or (even shl 5)) xor chars[position].code) and 0xff
          } else {
            chars[position] = (chars[position].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Interned and cached, so later calls for the same slot skip decoding. The !! below relies
        // on this assignment.
        decoded[index] = String(chars).intern()
      }
      return decoded[index]!!
    }

    // The caller masks its argument to 0..255, so the else branch is reached only for 255.
    private fun offsetFor(first: Int): Int =
      when (first) {
        0 -> 2
        1 -> 6
        2 -> 88
        3 -> 185
        4 -> 116
        5 -> 255
        6 -> 240
        7 -> 237
        8 -> 97
        9 -> 115
        10 -> 11
        11 -> 3
        12 -> 248
        13 -> 89
        14 -> 241
        15 -> 52
        16 -> 127
        17 -> 184
        18 -> 173
        19 -> 31
        20 -> 220
        21 -> 79
        22 -> 12
        23 -> 146
        24 -> 142
        25 -> 209
        26 -> 39
        27 -> 37
        28 -> 69
        29 -> 161
        30 -> 149
        31 -> 53
        32 -> 26
        33 -> 25
        34 -> 93
        35 -> 46
        36 -> 117
        37 -> 148
        38 -> 95
        39 -> 162
        40 -> 64
        41 -> 129
        42 -> 45
        43 -> 22
        44 -> 141
        45 -> 120
        46 -> 4
        47 -> 63
        48 -> 123
        49 -> 108
        50 -> 212
        51 -> 181
        52 -> 42
        53 -> 87
        54 -> 193
        55 -> 130
        56 -> 94
        57 -> 61
        58 -> 213
        59 -> 103
        60 -> 228
        61 -> 246
        62 -> 168
        63 -> 242
        64 -> 101
        65 -> 201
        66 -> 183
        67 -> 70
        68 -> 227
        69 -> 7
        70 -> 77
        71 -> 230
        72 -> 128
        73 -> 145
        74 -> 225
        75 -> 15
        76 -> 90
        77 -> 229
        78 -> 83
        79 -> 29
        80 -> 80
        81 -> 119
        82 -> 233
        83 -> 54
        84 -> 118
        85 -> 74
        86 -> 102
        87 -> 215
        88 -> 23
        89 -> 10
        90 -> 166
        91 -> 214
        92 -> 137
        93 -> 28
        94 -> 140
        95 -> 151
        96 -> 236
        97 -> 124
        98 -> 223
        99 -> 82
        100 -> 126
        101 -> 147
        102 -> 192
        103 -> 135
        104 -> 111
        105 -> 113
        106 -> 234
        107 -> 81
        108 -> 106
        109 -> 247
        110 -> 154
        111 -> 211
        112 -> 208
        113 -> 174
        114 -> 49
        115 -> 202
        116 -> 221
        117 -> 219
        118 -> 239
        119 -> 107
        120 -> 44
        121 -> 73
        122 -> 47
        123 -> 254
        124 -> 150
        125 -> 176
        126 -> 35
        127 -> 133
        128 -> 251
        129 -> 85
        130 -> 206
        131 -> 205
        132 -> 164
        133 -> 180
        134 -> 196
        135 -> 207
        136 -> 13
        137 -> 48
        138 -> 187
        139 -> 226
        140 -> 155
        141 -> 9
        142 -> 109
        143 -> 171
        144 -> 16
        145 -> 75
        146 -> 41
        147 -> 104
        148 -> 172
        149 -> 30
        150 -> 96
        151 -> 231
        152 -> 169
        153 -> 1
        154 -> 203
        155 -> 34
        156 -> 218
        157 -> 40
        158 -> 138
        159 -> 0
        160 -> 92
        161 -> 68
        162 -> 99
        163 -> 56
        164 -> 136
        165 -> 139
        166 -> 232
        167 -> 197
        168 -> 62
        169 -> 250
        170 -> 198
        171 -> 179
        172 -> 195
        173 -> 175
        174 -> 110
        175 -> 210
        176 -> 243
        177 -> 252
        178 -> 114
        179 -> 105
        180 -> 14
        181 -> 36
        182 -> 17
        183 -> 167
        184 -> 249
        185 -> 222
        186 -> 157
        187 -> 58
        188 -> 191
        189 -> 158
        190 -> 86
        191 -> 182
        192 -> 65
        193 -> 112
        194 -> 188
        195 -> 122
        196 -> 144
        197 -> 91
        198 -> 235
        199 -> 204
        200 -> 33
        201 -> 217
        202 -> 245
        203 -> 224
        204 -> 20
        205 -> 21
        206 -> 84
        207 -> 76
        208 -> 177
        209 -> 189
        210 -> 253
        211 -> 66
        212 -> 134
        213 -> 67
        214 -> 57
        215 -> 60
        216 -> 18
        217 -> 199
        218 -> 51
        219 -> 186
        220 -> 5
        221 -> 160
        222 -> 216
        223 -> 131
        224 -> 238
        225 -> 121
        226 -> 98
        227 -> 38
        228 -> 50
        229 -> 170
        230 -> 71
        231 -> 43
        232 -> 244
        233 -> 8
        234 -> 159
        235 -> 200
        236 -> 194
        237 -> 72
        238 -> 125
        239 -> 143
        240 -> 59
        241 -> 24
        242 -> 132
        243 -> 153
        244 -> 178
        245 -> 152
        246 -> 27
        247 -> 165
        248 -> 55
        249 -> 156
        250 -> 100
        251 -> 163
        252 -> 19
        253 -> 78
        254 -> 190
        else -> 32
      }
  }
}
