/*
 * Runs a race among the registered transport creators. start launches one ConnectAttempt coroutine
 * per creator; all of them share one CompletableFuture, one finished counter and one nested
 * lifetime. It then waits up to the configured timeout for the first TransportInfo. Attempts
 * report back through checkTransport, logTransportCreated and onCreatorFinished, which they reach
 * via the top-level helpers at the end; onCreatorFinished fails the future once as many attempts
 * have finished as there are creators. Log and error texts come from a companion table of encoded
 * strings, built once in the static initializer and decoded on demand by decode with a per-call
 * salt and a cache.
 */
package com.jetbrains.rd.platform.codeWithMe.client.transport.connect

import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.FrameFactory
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionCodes
import com.jetbrains.rd.platform.codeWithMe.client.transport.errors.ConnectionException
import com.jetbrains.rd.platform.codeWithMe.common.coroutines.AppCoroutines
import com.jetbrains.rd.platform.codeWithMe.common.settings.connection.Settings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration

internal class TransportCreatorRegistry(private val lifetime: Lifetime) : TransportRegistry {
  companion object {
    /**
     * Lives in the companion, so every registry instance shares it. start takes the next value to
     * number its runs, and getCreatedCount reads it without incrementing.
     */
    private val createdCount = AtomicInteger(0)
    /**
     * Filled once by init; holds the encoded form of each string, indexed by the slot that decode
     * computes.
     */
    private val encodedStrings: Array<String?>
    /**
     * Cache with the same 27 slots as encodedStrings; a slot is filled the first time decode
     * produces a result for it.
     */
    private val decodedStrings = arrayOfNulls<String>(27)

    init {
      // Builds the encoded string table from two blobs of length-prefixed chunks
      val strings = arrayOfNulls<String>(27)
      var count = 0
      // Each pair is a blob and its key; the key is combined with a position mask for every
      // character of that blob.
      for ((blob, key) in listOf("" to 26, "" to 103)) {
        // The first chunk of each blob has a fixed length of 21; later lengths are read from the
        // blob itself.
        var chunkLength = 21
        var pos = -1
        while (true) {
          // pos starts at -1, so this increment puts the first chunk at index 0; on later passes
          // it steps past the length character.
          pos++
          if (blob.isEmpty()) break
          val chars = blob.substring(pos, pos + chunkLength).toCharArray()
          for (i in chars.indices) {
            // The mask repeats every seven characters, so chunk positions 0 and 7 use the same
            // mask.
            val mask = when (i % 7) {
              0 -> 16
              1 -> 77
              2 -> 105
              3 -> 17
              4 -> 56
              5 -> 37
              else -> 115
            }
            // Each char is XORed with key xor mask; for key 26 at position 1 that is 26 xor 77 =
            // 87.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
          }
          // count runs across both blobs, so the second blob's chunks follow the first blob's in
          // the table; the array holds 27 chunks in total.
          strings[count++] = String(chars).intern()
          pos += chunkLength
          // Stops at the end of the blob; otherwise the char at pos gives the next chunk's length,
          // and the next increment skips it.
          if (pos >= blob.length) break
          chunkLength = blob[pos].code
        }
      }
      encodedStrings = strings
    }

    // Decodes an entry of the encoded string table once and caches the result
    private fun decode(index: Int, seed: Int, salt: Int): String {
      // Keeps only the low 16 bits of index xor salt xor 0x277f; the result must land within the
      // 27 entries of the tables.
      val slot = (index xor salt xor 0x277f) and 0xffff
      // A cached result is returned without decoding again.
      decodedStrings[slot]?.let { return it }
      // A null table entry yields an empty string, which is not cached.
      val chars = (encodedStrings[slot] ?: return "").toCharArray()
      // The low byte of the first encoded char picks a shift from this 256-case table; the else
      // branch covers 255.
      val shift = when (chars[0].code and 0xff) {
        0 -> 189
        1 -> 162
        2 -> 23
        3 -> 194
        4 -> 193
        5 -> 27
        6 -> 66
        7 -> 114
        8 -> 43
        9 -> 68
        10 -> 97
        11 -> 83
        12 -> 232
        13 -> 247
        14 -> 237
        15 -> 250
        16 -> 41
        17 -> 111
        18 -> 26
        19 -> 60
        20 -> 11
        21 -> 96
        22 -> 196
        23 -> 101
        24 -> 136
        25 -> 34
        26 -> 57
        27 -> 134
        28 -> 204
        29 -> 95
        30 -> 99
        31 -> 171
        32 -> 18
        33 -> 10
        34 -> 185
        35 -> 248
        36 -> 141
        37 -> 172
        38 -> 242
        39 -> 206
        40 -> 55
        41 -> 211
        42 -> 145
        43 -> 42
        44 -> 56
        45 -> 93
        46 -> 20
        47 -> 46
        48 -> 192
        49 -> 229
        50 -> 234
        51 -> 84
        52 -> 220
        53 -> 183
        54 -> 80
        55 -> 110
        56 -> 254
        57 -> 118
        58 -> 149
        59 -> 74
        60 -> 133
        61 -> 215
        62 -> 202
        63 -> 177
        64 -> 157
        65 -> 235
        66 -> 253
        67 -> 188
        68 -> 203
        69 -> 9
        70 -> 214
        71 -> 156
        72 -> 58
        73 -> 52
        74 -> 238
        75 -> 6
        76 -> 75
        77 -> 158
        78 -> 47
        79 -> 135
        80 -> 98
        81 -> 217
        82 -> 127
        83 -> 170
        84 -> 39
        85 -> 44
        86 -> 15
        87 -> 16
        88 -> 53
        89 -> 168
        90 -> 150
        91 -> 178
        92 -> 14
        93 -> 159
        94 -> 252
        95 -> 182
        96 -> 179
        97 -> 125
        98 -> 219
        99 -> 195
        100 -> 65
        101 -> 221
        102 -> 151
        103 -> 210
        104 -> 30
        105 -> 119
        106 -> 148
        107 -> 36
        108 -> 153
        109 -> 155
        110 -> 3
        111 -> 38
        112 -> 226
        113 -> 85
        114 -> 73
        115 -> 225
        116 -> 180
        117 -> 175
        118 -> 130
        119 -> 207
        120 -> 64
        121 -> 8
        122 -> 212
        123 -> 181
        124 -> 138
        125 -> 121
        126 -> 123
        127 -> 161
        128 -> 19
        129 -> 165
        130 -> 4
        131 -> 213
        132 -> 240
        133 -> 49
        134 -> 154
        135 -> 241
        136 -> 81
        137 -> 169
        138 -> 187
        139 -> 231
        140 -> 12
        141 -> 62
        142 -> 5
        143 -> 124
        144 -> 198
        145 -> 147
        146 -> 35
        147 -> 59
        148 -> 33
        149 -> 82
        150 -> 132
        151 -> 63
        152 -> 186
        153 -> 106
        154 -> 29
        155 -> 223
        156 -> 128
        157 -> 100
        158 -> 78
        159 -> 71
        160 -> 77
        161 -> 40
        162 -> 91
        163 -> 89
        164 -> 129
        165 -> 48
        166 -> 139
        167 -> 7
        168 -> 22
        169 -> 190
        170 -> 233
        171 -> 245
        172 -> 76
        173 -> 228
        174 -> 113
        175 -> 115
        176 -> 54
        177 -> 199
        178 -> 25
        179 -> 205
        180 -> 191
        181 -> 200
        182 -> 142
        183 -> 176
        184 -> 92
        185 -> 230
        186 -> 107
        187 -> 160
        188 -> 108
        189 -> 69
        190 -> 31
        191 -> 137
        192 -> 126
        193 -> 184
        194 -> 61
        195 -> 152
        196 -> 50
        197 -> 224
        198 -> 45
        199 -> 143
        200 -> 67
        201 -> 222
        202 -> 208
        203 -> 236
        204 -> 246
        205 -> 197
        206 -> 140
        207 -> 86
        208 -> 167
        209 -> 24
        210 -> 21
        211 -> 120
        212 -> 109
        213 -> 105
        214 -> 87
        215 -> 94
        216 -> 201
        217 -> 116
        218 -> 79
        219 -> 104
        220 -> 112
        221 -> 2
        222 -> 32
        223 -> 166
        224 -> 249
        225 -> 216
        226 -> 1
        227 -> 173
        228 -> 144
        229 -> 17
        230 -> 164
        231 -> 209
        232 -> 251
        233 -> 90
        234 -> 244
        235 -> 255
        236 -> 0
        237 -> 70
        238 -> 146
        239 -> 227
        240 -> 239
        241 -> 37
        242 -> 102
        243 -> 117
        244 -> 163
        245 -> 174
        246 -> 28
        247 -> 51
        248 -> 243
        249 -> 218
        250 -> 122
        251 -> 103
        252 -> 13
        253 -> 131
        254 -> 72
        else -> 88
      }
      // The low byte of seed xor salt starts the key for even positions and the second byte starts
      // the key for odd positions, each reduced by shift modulo 256: a byte of 10 with shift 57
      // gives 10 - 57 + 256 = 209.
      val mixed = seed xor salt
      var even = (mixed and 0xff) - shift
      if (even < 0) {
        even += 256
      }
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) {
        odd += 256
      }
      // Each key is a running value: after a char is XORed, the key is rotated right by three bits
      // within a byte and XORed with the decoded char. So each char depends on all earlier chars
      // of the same parity; for example, key 10 rotates to 65.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor even).toChar()
          even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and stored in the slot, so later calls that land on the same slot return it
      // directly.
      val result = String(chars).intern()
      decodedStrings[slot] = result
      return result
    }
  }

  /**
   * Concurrent list from ContainerUtil; start and getCreators copy it before iterating, so later
   * additions don't affect a copy already taken.
   */
  private val creators = ContainerUtil.createConcurrentList<TransportCreator>()

  fun getCreatedCount(): Int = createdCount.get()

  /**
   * Returns a copy, so callers cannot change the registry through it.
   */
  override fun getCreators(): List<TransportCreator> = creators.toList()

  override fun addCreator(creator: TransportCreator) {
    creators.add(creator)
  }

  /**
   * Appends each given creator through addCreator, and creators already registered stay in place.
   * The parameter name hides the field, so the loop walks the argument.
   */
  override fun setCreators(creators: List<TransportCreator>) {
    creators.forEach { addCreator(it) }
  }

  /**
   * Filters the live list by transport type; an empty list means no creator of that type is
   * registered.
   */
  override fun getCreatorsFor(transportType: ConnectionCodes): List<TransportCreator> {
    return creators.filter { it.transportType == transportType }
  }

  /**
   * Throws ConnectionException before launching anything when no creator is registered. Returns
   * the first TransportInfo put into the shared future; although the return type is nullable, a
   * timeout throws rather than returning null.
   */
  override suspend fun start(lifetime: Lifetime): TransportInfo? {
    val salt = 134316315373637L.toInt()
    // The creator count is logged before the empty check, so an empty run is logged too.
    ClientLog.logger.info(decode(-196867140 - 13437, 196867140 + 28692, salt) + creators.size)
    if (creators.isEmpty()) {
      throw ConnectionException(decode(-196867140 - 13440, 196867140 + 11992, salt))
    }

    val future = CompletableFuture<TransportInfo>()
    // Nested under the registry's own lifetime, not under the lifetime passed in;
    // onCreatorFinished terminates it.
    val creatorsLifetimes = this.lifetime.createNested()
    // getAndIncrement gives each start call its own number: the first call gets 0, the next gets
    // 1.
    val currentCount = createdCount.getAndIncrement()
    val id = decode(-196867140 - 13439, -196867140 - 3791, salt) + currentCount

    // Only logs when the caller's lifetime ends; it does not terminate creatorsLifetimes.
    lifetime.onTermination {
      logCreatorCancelled(id)
    }

    // Shared by all attempts of this run; onCreatorFinished increments it and compares it with
    // creators.size.
    val finished = AtomicInteger(0)

    // Iterates a snapshot, so a creator added during the loop gets no attempt in this run. Each
    // attempt runs in its own coroutine on the application scope, so this loop does not wait for
    // them.
    creators.toList().forEach { creator ->
      val transportType = creator.transportType.displayName
      // Combines the transport type's display name with the run number, so log lines from
      // different attempts of one run can be told apart.
      val tid = decode(-196867140 - 13450, 196867140 + 9852, salt) + transportType +
                decode(-196867140 - 13449, -196867140 - 25733, salt) + currentCount
      logCreatorStarted(tid, creator)
      AppCoroutines.getInstance().scope.launch(AppCoroutines.context()) {
        ConnectAttempt(creatorsLifetimes, creator, id, currentCount, this@TransportCreatorRegistry, future, finished, tid).run()
      }
    }

    // The overall wait for the whole race comes from the current connection settings.
    val timeout = Settings.current().timeout
    logWaitingForResult(id, timeout)

    // If no attempt completes the future within the timeout, error throws IllegalStateException
    // with the timeout in its text. If the future completes exceptionally, await rethrows that
    // exception.
    val result = withTimeoutOrNull(timeout) { future.await() }
                 ?: error(decode(-196867140 - 13445, 196867140 + 19726, salt) + timeout)

    logConnected(id, result)

    return result
  }

  /**
   * Called once per finished attempt, and each call terminates creatorsLifetimes, the lifetime
   * shared by every attempt of the run. When the count reaches the current number of creators, for
   * example on the third call with three creators, the future fails with a ConnectionException. If
   * an attempt already completed the future, completeExceptionally leaves that result unchanged.
   */
  internal fun onCreatorFinished(finished: AtomicInteger, future: CompletableFuture<TransportInfo>, tid: String, currentCount: Int, id: String, creator: ConnectionEndpoint, creatorsLifetimes: LifetimeDefinition) {
    val salt = 15547052992958L.toInt()
    logCreatorFinished(tid, creator)

    val finishedCount = finished.incrementAndGet()

    creatorsLifetimes.terminate(true)
    if (finishedCount == creators.size) {
      future.completeExceptionally(ConnectionException(id + decode(-728618130 - 7317, -728618130 - 4718, salt) + creators.size +
                                                       decode(-728618130 - 7318, -728618130 - -19453, salt) + currentCount +
                                                       decode(-728618130 - 7315, -728618130 - -3896, salt)))
    }
  }

  /**
   * The message is built only when debug logging is enabled, so decode does not run otherwise; the
   * same holds for the other debug helpers.
   */
  private fun logCreatorCancelled(id: String) {
    if (ClientLog.logger.isDebugEnabled) ClientLog.logger.debug(id + decode(355723980 - 60869, -355592910 - 57607, 138650489903726L.toInt()))
  }

  private fun logCreatorStarted(tid: String, creator: TransportCreator) {
    if (ClientLog.logger.isDebugEnabled) ClientLog.logger.debug(tid + decode(-196867140 - 13452, 196867140 + 3635, 134316315373637L.toInt()) + creator.name)
  }

  private fun logCreatorFinished(tid: String, creator: ConnectionEndpoint) {
    if (ClientLog.logger.isDebugEnabled) ClientLog.logger.debug(tid + decode(-728618130 - 7320, -728618130 - 3990, 15547052992958L.toInt()) + creator.name)
  }

  /**
   * Logged at info level unconditionally, with the run id and the timeout.
   */
  private fun logWaitingForResult(id: String, timeout: Duration) =
    ClientLog.logger.info(id + decode(-196867140 - 13451, 196867140 + 25524, 134316315373637L.toInt()) + timeout +
                          decode(-196867140 - 13446, -196867140 - 15307, 134316315373637L.toInt()))

  private fun logConnected(id: String, result: TransportInfo) =
    ClientLog.logger.info(id + decode(-196867140 - 13448, 196867140 + 12892, 134316315373637L.toInt()) + result.name)

  /**
   * Returns true only when connect finishes within the transport-check timeout, yields a
   * TransportCreatorTimeout, and that object reports isAlive. A timeout or any other result
   * returns false.
   */
  internal suspend fun checkTransport(creatorId: String, transportInfo: TransportInfo): Boolean {
    val salt = 48397513482780L.toInt()
    val timeout = Settings.transportCheck().timeout
    ClientLog.logger.info(creatorId + decode(1822004070 - 19956, 1822004070 - 35330, salt) + transportInfo.name +
                          decode(1822004070 - 19957, 1822004070 - 5510, salt) + timeout)
    // withTimeoutOrNull cancels connect after the timeout and yields null, which counts as a
    // failed check.
    val connection = withTimeoutOrNull(timeout) {
      transportInfo.connect()
    }

    if (connection == null) {
      if (ClientLog.logger.isDebugEnabled) ClientLog.logger.debug(creatorId + decode(1822004070 - 19958, 1822004070 - 37363, salt) + timeout)
      return false
    }

    // A result of any other type is logged as a warning together with its value.
    if (connection !is TransportCreatorTimeout) {
      ClientLog.logger.warn(creatorId + decode(1822004070 - 19951, -1822004070 - -17163, salt) + connection)
      return false
    }

    return connection.isAlive
  }

  /**
   * Besides logging, builds a frame from the transport's session and sends it over the transport's
   * connection, so calling it does more than log.
   */
  internal fun logTransportCreated(creatorId: String, transportInfo: TransportInfo) {
    ClientLog.logger.info(creatorId + decode(-31325730 - 38328, 31325730 + 34028, 131666486053705L.toInt()) + transportInfo.name)

    val frame = FrameFactory.create(transportInfo.session)
    transportInfo.connection.send(frame)
  }
}

// The calls of a ConnectAttempt, handed on to its registry.
internal suspend fun checkTransport(registry: TransportCreatorRegistry, id: String, transport: TransportInfo) =
  registry.checkTransport(id, transport)

/**
 * Forwards to the member logTransportCreated, which also sends a frame.
 */
internal fun logTransportCreated(registry: TransportCreatorRegistry, id: String, transport: TransportInfo) =
  registry.logTransportCreated(id, transport)

/**
 * Forwards with the parameters reordered: the registry comes second here but is the receiver of
 * the member call.
 */
internal fun onCreatorFinished(finished: AtomicInteger, registry: TransportCreatorRegistry,
                               future: CompletableFuture<TransportInfo>, tid: String, currentCount: Int,
                               id: String, endpoint: ConnectionEndpoint, lifetime: LifetimeDefinition) =
  registry.onCreatorFinished(finished, future, tid, currentCount, id, endpoint, lifetime)
