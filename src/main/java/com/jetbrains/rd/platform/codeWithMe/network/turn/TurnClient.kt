/*
 * Drives a TURN exchange over a shared UDP socket. Each request goes through request, which
 * retries with fresh credentials, and then through exchange, which resends until onPacket
 * completes the future filed under its transaction id. onPacket sees only datagrams from the
 * server: channel data goes to RelayedSocket, and STUN responses are matched to pending
 * transactions. The realm and nonce learned from error responses are kept, and encode adds them to
 * every later request.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.AttributeFactory
import org.ice4j.attribute.ErrorCodeAttribute
import org.ice4j.attribute.LifetimeAttribute
import org.ice4j.attribute.MessageIntegrityAttribute
import org.ice4j.attribute.NonceAttribute
import org.ice4j.attribute.RealmAttribute
import org.ice4j.attribute.RequestedTransportAttribute
import org.ice4j.attribute.XorRelayedAddressAttribute
import org.ice4j.message.ChannelData
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

internal val logger = logger<TurnClient>()

/**
 * code carries the STUN error code of a failed response, or 0 when the failure had none, such as a
 * timeout.
 */
class TurnError(message: String, val code: Int = 0) : Exception(message)

/**
 * A TURN client over a UDP socket, with long-term credentials: it allocates a relayed address on the
 * server and binds channels to peers. Allocation and bindings are refreshed by the keep-alive loop, which
 * the first allocation starts and which wakes every [refreshDelay] milliseconds.
 */
