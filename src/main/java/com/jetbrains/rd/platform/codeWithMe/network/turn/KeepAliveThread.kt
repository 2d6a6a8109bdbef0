/*
 * Keeps a TURN client's relay allocation and channel bindings refreshed in a coroutine loop for as
 * long as a lifetime stays alive, and logs each step. Every log text comes from decodeString,
 * which takes a masked entry from a table that loadTable and loadChunks build when the file is
 * first loaded. decodeString unmasks that entry with the key lookup and two rolling byte keys,
 * then keeps the result in cache under the same index. Both arrays have 14 slots, so every index
 * decodeString computes must land in 0..13.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress
import java.util.concurrent.CancellationException

// Encrypted string pool, filled from two length-prefixed chunk sequences.
private val table: Array<String?> = loadTable()
/**
 * Holds the decoded strings by table index, where null means not decoded yet; its size matches
 * table so an index is valid in both.
 */
private val cache: Array<String?> = arrayOfNulls<String>(14)
/**
 * The low byte of an entry's first char is used to index this lookup, and the value found is
 * subtracted from both starting keys in decodeString.
 */
private val key: IntArray =
  intArrayOf(
    '\u00d0'.code,
    '\u001b'.code,
    '\u00f7'.code,
    '\u001d'.code,
    '\u007f'.code,
    'J'.code,
    '\u00bd'.code,
    '\u00ab'.code,
    'U'.code,
    '\u0001'.code,
    'W'.code,
    '\u0000'.code,
    '\u0091'.code,
    '\u00d3'.code,
    '\u00d6'.code,
    '\u00c9'.code,
    '\u00fe'.code,
    '#'.code,
    '\u0089'.code,
    '\u0007'.code,
    ':'.code,
    '\u009f'.code,
    '\u00a1'.code,
    '\u00ba'.code,
    '\u00ee'.code,
    '\u00b1'.code,
    '\u00b5'.code,
    '\u00cd'.code,
    '\u0006'.code,
    'f'.code,
    '['.code,
    '\u00cf'.code,
    '\u00c6'.code,
    '\u00af'.code,
    '\u00cb'.code,
    'Z'.code,
    '0'.code,
    ';'.code,
    '\u00c4'.code,
    '\u000e'.code,
    '\u0082'.code,
    '\u0012'.code,
    'o'.code,
    'M'.code,
    '\u00b6'.code,
    'r'.code,
    '\u00e3'.code,
    '\u00a5'.code,
    '\u00b4'.code,
    '\u00e6'.code,
    '\u008d'.code,
    '\u0081'.code,
    '&'.code,
    '\u00e1'.code,
    '\u0013'.code,
    '\u00a3'.code,
    '\u00f0'.code,
    '4'.code,
    '\u0003'.code,
    '('.code,
    '6'.code,
    '\u00ed'.code,
    '\u00fa'.code,
    '\u0014'.code,
    '\u00ae'.code,
    'q'.code,
    'B'.code,
    '_'.code,
    '1'.code,
    '\u00f1'.code,
    '\u00a7'.code,
    '\''.code,
    '^'.code,
    '\u00ca'.code,
    'Q'.code,
    '\u0096'.code,
    '\u0093'.code,
    '7'.code,
    '\u00a2'.code,
    '\u00fb'.code,
    '\u00bc'.code,
    '\u00c8'.code,
    '\u0086'.code,
    'Y'.code,
    '\u00f4'.code,
    '\u00c5'.code,
    'T'.code,
    '\u00dc'.code,
    '\u009b'.code,
    't'.code,
    'H'.code,
    '\u001c'.code,
    '`'.code,
    '\u0087'.code,
    '5'.code,
    '\u00b3'.code,
    ']'.code,
    '\u008e'.code,
    '\u0084'.code,
    '\u00ce'.code,
    '?'.code,
    'j'.code,
    '\u0092'.code,
    '/'.code,
    'D'.code,
    '-'.code,
    '\u0085'.code,
    '\u00f9'.code,
    '\u008a'.code,
    'x'.code,
    '\u00a0'.code,
    'K'.code,
    'S'.code,
    '\u0088'.code,
    'd'.code,
    '\u0004'.code,
    '\u00d9'.code,
    '>'.code,
    '\u0098'.code,
    '\u001f'.code,
    'P'.code,
    '\u00e4'.code,
    '\u008b'.code,
    '\u008f'.code,
    'm'.code,
    '\u00ea'.code,
    '\u00dd'.code,
    '='.code,
    '\u0017'.code,
    '3'.code,
    '\u0018'.code,
    '\u00f2'.code,
    '\u00aa'.code,
    '\u008c'.code,
    '\u00e8'.code,
    '\u00bf'.code,
    ','.code,
    'E'.code,
    '\u00d2'.code,
    'a'.code,
    '\u00c7'.code,
    '\u001e'.code,
    '%'.code,
    '.'.code,
    'i'.code,
    '\u00c2'.code,
    '\u00b7'.code,
    '\u001a'.code,
    '\u0097'.code,
    'z'.code,
    'c'.code,
    '\u00a4'.code,
    '\u0010'.code,
    '\r'.code,
    '~'.code,
    '\u00e5'.code,
    'y'.code,
    '\u00eb'.code,
    '\u0095'.code,
    '\u00c1'.code,
    '\u000f'.code,
    ')'.code,
    'h'.code,
    '\u00df'.code,
    '\u00a8'.code,
    'L'.code,
    '\u00f8'.code,
    '\u0094'.code,
    'p'.code,
    '{'.code,
    '}'.code,
    '\u00b8'.code,
    '\u0090'.code,
    'X'.code,
    'w'.code,
    '$'.code,
    'A'.code,
    '\u00d5'.code,
    '\u00fd'.code,
    '\\'.code,
    '\u0019'.code,
    '\u0099'.code,
    '\u00be'.code,
    '\u00ef'.code,
    '\u00f6'.code,
    '+'.code,
    'N'.code,
    'k'.code,
    '\u00cc'.code,
    '\u0015'.code,
    '\u0080'.code,
    'b'.code,
    ' '.code,
    '\u00d7'.code,
    '\u009d'.code,
    's'.code,
    'g'.code,
    'G'.code,
    'C'.code,
    '\t'.code,
    '\u00ff'.code,
    '\u00ad'.code,
    '*'.code,
    '\u009c'.code,
    '\u000c'.code,
    '\u00b0'.code,
    '\u00ec'.code,
    '\u00d8'.code,
    '\u00d4'.code,
    '9'.code,
    '\u00bb'.code,
    'V'.code,
    '\u00b9'.code,
    '\u009e'.code,
    'e'.code,
    'v'.code,
    '8'.code,
    '\u0011'.code,
    'l'.code,
    'u'.code,
    'n'.code,
    '\u0083'.code,
    '\u00e0'.code,
    '\u00d1'.code,
    '"'.code,
    '\b'.code,
    '\u00ac'.code,
    '\u00c3'.code,
    '\u00da'.code,
    '\u00f3'.code,
    '\u00c0'.code,
    '\u00f5'.code,
    '\u00e7'.code,
    'O'.code,
    '<'.code,
    '\u00de'.code,
    'I'.code,
    '\u00e9'.code,
    '\u00fc'.code,
    'F'.code,
    '\u0002'.code,
    '!'.code,
    '\u00b2'.code,
    '\u000b'.code,
    '|'.code,
    '\u0016'.code,
    '\u00a6'.code,
    '2'.code,
    '\u009a'.code,
    '\u0005'.code,
    '\u00db'.code,
    '\u00e2'.code,
    '\u00a9'.code,
    '@'.code,
    'R'.code,
  )

