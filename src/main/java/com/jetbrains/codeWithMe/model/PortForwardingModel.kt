package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableSet

enum class PortStrategy { ERROR_WHEN_BUSY, REASSIGN_WHEN_BUSY }

enum class SocketState { LISTENING, CLOSED }

data class RdSocketAddress(val host: String, val port: Int)

data class RdPortState(val state: SocketState, val socketAddress: RdSocketAddress?, val error: String?)

class DebugTrafficInfo(val counter: Int, val bytes: ByteArray)

/**
 * A forwarded port: the address it should listen on, what to do when that port is busy, the state of its
 * listener, and the connections accepted on it.
 */
class RdForwardedPort(
  val portNumber: Int,
  val portStrategy: PortStrategy,
  val desiredSocketAddress: RdSocketAddress? = null,
) {
  /**
   * Holds no state until the first one is set.
   */
  val rdPortState = OptProperty<RdPortState>()
  val connections = ViewableSet<RdConnection>()
}

/**
 * One accepted connection of a forwarded port. Its signals reach their advisers on the connection's
 * scheduler, once it has one.
 */
class RdConnection(val connectionId: String, val port: Int) {
  /**
   * Volatile, so a thread that advises sees a scheduler set on another thread.
   */
  @Volatile
  internal var scheduler: IScheduler? = null

  val toServerSocket = RdSignal<DebugTrafficInfo>(this)
  val toDestinationSocket = RdSignal<DebugTrafficInfo>(this)
  val destinationSocketInputShutdown = RdSignal<Unit>(this)
  val destinationSocketOutputShutdown = RdSignal<Unit>(this)
  val acceptedConnectionSocketInputShutdown = RdSignal<Unit>(this)
  val acceptedConnectionSocketOutputShutdown = RdSignal<Unit>(this)
  val ready = RdSignal<Unit>(this)
}

class RdSignal<T>(private val owner: RdConnection) : ISource<T> {
  private val signal = Signal<T>()

  fun fire(value: T) = signal.fire(value)

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    // The scheduler is read once, when advising. A handler advised before the scheduler is set
    // runs on the thread that fires.
    val scheduler = owner.scheduler
    if (scheduler == null) signal.advise(lifetime, handler) else signal.adviseOn(lifetime, scheduler, handler)
  }
}
