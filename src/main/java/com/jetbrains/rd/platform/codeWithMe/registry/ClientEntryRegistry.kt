/*
 * Keeps a concurrent map from ClientId to WireEntry and controls how long each entry stays in it.
 * Entries are added under their own session lifetime, looked up by id, and removed either by
 * explicit calls or by two optional background loops. A disconnect is recorded by writing a
 * millisecond timestamp on the entry, and closeEntry clears it again. When traceEnabled, an
 * evaluator loop disposes entries whose timestamp is older than the timeout; when monitoring, a
 * reaper loop disposes timestamped entries whose reported memory use is above a limit. Log texts
 * and the date pattern come from a string table that the companion unpacks once and decodes
 * lazily.
 */
package com.jetbrains.rd.platform.codeWithMe.registry

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.text.Formats
import com.jetbrains.codeWithMe.model.ModelReflection
import com.jetbrains.rd.platform.codeWithMe.client.transport.connect.TransportInfo
import com.jetbrains.rd.platform.codeWithMe.common.settings.options.ClientSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch

import java.lang.reflect.InvocationTargetException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.coroutineContext
import kotlin.time.toJavaDuration

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.time.delay

import org.jetbrains.annotations.TestOnly

/**
 * One logger shared by every registry instance; all lookups, additions, removals and loop passes
 * report through it.
 */
private val Log: Logger = logger<ClientEntryRegistry>()

/**
 * monitoring starts the memory reaper and traceEnabled starts the expiry evaluator, both from the
 * init block. When timeout, interval or memoryLimit is null, each read falls back as coded below:
 * interval and memoryLimit to ClientSettings, and timeout to "never expires". With traceEnabled
 * set, timeout must be non-null or construction fails.
 */