/**
 * Runs two passes: the second starts writing at the count the first returns, so both sequences
 * fill table contiguously, each with its own first length and xor value.
 */
private fun loadTable(): Array<String?> {
  val result = arrayOfNulls<String>(14)
  val count = loadChunks("", '8'.code, 40, result, 0)
  loadChunks("", '='.code, 71, result, count)
  return result
}

// Each chunk is preceded by a length char (the first length is passed in) and xor-masked per position.
private fun loadChunks(data: String, firstLength: Int, xorKey: Int, out: Array<String?>, start: Int): Int {
  // count is the next free slot in out and is returned so the caller can continue filling from
  // there.
  var count = start
  var pos = 0
  var length = firstLength
  while (true) {
    // With empty data nothing is written and start comes back unchanged.
    if (data.isEmpty()) return count
    val chars = data.substring(pos, pos + length).toCharArray()
    var j = 0
    do {
      // The per-position mask repeats every 7 chars and is combined with xorKey; for j = 8, 8 % 7
      // = 1 gives 22, so that char is xored with xorKey xor 22.
      val shift = when (j % 7) {
        0 -> 102
        1 -> 22
        2 -> 119
        3 -> 17
        4 -> 103
        5 -> 88
        else -> 10
      }
      chars[j] = (chars[j].code xor (xorKey xor shift)).toChar()
      j++
    } while (j < chars.size)
    // Interning lets equal decoded chunks share one instance.
    out[count++] = String(chars).intern()
    pos += length
    // Stops at the end of data; otherwise the char after a chunk is the next chunk's length and is
    // skipped before reading.
    if (pos >= data.length) {
      return count
    }
    length = data[pos].code
    pos++
  }
}

/**
 * The index is the xor of indexKey, callKey and a constant, masked to 16 bits. A null table entry
 * returns an empty string without caching, so a later call will try again.
 */
