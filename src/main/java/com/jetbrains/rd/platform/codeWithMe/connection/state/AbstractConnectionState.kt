/*
 * Runs a connection state machine that starts at NotConnected. emitState queues each requested
 * state on an internal flow, and one coroutine in scope takes those requests in order, checks each
 * against the current state with isTransitionAllowed, and publishes the allowed ones to
 * mutableStateFlow. A second coroutine passes every published state to the subclass's handleState,
 * and observers read the same flow through getStateFlow. Log and error messages are built from
 * string constants that decode unpacks, caching each one in the companion's arrays.
 */
package com.jetbrains.rd.platform.codeWithMe.connection.state

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Tracks the connection state as a flow of [ConnectionStateKind] values and validates state transitions.
 */
abstract class AbstractConnectionState(protected val scope: CoroutineScope) {
  companion object {
    /**
     * A replay of one keeps the latest state, so first() and new collectors can see it without
     * waiting for a new emission.
     */
    private const val replayCount = 1
    /**
     * Extra slots let emit and tryEmit go ahead without suspending while collectors lag, up to
     * this many values beyond the replayed one.
     */
    private const val bufferCapacity = 10

    /**
     * unpackStrings cycles through these by character position (j % 7), and the cycle restarts at
     * the first character of each segment.
     */
    private val xorKeys = intArrayOf(93, 29, 62, 91, 17, 62, 75)

    /**
     * decode looks up an entry here using the low byte of an encoded string's first character, and
     * subtracts it from both key bytes.
     */
    private val keyShifts = intArrayOf(
      173, 37, 60, 157, 31, 230, 0, 50, 35, 216,
      122, 110, 204, 149, 206, 152, 104, 117, 40, 98,
      245, 136, 185, 116, 123, 125, 105, 201, 119, 215,
      112, 225, 186, 19, 154, 7, 61, 41, 144, 233,
      45, 23, 93, 188, 141, 100, 142, 30, 46, 29,
      203, 66, 89, 26, 109, 84, 209, 5, 241, 184,
      96, 62, 47, 158, 214, 171, 161, 121, 83, 244,
      53, 55, 58, 180, 172, 207, 59, 164, 129, 140,
      159, 43, 223, 150, 247, 11, 1, 211, 195, 147,
      24, 79, 250, 153, 255, 205, 169, 253, 212, 138,
      78, 191, 194, 28, 63, 155, 17, 120, 137, 64,
      111, 132, 174, 163, 226, 213, 139, 126, 231, 190,
      87, 6, 181, 243, 113, 33, 242, 27, 232, 56,
      166, 234, 67, 187, 9, 57, 193, 77, 199, 97,
      143, 224, 145, 151, 179, 240, 252, 65, 130, 197,
      101, 251, 36, 54, 218, 160, 183, 25, 38, 198,
      92, 91, 49, 221, 8, 18, 227, 237, 170, 107,
      73, 167, 88, 219, 32, 248, 68, 51, 115, 168,
      71, 202, 42, 176, 192, 20, 90, 12, 165, 13,
      2, 162, 135, 189, 131, 10, 134, 228, 217, 52,
      44, 182, 82, 148, 85, 16, 249, 229, 246, 95,
      238, 128, 222, 75, 4, 106, 127, 22, 175, 156,
      200, 48, 15, 208, 235, 70, 196, 239, 34, 72,
      74, 114, 86, 14, 81, 118, 220, 177, 102, 3,
      39, 210, 80, 133, 21, 124, 76, 94, 69, 146,
      178, 108, 103, 236, 99, 254
    )

    // String constants are stored obfuscated and decoded on first use.
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(9).also { strings ->
      val count = unpackStrings("", 14, 60, strings, 0)
      unpackStrings("", 34, 121, strings, count)
    }
    /**
     * Caches decoded results by the same index as encodedStrings, so each slot is decoded at most
     * once.
     */
    private val decodedStrings = arrayOfNulls<String>(9)

    private val logger = Logger.getInstance(Companion::class.java)
    private val notConnectedState: ConnectionStateKind = ConnectionStateKind.NotConnected

    /**
     * Splits a packed blob into length-prefixed segments, the first one having [firstLength] chars.
     */
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      // count is the next free slot in target. It is returned so that a later call can continue
      // filling from there.
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        if (blob.isEmpty()) return count
        val chars = blob.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with key xor xorKeys[j % 7], so the same key value gives a
          // different mask at each position within a segment.
          chars[j] = (chars[j].code xor (key xor xorKeys[j % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        offset += length
        if (offset >= blob.length) {
          return count
        }
        // The character after each segment holds the next segment's length as its char code and is
        // then skipped. With firstLength 14, characters 0–13 form the first segment and the length
        // of the next segment is read from character 14.
        length = blob[offset].code
        offset++
      }
    }

    private fun decode(selector: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits are kept, so the index comes from the three arguments together and
      // never from one of them alone.
      val index = (selector xor salt xor 0x234c) and 0xffff
      decodedStrings[index]?.let { return it }
      // An empty slot produces an empty result, and that result is not cached.
      val chars = (encodedStrings[index] ?: return "").toCharArray()
      val shift = keyShifts[chars[0].code and 0xff]
      val mixed = seed xor salt
      // Negative values wrap into 0–255, so with a low byte of 16 and a shift of 40, the result is
      // 16 - 40 + 256 = 232.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd-position key comes from the second byte of mixed, so even and odd characters use
      // separate key streams.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Characters must be processed in order, because each key byte rotates right by 3 within 8
      // bits and is then XORed with the character just decoded. For example, a key of 9 rotates to
      // 33 before that XOR.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }
  }

  /**
   * The NotConnected value is seeded with tryEmit because init code cannot suspend. The state flow
   * therefore holds a value before any request is checked.
   */
  protected val mutableStateFlow = MutableSharedFlow<ConnectionStateKind>(replay = replayCount, extraBufferCapacity = bufferCapacity).also {
    it.tryEmit(notConnectedState)
  }

  /**
   * Holds requested states that have not yet been checked. It is not seeded, so the checking loop
   * waits for the first emitState.
   */
  private val stateEvents = MutableSharedFlow<ConnectionStateKind>(replay = replayCount, extraBufferCapacity = bufferCapacity)

  /**
   * Prefixed to every debug message so that log lines can be told apart by instance.
   */
  abstract val tag: String

  init {
    // A single collector means requests are checked one at a time, in the order they arrive. An
    // exception thrown by the transition check ends this coroutine, and later requests are then
    // never checked.
    scope.launch {
      stateEvents.collect { newState ->
        val currentState = awaitCurrentState()
        if (isTransitionAllowed(currentState, newState)) {
          // A slow handleState can make this emit suspend once the extra buffer is full.
          mutableStateFlow.emit(newState)
        }
      }
    }
    scope.launch {
      // Because of the replay, the collector starts with the latest published value, which is
      // NotConnected unless a transition has already happened.
      mutableStateFlow.collect { state -> handleState(state) }
    }
  }

  /**
   * State flow of the current connection state.
   */
  fun getStateFlow(): SharedFlow<ConnectionStateKind> = mutableStateFlow.asSharedFlow()

  abstract suspend fun handleState(state: ConnectionStateKind)

  abstract suspend fun terminate(exitCode: Int, message: String?)

  /**
   * Sends a message to handle the state change.
   *
   * @param state The new state to emit.
   */
  suspend fun emitState(state: ConnectionStateKind) {
    logger.debug { tag + decode(303362240, 303363286, 303354765) + state }
    stateEvents.emit(state)
  }

  /**
   * Returns the current state.
   */
  suspend fun awaitCurrentState(): ConnectionStateKind {
    // The replay cache is seeded in the constructor, so this returns the latest published state
    // without waiting for a new emission.
    return mutableStateFlow.first()
  }

  /**
   * Returns true to publish newValue and false to drop it without logging. Checks go by kind with
   * `is`, so a repeated kind such as Faulted followed by a second Faulted is dropped even if its
   * contents differ.
   */
  private fun isTransitionAllowed(currentValue: ConnectionStateKind, newValue: ConnectionStateKind): Boolean {
    logger.debug {
      tag + decode(-352191434, 352217452, -352198792) + currentValue +
        decode(-352191433, 352192807, -352198792) + newValue
    }
    // Connecting may follow any state except Connecting, Connected and Terminated. Terminated is
    // accepted from any state except itself, and so is reached once at most.
    when (currentValue) {
      is ConnectionStateKind.NotConnected -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failFromNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> return true
        is ConnectionStateKind.Connected -> return logTransitionError(currentValue, newValue)
        is ConnectionStateKind.Faulted -> return logTransitionError(currentValue, newValue)
        is ConnectionStateKind.Closed -> return logTransitionError(currentValue, newValue)
        is ConnectionStateKind.Declined -> return logTransitionError(currentValue, newValue)
        is ConnectionStateKind.Terminated -> return logTransitionError(currentValue, newValue)
      }

      is ConnectionStateKind.Connecting -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failFromNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> return false
        is ConnectionStateKind.Connected -> return true
        is ConnectionStateKind.Faulted -> return true
        is ConnectionStateKind.Closed -> return true
        is ConnectionStateKind.Declined -> return true
        is ConnectionStateKind.Terminated -> return true
      }

      is ConnectionStateKind.Connected -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failFromNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> return logTransitionError(currentValue, newValue)
        is ConnectionStateKind.Connected -> return false
        is ConnectionStateKind.Faulted -> return true
        is ConnectionStateKind.Closed -> return true
        is ConnectionStateKind.Declined -> return true
        is ConnectionStateKind.Terminated -> return true
      }

      is ConnectionStateKind.Faulted -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failFromNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> return true
        is ConnectionStateKind.Connected -> return logTransitionError(currentValue, newValue)
        is ConnectionStateKind.Faulted -> return false
        is ConnectionStateKind.Closed -> return logTransitionError(currentValue, newValue)
        is ConnectionStateKind.Declined -> return logTransitionError(currentValue, newValue)
        is ConnectionStateKind.Terminated -> return true
      }