internal class ClientEntryRegistry(
  val lifetime: Lifetime,
  private val monitoring: Boolean = true,
  private val traceEnabled: Boolean = false,
  private val timeout: Duration? = null,
  private val interval: Duration? = null,
  private val memoryLimit: Long? = null,
) {
  // Read live from the map on each access, so the value can change between two reads while the
  // background loops dispose entries.
  val size: Int get() = entries.size

  // Every call writes an info log line with the id and the answer, so a busy caller produces one
  // line per check.
  fun isRegistered(clientId: ClientId): Boolean = entries.containsKey(clientId).also {
    Log.info(decode(-1665375420 + -(-14943).toChar().code, 1665375420 + (-25679).toChar().code, 92648404963682L.toInt()) +
      clientId.value +
      decode(-1665375420 + -(-14940).toChar().code, -1665375420 + -(-13934).toChar().code, 92648404963682L.toInt()) + it)
  }

  // Throws IllegalStateException when no entry is registered for the id; use findEntry where a
  // missing client is an expected case.
  fun getEntry(clientId: ClientId): WireEntry = checkNotNull(findEntry(clientId)) {
    decode(1642044960 - (-7947).toChar().code, -1642044960 - -(-5307).toChar().code, 133683510079983L.toInt()) + clientId.value +
      decode(1642044960 - (-7946).toChar().code, -1641913890 + -(-2473).toChar().code, 133683510079983L.toInt())
  }

  // Plain map read that also logs the id and the result, so every method built on it (getEntry,
  // getStatus, getOrCreateEntry, closeClient) logs the lookup as well.
  fun findEntry(clientId: ClientId): WireEntry? = entries[clientId].also {
    Log.info(decode(1570480740 - 8743, 1570480740 + 15700, 129169570942203L.toInt()) + clientId.value +
      decode(1570480740 - 8744, 1570480740 + 21671, 129169570942203L.toInt()) + it)
  }

  // The predicate sees each key and value pair, and the result is a new list, so later map changes
  // do not show up in it.
  fun filterEntries(filter: (ClientId, WireEntry) -> Boolean): List<WireEntry> =
    entries.filter { filter(it.key, it.value) }.values.toList()

  // Returns null in two separate cases, each with its own log line: no entry for the id, or an
  // entry whose info carries no status.
  fun getStatus(clientId: ClientId): TransportInfo? {
    val key = 3735382315678L
    Log.info(decode(1239266850 - (-26661).toChar().code, 1239266850 - 31252, key.toInt()) + clientId.value)
    val entry = findEntry(clientId)
    if (entry == null) {
      Log.info(decode(1239266850 - (-26658).toChar().code, 1239266850 - 32698, key.toInt()) + clientId.value +
        decode(1239266850 - (-26659).toChar().code, 1239266850 - 15233, key.toInt()))
      return null
    }
    // Status is read through entry.info().info; info() is called again when logging the name, so
    // the logged name comes from a second read.
    val status = entry.info().info.status
    if (status == null) {
      Log.info(decode(1239266850 - (-26656).toChar().code, -1239266850 - -(-26900).toChar().code, key.toInt()) + entry.info().info.name)
      return null
    }
    Log.info(decode(1239266850 - (-26657).toChar().code, 1239266850 - 21079, key.toInt()) + clientId.value)
    return status
  }

  // The lookup and the insert are separate steps. If another thread registers the same id in
  // between, addEntry throws IllegalStateException for the duplicate instead of returning the
  // existing entry.
  fun getOrCreateEntry(clientId: ClientId, creator: () -> WireEntry): WireEntry {
    return findEntry(clientId) ?: creator().also { addEntry(clientId, it) }
  }

  // Snapshot copy of the current values; entries added or removed afterwards do not affect the
  // returned list.
  fun getAllEntries(): List<WireEntry> = entries.values.toList()

  // The insert is tied to the entry's session lifetime rather than to the registry lifetime, so
  // the registry never keeps an entry longer than its session.
  fun addEntry(clientId: ClientId, wireEntry: WireEntry) {
    val key = 95501641991460L
    val entryName = wireEntry.info().info.displayName
    Log.info(decode(1250801010 - 11133, -1250801010 - 12799, key.toInt()) + entryName +
      decode(1250801010 - 11132, -1250801010 - 12371, key.toInt()) + clientId.value +
      decode(1250801010 - 11131, -1250801010 - -9156, key.toInt()))
    // The first lambda inserts the mapping. The second runs when the session lifetime terminates
    // and removes the same client id, which undoes the registration without any explicit call.
    wireEntry.info().session.lifetime.bracketIfAlive({
      val openKey = 48188143286968L
      // putIfAbsent makes the duplicate check and the insert one atomic step. A second addEntry
      // for an id that is already present leaves the first entry in place and fails with the
      // exception below, naming both ids.
      val existing = entries.putIfAbsent(clientId, wireEntry)
      if (existing != null) {
        throw IllegalStateException(
          decode(1389735210 + (-14061).toChar().code, -1389735210 + -(-25091).toChar().code, openKey.toInt()) + clientId.value +
            decode(1389735210 + (-14060).toChar().code, -1389735210 + -(-32570).toChar().code, openKey.toInt()) +
            existing.info().info.displayName +
            decode(1389735210 + (-14059).toChar().code, -1389735210 + -(-18544).toChar().code, openKey.toInt()))
      }
    },{
      // Removes by the id passed to addEntry. If disposeEntry has already removed the key, this
      // remove just finds nothing.
      val closeKey = 72559867111224L
      entries.remove(clientId)
      Log.info(decode(-689559270 + -(-17122).toChar().code, 689559270 + (-15092).toChar().code, closeKey.toInt()) + clientId.value +
        decode(-689559270 + -(-17030).toChar().code, 689559270 + (-17901).toChar().code, closeKey.toInt()))
    })
    // Logged after bracketIfAlive returns, so this line appears once the insert step has run.
    Log.info(decode(1250801010 - 11138, 1250801010 + 12674, key.toInt()) + entryName +
      decode(1250801010 - 11137, -1250801010 - -1227, key.toInt()) + clientId.value +
      decode(1250801010 - 11136, -1250801010 - 8954, key.toInt()))
  }

  // Unlike closeClient, this goes through getEntry and therefore throws when the id is unknown.
  fun disconnect(clientId: ClientId) {
    Log.info(decode(-445113720 - -(-18150).toChar().code, -445113720 - -(-8138).toChar().code, 36877034266485L.toInt()) + clientId.value)
    disposeEntry(getEntry(clientId))
  }

  // Shared removal path for disconnect, closeClient and both background loops.
  private fun disposeEntry(wireEntry: WireEntry) {
    val key = 8544629455007L
    val entryInfo = wireEntry.info()
    val id = entryInfo.info.id
    // The key comes from the entry's own info id, not from the id the caller used. If the two ever
    // differ, the map entry under the caller's id stays.
    val removed = entries.remove(id)
    Log.info(decode(-1939442790 + -(-16605).toChar().code, -1939442790 + -(-25262).toChar().code, key.toInt()) + entryInfo.info.displayName +
      decode(-1939442790 + -(-16604).toChar().code, 1939442790 + (-25550).toChar().code, key.toInt()) + wireEntry.info().info.id.value)
    lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      removed
    }
  }

  // Quiet variant of disconnect: an unknown id is logged as not found and the call returns without
  // error.
  fun closeClient(clientId: ClientId) {
    val key = 84451864820753L
    Log.info(decode(77069160 + (-2670).toChar().code, -77069160 + -(-15587).toChar().code, key.toInt()) + clientId.value)
    val entry = findEntry(clientId)
    Log.info(decode(77069160 + (-2707).toChar().code, -77200230 - -(-959).toChar().code, key.toInt()) + clientId.value +
      decode(77069160 + (-2667).toChar().code, -77069160 + -(-23790).toChar().code, key.toInt()) + (entry != null))
    if (entry == null) return
    disposeEntry(entry)
  }

  // Only records the disconnect time; the entry stays registered until closeClient, disconnect,
  // the evaluator or the reaper removes it.
  fun markDisconnected(clientId: ClientId) {
    val key = 41598790443493L
    Log.info(decode(-2032240350 - -(-3098).toChar().code, -2032109280 + -(-432).toChar().code, key.toInt()) + clientId.value +
      decode(-2032240350 - -(-3095).toChar().code, 2032240350 - (-27311).toChar().code, key.toInt()))
    val entry = findEntry(clientId)
    if (entry == null) {
      Log.info(decode(-2032240350 - -(-3073).toChar().code, 2032240350 - (-5713).toChar().code, key.toInt()) + clientId.value +
        decode(-2032240350 - -(-3096).toChar().code, -2032240350 - -(-14063).toChar().code, key.toInt()))
      return
    }
    recordDisconnectTime(entry)
  }

  // The timestamp written here starts the expiry clock checked by isEntryExpired and also makes
  // the entry eligible for reapEntry.
  fun recordDisconnectTime(wireEntry: WireEntry) {
    val key = 125613906800619L
    // current time in epoch milliseconds, obtained through a reflective call
    val arguments = ModelReflection.noArguments()
    val method = ModelReflection.method(3324496052405673505L, key)
    val nowMillis = try {
      method.invoke(null, *arguments) as Long
    } catch (e: InvocationTargetException) {
      // Unwraps the reflective wrapper so callers see the exception that the invoked method threw,
      // not InvocationTargetException.
      throw e.targetException
    }
    Log.info(decode(1001768010 - (-7872).toChar().code, 1001768010 - (-7831).toChar().code, key.toInt()) + wireEntry.info().info.displayName +
      decode(1001768010 - (-7871).toChar().code, 1001768010 - (-14167).toChar().code, key.toInt()) +
      dateFormatter.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(nowMillis)) +
      decode(1001768010 - (-7870).toChar().code, 1001768010 - (-4686).toChar().code, key.toInt()) + nowMillis)
    // Replaces any earlier timestamp, so a second disconnect restarts the timeout from the new
    // moment.
    wireEntry.writeTimestamp(nowMillis)
  }

  // Unknown ids are ignored. For a known id the stored timestamp is cleared, which stops both
  // expiry and memory reaping for that entry.
  fun reconnect(id: ClientId) {
    val entry = findEntry(id) ?: return
    closeEntry(entry)
  }

  fun closeEntry(wireEntry: WireEntry) {
    val key = 77457082940689L
    Log.info(decode(-1642700310 - 12275, -1642700310 - 24716, key.toInt()) + wireEntry.info().info.displayName +
      decode(-1642700310 - 12296, 1642700310 + 11005, key.toInt()))
    // A null timestamp makes isEntryExpired return false and makes reapEntry skip the entry.
    wireEntry.writeTimestamp(null)
  }

  // Holds the shared formatter and the two string arrays used by decode; all three are filled once
  // in the init block below, before any instance exists.
  companion object {
    private val dateFormatter: DateTimeFormatter
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Unpacks the two encoded string blocks into the table read by decode().
    init {
      // The local key only feeds the decode call for the date pattern at the end of this block.
      val key = 55944475389202L
      val strings = arrayOfNulls<String>(82)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 8
      var offset = -1
      var mask = 113
      var lastBlock = false
      // Walks a block of length-prefixed chunks. The character right after each chunk gives the
      // length of the next one, and offset then steps past that length character, which is why
      // offset starts at -1 and is incremented at the top of the loop.
      while (true) {
        offset++
        if (data.isEmpty()) break
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        for (j in chars.indices) {
          val xorMask = when (j % 7) {
            0 -> 3
            1 -> 40
            2 -> 24
            3 -> 70
            4 -> 42
            5 -> 41
            else -> 107
          }
          // Each character is xored with the block mask combined with a value that repeats every
          // seven positions, so the same character decodes differently at different positions.
          chars[j] = (chars[j].code xor (mask xor xorMask)).toChar()
        }
        // Results are interned and stored in order; at most 82 chunks fit in the table.
        strings[count++] = String(chars).intern()
        offset += chunkLength
        // While characters remain, read the next chunk length and continue in the same block.
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        // When the first block runs out, the loop switches to the second block, with its own
        // starting chunk length and mask. It stops after the second block ends.
        if (lastBlock) break
        data = ""
        dataLength = data.length
        chunkLength = 26
        offset = -1
        mask = 125
        lastBlock = true
      }
      // decodedStrings starts as all nulls and is filled slot by slot by decode on first use.
      encodedStrings = strings
      decodedStrings = arrayOfNulls(82)
      // The formatter is built here because decode depends on the arrays assigned just above;
      // moving this call earlier would read tables that are not yet set.
      dateFormatter = DateTimeFormatter.ofPattern(
        decode(1768658580 - (-19191).toChar().code, 1768658580 - (-5605).toChar().code, key.toInt()))
    }

    // Decodes an entry of the string table on first use and caches the result.
    private fun decode(index: Int, seed: Int, key: Int): String {
      // The slot comes from index xor key xor a fixed mask, cut to 16 bits. The first character's
      // low byte picks a shift from a fixed table. The low and high bytes of seed xor key, minus
      // that shift and wrapped into 0 to 255, become the starting keys for even and odd positions.
      // After each character, its key is rotated right by three bits within a byte and then xored
      // with the decoded character. For example, a mixed low byte of 10 with a shift of 30 gives
      // -20, which wraps to 236. A key of 8 rotates to 1, and a key of 1 rotates to 32. The
      // decoded string is interned and cached in the slot.
      val slot = (index xor key xor 0xffffccc8.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = (encodedStrings[slot] ?: return "").toCharArray()
        val shift = when (chars[0].code and 0xff) {
          0 -> 2; 1 -> 249; 2 -> 103; 3 -> 170; 4 -> 181; 5 -> 232; 6 -> 216; 7 -> 23; 8 -> 120; 9 -> 29
          10 -> 117; 11 -> 105; 12 -> 96; 13 -> 174; 14 -> 38; 15 -> 10; 16 -> 166; 17 -> 193; 18 -> 197; 19 -> 91
          20 -> 121; 21 -> 206; 22 -> 242; 23 -> 198; 24 -> 123; 25 -> 82; 26 -> 25; 27 -> 26; 28 -> 178; 29 -> 60
          30 -> 233; 31 -> 152; 32 -> 62; 33 -> 165; 34 -> 141; 35 -> 8; 36 -> 248; 37 -> 34; 38 -> 225; 39 -> 124
          40 -> 133; 41 -> 160; 42 -> 173; 43 -> 251; 44 -> 182; 45 -> 151; 46 -> 116; 47 -> 162; 48 -> 45; 49 -> 187
          50 -> 4; 51 -> 135; 52 -> 188; 53 -> 240; 54 -> 205; 55 -> 168; 56 -> 237; 57 -> 211; 58 -> 93; 59 -> 140
          60 -> 190; 61 -> 199; 62 -> 159; 63 -> 201; 64 -> 223; 65 -> 184; 66 -> 149; 67 -> 137; 68 -> 101; 69 -> 229
          70 -> 12; 71 -> 253; 72 -> 107; 73 -> 218; 74 -> 56; 75 -> 11; 76 -> 75; 77 -> 238; 78 -> 94; 79 -> 63
          80 -> 83; 81 -> 126; 82 -> 128; 83 -> 99; 84 -> 144; 85 -> 158; 86 -> 49; 87 -> 113; 88 -> 222; 89 -> 175
          90 -> 3; 91 -> 39; 92 -> 43; 93 -> 192; 94 -> 13; 95 -> 7; 96 -> 153; 97 -> 127; 98 -> 194; 99 -> 102
          100 -> 114; 101 -> 213; 102 -> 129; 103 -> 134; 104 -> 111; 105 -> 130; 106 -> 18; 107 -> 40; 108 -> 185; 109 -> 234
          110 -> 54; 111 -> 61; 112 -> 20; 113 -> 112; 114 -> 1; 115 -> 92; 116 -> 16; 117 -> 110; 118 -> 202; 119 -> 243
          120 -> 148; 121 -> 207; 122 -> 226; 123 -> 176; 124 -> 224; 125 -> 247; 126 -> 215; 127 -> 125; 128 -> 24; 129 -> 163
          130 -> 37; 131 -> 118; 132 -> 195; 133 -> 64; 134 -> 85; 135 -> 100; 136 -> 255; 137 -> 86; 138 -> 177; 139 -> 79
          140 -> 139; 141 -> 244; 142 -> 230; 143 -> 186; 144 -> 155; 145 -> 231; 146 -> 108; 147 -> 50; 148 -> 81; 149 -> 191
          150 -> 142; 151 -> 89; 152 -> 59; 153 -> 227; 154 -> 241; 155 -> 27; 156 -> 66; 157 -> 33; 158 -> 44; 159 -> 42
          160 -> 115; 161 -> 147; 162 -> 104; 163 -> 87; 164 -> 73; 165 -> 74; 166 -> 131; 167 -> 228; 168 -> 58; 169 -> 132
          170 -> 161; 171 -> 154; 172 -> 143; 173 -> 28; 174 -> 71; 175 -> 180; 176 -> 14; 177 -> 109; 178 -> 219; 179 -> 235
          180 -> 77; 181 -> 57; 182 -> 200; 183 -> 46; 184 -> 250; 185 -> 210; 186 -> 51; 187 -> 6; 188 -> 203; 189 -> 70
          190 -> 150; 191 -> 72; 192 -> 52; 193 -> 156; 194 -> 122; 195 -> 22; 196 -> 245; 197 -> 136; 198 -> 19; 199 -> 30
          200 -> 76; 201 -> 209; 202 -> 95; 203 -> 17; 204 -> 189; 205 -> 179; 206 -> 88; 207 -> 246; 208 -> 31; 209 -> 69
          210 -> 169; 211 -> 35; 212 -> 90; 213 -> 146; 214 -> 204; 215 -> 221; 216 -> 48; 217 -> 36; 218 -> 217; 219 -> 68
          220 -> 220; 221 -> 67; 222 -> 78; 223 -> 84; 224 -> 65; 225 -> 157; 226 -> 254; 227 -> 106; 228 -> 9; 229 -> 252
          230 -> 53; 231 -> 32; 232 -> 171; 233 -> 145; 234 -> 172; 235 -> 41; 236 -> 119; 237 -> 164; 238 -> 214; 239 -> 236
          240 -> 80; 241 -> 196; 242 -> 0; 243 -> 208; 244 -> 55; 245 -> 5; 246 -> 167; 247 -> 98; 248 -> 97; 249 -> 212
          250 -> 47; 251 -> 21; 252 -> 239; 253 -> 15; 254 -> 138
          else -> 183
        }
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }

  // Exposes the private expiry check; it goes through getEntry, so it throws for an unregistered
  // id.
  @TestOnly
  fun isExpiredForTest(clientId: ClientId): Boolean = isClientExpired(clientId)

  // Must stay declared above the init block. Instance initializers run in source order, and the
  // loops launched there read this map.
  private val entries: ConcurrentHashMap<ClientId, WireEntry> =
    ConcurrentHashMap<ClientId, WireEntry>()

  init {
    val key = 70802213073674L
    // The message is built only when debug logging is enabled, so the duration formatting costs
    // nothing otherwise.
    Log.debug {
      decode(322825410 - 11519, -322825410 - 1596, key.toInt()) + monitoring +
        decode(322825410 - 11522, 322825410 - 17294, key.toInt()) + traceEnabled +
        decode(322825410 - 11521, -322825410 - -19305, key.toInt()) + timeout?.let { Formats.formatDuration(it) } +
        decode(322825410 - 11516, 322825410 + 1737, key.toInt()) + interval?.let { Formats.formatDuration(it) } +
        decode(322825410 - 11515, -322825410 - -18808, key.toInt()) + memoryLimit
    }
    // Registered on the registry lifetime, not on entry session lifetimes; it only logs, and
    // existing entries are left to their own sessions.
    lifetime.onTermination {
      Log.info(decode(197260350 - (-3912).toChar().code, 197260350 - (-29360).toChar().code, 121366988640002L.toInt()))
    }
    // requiredTimeout runs first, so a registry with tracing but no timeout fails in its
    // constructor rather than later inside the loop.
    if (traceEnabled) {
      requiredTimeout()
      lifetime.launch(Dispatchers.IO) {
        startEvaluator(lifetime, effectiveInterval())
      }
    }
    // The reaper does not need a timeout. It only checks entries that carry a timestamp, against
    // the memory limit.
    if (monitoring) {
      lifetime.launch(Dispatchers.IO) {
        startReaper(lifetime, effectiveInterval())
      }
    }
  }

  // Throws IllegalStateException when no timeout was given. Its callers reach it only after
  // checking for a timeout or in traced mode, which is checked at construction.
  private fun requiredTimeout(): Duration = checkNotNull(timeout) {
    decode(206828460 - 15182, 206828460 - 28209, 76553290282128L.toInt())
  }

  // Recomputed on each read, so a null constructor interval follows later changes to
  // ClientSettings.checkInterval.
  val resolvedInterval: Duration get() = effectiveInterval()

  // The settings value is a Kotlin Duration and is converted so that it fits java.time-based
  // delay.
  private fun effectiveInterval(): Duration = interval ?: ClientSettings.checkInterval().get().toJavaDuration()

  // Read on each call, so a settings change applies from the next reaper pass on. Note that
  // reapEntry calls this more than once per entry.
  private fun effectiveMemoryLimit(): Long = memoryLimit ?: ClientSettings.memoryLimit().get()

  // Combines getEntry with the expiry check, so an unknown id throws instead of returning false.
  private fun isClientExpired(clientId: ClientId): Boolean = isEntryExpired(getEntry(clientId))

  // An entry counts as expired only when a timeout exists, a timestamp is set, and the current
  // time is at or past timestamp plus timeout.
  private fun isEntryExpired(wireEntry: WireEntry): Boolean {
    val key = 82955390292569L
    val entryInfo = wireEntry.info()
    val name = entryInfo.info.displayName
    Log.debug {
      decode(1903005330 + 20525, 1903005330 + 24452, key.toInt()) + name +
        decode(1903005330 + 20507, -1903005330 - 17633, key.toInt())
    }
    if (timeout == null) { // no timeout configured — nothing is ever expired
      Log.debug {
        decode(1903005330 + 20525, 1903005330 + 24452, key.toInt()) + name +
          decode(1903005330 + 20506, 1903005330 + 18114, key.toInt())
      }
      return false
    }
    // No timestamp means the client was never marked disconnected, or closeEntry cleared it, so it
    // cannot expire.
    val stamp = wireEntry.readTimestamp()
    if (stamp == null) {
      Log.info(decode(1903005330 + 20525, 1903005330 + 24452, key.toInt()) + name +
        decode(1903005330 + 20509, -1903005330 - 13203, key.toInt()))
      return false
    }
    // Example: a timestamp of 1,000,000 ms with a five-minute timeout of 300,000 ms gives a
    // deadline of 1,300,000.
    val deadline = stamp + requiredTimeout().toMillis()
    val arguments = ModelReflection.noArguments()
    val method = ModelReflection.method(1409840847583519635L, key)
    // The current time is read the same reflective way as in recordDisconnectTime, so both sides
    // of the comparison use the same clock.
    val nowMillis = try {
      method.invoke(null, *arguments) as Long
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // Strict comparison: at exactly the deadline the entry already counts as expired.
    if (nowMillis < deadline) {
      // Integer division. With the deadline above and a current time of 1,150,000, this gives 150
      // seconds and 2 minutes, with the remainder dropped.
      val secondsLeft = (deadline - nowMillis) / 1000
      val minutesLeft = secondsLeft / 60
      Log.debug {
        decode(1903005330 + 20525, 1903005330 + 24452, key.toInt()) + name +
          decode(1903005330 + 20508, 1903005330 + 21491, key.toInt()) + secondsLeft +
          decode(1903005330 + 20543, -1903005330 - 11734, key.toInt()) + minutesLeft +
          decode(1903005330 + 20542, -1903005330 - 18293, key.toInt())
      }
      return false
    }
    // Logged at info level because the caller disposes the entry next.
    Log.info(decode(1903005330 + 20525, 1903005330 + 24452, key.toInt()) + name +
      decode(1903005330 + 20545, 1903005330 + 15222, key.toInt()) + wireEntry)
    return true
  }

  // Iterates the live ConcurrentHashMap view, so disposals made during the pass do not throw
  // ConcurrentModificationException. Entries added meanwhile may or may not be visited.
  fun evaluateAll() {
    val key = 70846930828082L
    Log.debug { decode(-1445308890 - -(-24164).toChar().code, -1445308890 - -26323, key.toInt()) + entries.size }
    // Public, so tests or callers can run one pass without waiting for the loop delay.
    for (entry in entries.values) evaluateEntry(entry)
  }

  private fun reapAll() { // reap all entries
    val key = 29943575288092L
    Log.debug { decode(936757290 - (-3524).toChar().code, 936626220 + (-9234).toChar().code, key.toInt()) + entries.size }
    // Same weakly consistent iteration as evaluateAll; reapEntry may remove the entry being
    // visited.
    for (entry in entries.values) reapEntry(entry)
  }

  // Disposes the entry only when isEntryExpired returns true; otherwise it only logs at debug
  // level.
  private fun evaluateEntry(wireEntry: WireEntry) {
    val key = 38283506049433L
    val name = wireEntry.info().info.displayName
    Log.debug {
      decode(1832489670 - (-6839).toChar().code, -1832358600 + -(-1613).toChar().code, key.toInt()) + name +
        decode(1832489670 - (-6838).toChar().code, -1832489670 - -(-12088).toChar().code, key.toInt())
    }
    // A registry without a timeout never gets past this check, because isEntryExpired returns
    // false for every entry.
    if (!isEntryExpired(wireEntry)) {
      Log.debug {
        decode(1832489670 - (-6841).toChar().code, 1832489670 - (-2832).toChar().code, key.toInt()) + name +
          decode(1832489670 - (-6840).toChar().code, 1832489670 - (-10886).toChar().code, key.toInt())
      }
      return
    }
    Log.info(decode(1832489670 - (-6841).toChar().code, 1832489670 - (-2832).toChar().code, key.toInt()) + name +
      decode(1832489670 - (-6811).toChar().code, 1832489670 - (-4993).toChar().code, key.toInt()) +
      Formats.formatDuration(requiredTimeout()) +
      decode(1832489670 - (-6810).toChar().code, -1832489670 - -(-10968).toChar().code, key.toInt()))
    // Removal goes through the entry's own id, as in every other dispose path.
    disposeEntry(wireEntry)
  }

  // Memory-based removal that applies only to entries with a disconnect timestamp; connected
  // clients are never reaped for memory.
  private fun reapEntry(wireEntry: WireEntry) {
    val key = 6325731398677L
    val name = wireEntry.info().info.displayName
    Log.debug {
      decode(755487480 - (-1531).toChar().code, 755487480 - (-5474).toChar().code, key.toInt()) + name +
        decode(755487480 - (-1527).toChar().code, -755356410 + -(-18920).toChar().code, key.toInt())
    }
    if (wireEntry.readTimestamp() == null) { // entries without a timestamp are skipped
      Log.debug {
        decode(755487480 - (-1531).toChar().code, 755487480 - (-5474).toChar().code, key.toInt()) + name +
          decode(755487480 - (-1526).toChar().code, 755356410 + (-18484).toChar().code, key.toInt())
      }
      return
    }
    val memoryUsage = wireEntry.info().info.memoryUsage
    // Usage equal to the limit is kept. Example: with a 512 MiB limit of 536,870,912 bytes, usage
    // of 600,000,000 bytes is over the limit and the entry is disposed.
    if (memoryUsage <= effectiveMemoryLimit()) {
      Log.debug {
        decode(755487480 - (-1531).toChar().code, 755487480 - (-5474).toChar().code, key.toInt()) + name +
          decode(755487480 - (-1521).toChar().code, 755356410 + (-46).toChar().code, key.toInt()) + formatBytes(memoryUsage) +
          decode(755487480 - (-1520).toChar().code, -755487480 - -(-9655).toChar().code, key.toInt()) + formatBytes(effectiveMemoryLimit())
      }
      return
    }
    Log.info(decode(755487480 - (-1531).toChar().code, 755487480 - (-5474).toChar().code, key.toInt()) + name +
      decode(755487480 - (-1523).toChar().code, -755356410 + -(-7967).toChar().code, key.toInt()) + formatBytes(memoryUsage) +
      decode(755487480 - (-1522).toChar().code, 755356410 + (-6446).toChar().code, key.toInt()) + formatBytes(effectiveMemoryLimit()))
    // The limit is read again for the log line above, so a concurrent settings change could log a
    // different limit than the one compared.
    disposeEntry(wireEntry)
  }

  // The default delay is worked out when the call starts; the init block passes the same value
  // explicitly.
  suspend fun startEvaluator(lifetime: Lifetime, delay: Duration = effectiveInterval()) {
    runPeriodically(lifetime, delay,
      decode(-68811750 - -(-18331).toChar().code, 68811750 - (-32097).toChar().code, 7280038342900L.toInt())) { evaluateAll() }
  }

  // Reaper counterpart of startEvaluator, using the same loop helper with reapAll as the action.
  suspend fun startReaper(lifetime: Lifetime, delay: Duration = effectiveInterval()) {
    runPeriodically(lifetime, delay,
      decode(1472964660 + 15068, 1472964660 + 3410, 52109365227420L.toInt())) { reapAll() }
  }

  // The action runs first and the delay comes after it, so the first pass happens at once when the
  // loop starts.
  private suspend fun runPeriodically(lifetime: Lifetime, delay: Duration, moniker: String, action: () -> Unit) {
    val key = 115013896787045L
    Log.info(decode(1032438390 - 10638, 1032438390 + 4679, key.toInt()) + moniker +
      decode(1032438390 - 10635, 1032438390 + 14207, key.toInt()) + delay)
    // Checks both the given lifetime and the coroutine, so either ending stops the loop before the
    // next pass.
    while (lifetime.isAlive && coroutineContext.isActive) {
      try {
        action()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        Log.error(decode(1032438390 - 10636, 1032438390 + 7633, key.toInt()) + moniker +
          decode(1032438390 - 10641, -1032438390 - 803, key.toInt()) + e.message, e)
      }
      // This is the java.time.Duration overload of delay, and it suspends, so cancellation during
      // the wait also ends the loop.
      delay(delay)
    }
  }

  // Produces the raw byte count followed by the whole-megabyte value, each with a decoded suffix.
  private fun formatBytes(bytesSize: Long): String {
    val key = 87037362635038L
    val megabytes = toMegabytes(bytesSize)
    return "$bytesSize${decode(149550870 + (-10618).toChar().code, -149550870 + -(-17535).toChar().code, key.toInt())}" +
      "$megabytes${decode(149550870 + (-10617).toChar().code, -149550870 + -(-20180).toChar().code, key.toInt())}"
  }

  // Integer division twice rounds down: 600,000,000 bytes gives 572.
  private fun toMegabytes(bytes: Long): Long = bytes / 1024L / 1024L
}