class TurnClient(
  private val lifetime: Lifetime,
  private val udp: IDatagramSocketWrapper,
  private val server: InetSocketAddress,
  private val username: String,
  private val password: String,
  private val refreshDelay: Long = 30_000,
  private val bindingLifetime: Duration = 5.minutes,
) {
  // Pending requests are keyed by transaction id in hex, since byte arrays compare by identity;
  // the socket's reader thread completes them.
  private val transactions = ConcurrentHashMap<String, CompletableFuture<Message>>()
  private val keepAliveThreadRunning = AtomicBoolean(false)
  // Both stay null until an error response supplies them; until then requests go out without
  // credentials.
  private var realm: ByteArray? = null
  private var nonce: ByteArray? = null

  @Volatile
  var activeAllocationOrNull: Allocation? = null
    private set

  val socket = RelayedSocket()

  inner class Allocation(val relayedAddress: InetSocketAddress, val lifetime: LifetimeDefinition, seconds: Int) {
    @Volatile
    private var granted = seconds.toLong() * 1000

    @Volatile
    private var refreshedAt = System.currentTimeMillis()

    // The server's grant in seconds is held in milliseconds: a grant of 600 makes a refresh due
    // 300000 ms after the last one.
    internal fun refreshed(seconds: Int) {
      granted = seconds.toLong() * 1000
      refreshedAt = System.currentTimeMillis()
    }

    // Past half of its granted lifetime.
    fun isRefreshRequired(): Boolean = System.currentTimeMillis() - refreshedAt >= granted / 2
  }

  inner class Channel(val channelNumber: Char, val peerAddress: InetSocketAddress) {
    /**
     * With the default five-minute binding lifetime, a rebind falls due 150000 ms after boundAt.
     */
    @Volatile
    internal var boundAt = System.currentTimeMillis()

    // Past half of the lifetime of a binding.
    fun isRefreshRequired(): Boolean = System.currentTimeMillis() - boundAt >= bindingLifetime.inWholeMilliseconds / 2
  }

  /**
   * The relayed side: data sent to a bound peer goes through its channel; data from peers arrives in [received].
   */
  inner class RelayedSocket {
    val peersByChannel = ConcurrentHashMap<Char, Channel>()
    val received = Signal<Pair<InetSocketAddress, ByteArray>>()

    fun send(peer: InetSocketAddress, bytes: ByteArray) {
      // The peer is found by scanning the bound channels; when no channel is bound to it, the send
      // throws instead of going to the server.
      val channel = peersByChannel.values.firstOrNull { it.peerAddress == peer } ?: throw TurnError("No channel is bound to $peer")
      udp.send(ChannelData().apply { channelNumber = channel.channelNumber; data = bytes }.encode(false), server)
    }
  }

  init {
    // The companion counter counts the clients whose lifetime has not ended, across all instances.
    active.incrementAndGet()
    lifetime.onTermination { active.decrementAndGet() }
    // Only datagrams from the server reach onPacket; datagrams from other senders stay with the
    // socket's other advisers.
    udp.adviseOnSpecificAddressPackets(lifetime, server, ::onPacket)
  }

  fun isKeepAliveThreadRunning(): AtomicBoolean = keepAliveThreadRunning

  fun allocate(): Allocation {
    val response = request { MessageFactory.createAllocateRequest(RequestedTransportAttribute.UDP, false) }
    val relayed = (response.getAttribute(Attribute.XOR_RELAYED_ADDRESS) as XorRelayedAddressAttribute).getAddress(response.transactionID)
    val seconds = (response.getAttribute(Attribute.LIFETIME) as LifetimeAttribute).lifetime
    // The nested lifetime ends with the client, or earlier on an allocation mismatch.
    val allocation = Allocation(InetSocketAddress(relayed.address, relayed.port), lifetime.createNested(), seconds)
    activeAllocationOrNull = allocation
    // Starts the keep-alive loop on the IO dispatcher under the client's lifetime, unless the flag
    // reports it running.
    if (!keepAliveThreadRunning.get()) lifetime.launch(Dispatchers.IO) { keepAliveLoop(lifetime, refreshDelay) }
    return allocation
  }

  fun refreshAllocation() {
    val allocation = activeAllocationOrNull ?: throw TurnError("No allocation to refresh")
    try {
      // Asks for 600 seconds; the lifetime the server actually grants is what gets recorded.
      val response = request { MessageFactory.createRefreshRequest(600) }
      allocation.refreshed((response.getAttribute(Attribute.LIFETIME) as LifetimeAttribute).lifetime)
    } catch (e: TurnError) {
      // An allocation mismatch means the server no longer has the allocation, so its lifetime is
      // ended before the error is rethrown.
      if (e.code == ErrorCodeAttribute.ALLOCATION_MISMATCH.code) allocation.lifetime.terminate()
      throw e
    }
  }

  // Binds the channel to the peer, or refreshes the binding.
  fun channelBind(channelNumber: Char, peer: TransportAddress) {
    // The binding is recorded only after the request succeeds, since request throws on failure.
    request { MessageFactory.createChannelBindRequest(channelNumber, peer, it) }
    socket.peersByChannel.compute(channelNumber) { _, channel ->
      channel?.apply { boundAt = System.currentTimeMillis() } ?: Channel(channelNumber, InetSocketAddress(peer.address, peer.port))
    }
  }

  // Sends the request made for a transaction id, once more with the server's realm and nonce when it asks.
  private fun request(make: (ByteArray) -> Request): Message {
    // Counting down from 2 lets the first and second auth failures retry and throws on the third,
    // so at most three transactions are made.
    var staleTries = 2
    while (true) {
      val transactionId = Random.nextBytes(12)
      val request = make(transactionId).apply { setTransactionID(transactionId) }
      val response = exchange(request, transactionId)
      if (!Message.isErrorResponseType(response.messageType)) return response
      val error = response.getAttribute(Attribute.ERROR_CODE) as ErrorCodeAttribute
      val code = error.errorCode.code
      if ((code == ErrorCodeAttribute.UNAUTHORIZED.code || code == ErrorCodeAttribute.STALE_NONCE.code) && staleTries-- > 0) {
        // The earlier realm is kept when the response carries none; the nonce is required.
        realm = (response.getAttribute(Attribute.REALM) as RealmAttribute?)?.realm ?: realm
        nonce = (response.getAttribute(Attribute.NONCE) as NonceAttribute).nonce
        continue
      }
      throw TurnError("${request.name} failed: $code ${error.reasonPhrase}", code)
    }
  }

  private fun exchange(request: Request, transactionId: ByteArray): Message {
    val key = transactionId.toHex()
    val future = CompletableFuture<Message>()
    // The future is registered before sending, so a response that arrives at once still finds it;
    // it is removed in finally, so late responses are dropped.
    transactions[key] = future
    try {
      val bytes = encode(request)
      // The same bytes are resent up to three times with a one-second wait each, so a request
      // gives up after about three seconds.
      repeat(ATTEMPTS) {
        udp.send(bytes, server)
        try {
          return future.get(ATTEMPT_MILLIS, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
          logger.debug("${request.name} to $server: no response yet")
        }
      }
      throw TurnError("${request.name} to $server: no response")
    } finally {
      transactions.remove(key)
    }
  }

  // With the server's nonce known, the request carries the credentials and its message integrity.
  private fun encode(request: Request): ByteArray {
    val realm = realm
    val nonce = nonce
    // Without a realm and a nonce the request goes out unsigned.
    if (realm == null || nonce == null) return request.encode(null)
    request.putAttribute(AttributeFactory.createUsernameAttribute(username))
    request.putAttribute(AttributeFactory.createRealmAttribute(realm))
    request.putAttribute(AttributeFactory.createNonceAttribute(nonce))
    val bytes = request.encode(null)
    // The length field must already count the 24-byte integrity attribute, 4 header bytes plus the
    // 20-byte HMAC-SHA1, before the HMAC is taken. A 100-byte encoding with its 20-byte header
    // gets length 100 - 20 + 24 = 104.
    val length = bytes.size - Message.HEADER_LENGTH + INTEGRITY_LENGTH
    bytes[2] = (length shr 8).toByte()
    bytes[3] = length.toByte()
    // The long-term key is the MD5 of username:realm:password.
    val md5 = MessageDigest.getInstance("MD5").digest("$username:${String(realm)}:$password".toByteArray())
    val hmac = MessageIntegrityAttribute.calculateHmacSha1(bytes, 0, bytes.size, md5)
    // Appends the attribute header, type then length, followed by the HMAC, to match the length
    // written above.
    return bytes + byteArrayOf(0, Attribute.MESSAGE_INTEGRITY.code.toByte(), 0, hmac.size.toByte()) + hmac
  }

  private fun onPacket(bytes: ByteArray) {
    // Channel data on a channel that is not bound here is dropped.
    if (ChannelData.isChannelDataMessage(bytes)) {
      val data = ChannelData.decode(bytes, 0.toChar())
      socket.peersByChannel[data.channelNumber]?.let { socket.received.fire(it.peerAddress to data.data) }
      return
    }
    val message = try {
      Message.decode(bytes, 0, bytes.size)
    } catch (e: Exception) {
      logger.warn("Not a STUN message from $server: ${e.message}")
      return
    }
    // A response whose transaction id has no pending future, such as one that comes after a
    // timeout, is ignored.
    transactions[message.transactionID.toHex()]?.complete(message)
  }

  private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

  companion object {
    private const val INTEGRITY_LENGTH = 24
    private const val ATTEMPTS = 3
    private const val ATTEMPT_MILLIS = 1000L

    private val active = AtomicInteger()

    // Whether any client is alive.
    fun isActive(): Boolean = active.get() > 0
  }
}