      is ConnectionStateKind.Closed -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failFromNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> return true
        is ConnectionStateKind.Connected -> return logTransitionError(currentValue, newValue)
        is ConnectionStateKind.Faulted -> return logTransitionError(currentValue, newValue)
        is ConnectionStateKind.Closed -> return false
        is ConnectionStateKind.Declined -> return logTransitionError(currentValue, newValue)
        is ConnectionStateKind.Terminated -> return true
      }

      is ConnectionStateKind.Declined -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failFromNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> return true
        is ConnectionStateKind.Connected -> return logTransitionError(currentValue, newValue)
        is ConnectionStateKind.Faulted -> return logTransitionError(currentValue, newValue)
        is ConnectionStateKind.Closed -> return logTransitionError(currentValue, newValue)
        is ConnectionStateKind.Declined -> return false
        is ConnectionStateKind.Terminated -> return true
      }

      is ConnectionStateKind.Terminated -> when (newValue) {
        is ConnectionStateKind.Terminated -> return false
        else -> failFromTerminated(currentValue, newValue)
      }
    }
  }

  /**
   * Asking for NotConnected from any state other than Terminated reaches this method. error()
   * throws IllegalStateException, so the request is never published.
   */
  private fun failFromNotConnected(currentState: ConnectionStateKind, newState: ConnectionStateKind.NotConnected): Nothing {
    error(decode(-460140695, 460142899, -460133343) + currentState + decode(-460140696, 460145847, -460133343) + newState)
  }

  private fun logTransitionError(currentState: ConnectionStateKind, newState: ConnectionStateKind): Boolean {
    // Logs at error level but still returns true, so the transition is published anyway. For
    // example, NotConnected followed by Connected logs an error and then publishes Connected.
    logger.error(decode(-652664908, 652653219, -652657410) + currentState + decode(-652664905, 652645480, -652657410) + newState)
    return true
  }

  private fun failFromTerminated(currentState: ConnectionStateKind.Terminated, newState: ConnectionStateKind): Nothing {
    // Any request other than Terminated made after Terminated ends up here and throws. No state
    // follows Terminated.
    error(decode(-741498744, 741494923, -741506109) + currentState + decode(-741498742, 741485397, -741506109) + newState)
  }
}