private fun decodeString(indexKey: Int, charKey: Int, callKey: Int): String {
  val idx = indexKey xor callKey xor -11458 and 65535
  if (cache[idx] == null) {
    val charArr = (table[idx] ?: return "").toCharArray()
    // If the low byte is past the end of key, the shift falls back to 10.
    val shift = key.getOrElse(charArr[0].code and 255) { 10 }
    val encrypted: Int = charKey xor callKey
    // The even key comes from the low byte of charKey xor callKey and the odd key from its second
    // byte, each minus the shift and wrapped into 0..255; a byte of 5 with shift 10 gives -5, then
    // 251.
    var evenKey = (encrypted and 255) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey: Int = (encrypted and 65535).ushr(8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    // Even and odd positions use separate rolling keys fed by the decoded chars.
    for (i in charArr.indices) {
      if (i % 2 == 0) {
        charArr[i] = (charArr[i].code xor evenKey).toChar()
        // The key is rotated right by 3 within a byte and xored with the char just decoded, so
        // each output char affects every later char of the same parity.
        evenKey = (evenKey.ushr(3) or (evenKey shl 5) xor charArr[i].code) and 255
      } else {
        charArr[i] = (charArr[i].code xor oddKey).toChar()
        oddKey = (oddKey.ushr(3) or (oddKey shl 5) xor charArr[i].code) and 255
      }
    }
    cache[idx] = String(charArr).intern()
  }
  // The entry is non-null here because the branch above either filled it or returned.
  return cache[idx]!!
}

/**
 * The lifetime is checked before each delay. If it ends during a delay, one more refresh pass runs
 * and the loop exits at the next check.
 */
internal suspend fun TurnClient.keepAliveLoop(lifetime: Lifetime, refreshDelay: Long) {
  // toInt keeps the low 32 bits, and this one value is the callKey for every decode in the loop.
  val keepAliveThreadKey = 131763738903787L.toInt()
  try {
    isKeepAliveThreadRunning().set(true)
    logger.info(decodeString(1562747610 + 13563, -1562747610 - 9801, keepAliveThreadKey))
    while (true) {
      if (!lifetime.isAlive()) {
        logger.info(decodeString(1562747610 + 13570, -1562747610 - 1585, keepAliveThreadKey))
        break
      }
      delay(refreshDelay)
      if (logger.isDebugEnabled) {
        logger.debug(decodeString(1562747610 + 13562, 1562747610 + 20045, keepAliveThreadKey), null)
      }
      // The property is read once, so the null check, the log and the refresh all see the same
      // allocation.
      val activeAllocation = activeAllocationOrNull
      if (logger.isDebugEnabled) {
        logger.debug(
          decodeString(1562747610 + 13565, -1562747610 - 5097, keepAliveThreadKey) + activeAllocation?.relayedAddress,
          null
        )
      }
      // With no allocation, or one whose lifetime has ended, the loop only logs and waits for the
      // next tick.
      if (activeAllocation == null) {
        logger.info(decodeString(1562747610 + 13564, -1562747610 - 3612, keepAliveThreadKey))
      } else if (activeAllocation.lifetime.isNotAlive()) {
        logger.info(decodeString(1562747610 + 13559, 1562747610 + 20610, keepAliveThreadKey))
      } else {
        try {
          // The allocation is refreshed only when it reports that it needs it, and after that each
          // channel needing a refresh is bound again over UDP to its peer address.
          if (activeAllocation.isRefreshRequired()) {
            refreshAllocation()
          }
          if (logger.isDebugEnabled) {
            logger.debug(decodeString(1562747610 + 13558, -1562747610 - 16803, keepAliveThreadKey), null)
          }
          for (channel in socket.peersByChannel.values) {
            if (channel.isRefreshRequired()) {
              channelBind(channel.channelNumber, TransportAddress(channel.peerAddress, Transport.UDP))
            }
          }
        } catch (e: TurnError) {
          // A failure in one pass is logged, with TurnError kept apart from other throwables, and
          // the loop goes on to the next tick.
          logger.error(
            decodeString(1562747610 + 13560, -1562747610 - 22956, keepAliveThreadKey) +
              e.message,
            e,
          )
        } catch (e: Throwable) {
          logger.error(decodeString(1562747610 + 13571, 1562747610 - 6153, keepAliveThreadKey) + e.message, e)
        }
      }
    }
  } catch (e: InterruptedException) {
    // Exceptions that reach these handlers end the loop: interruption and cancellation are logged
    // at info level and anything else at error level. On the JVM,
    // kotlinx.coroutines.CancellationException is an alias of the java.util.concurrent type, so
    // cancellation thrown by delay is caught here.
    logger.info(decodeString(1562747610 + 13573, 1562747610 + 6190, keepAliveThreadKey))
  } catch (e: CancellationException) {
    logger.info(decodeString(1562747610 + 13572, 1562747610 - 6344, keepAliveThreadKey))
  } catch (e: Throwable) {
    logger.error(decodeString(1562747610 + 13567, -1562747610 - 7026, keepAliveThreadKey) + e.message, e)
  }
}
