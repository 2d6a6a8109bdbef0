// Stand-in for the reactive library's protocol: a model bound to a protocol reaches its scheduler.
// Both sides of a session share one model here, so a call is answered by the handler that was set on it.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.Signal

interface IProtocol {
  val scheduler: IScheduler
}

open class RdBindableBase {
  var protocol: IProtocol? = null
}

/**
 * A signal of a bound model: as if it came over the wire, a value fired reaches the advisers on the
 * protocol's scheduler.
 */
class RdSignal<T>(private val owner: RdBindableBase) : Signal<T>() {
  override fun fire(value: T) {
    val protocol = owner.protocol ?: return super.fire(value)
    protocol.scheduler.queue { super.fire(value) }
  }
}

val RdBindableBase.protocolOrThrow: IProtocol get() = protocol ?: error("Model is not bound to a protocol")

class RdCall<TReq, TRes> {
  @Volatile
  private var handler: (suspend (Lifetime, TReq) -> TRes)? = null

  fun set(handler: suspend (Lifetime, TReq) -> TRes) {
    this.handler = handler
  }

  suspend fun startSuspending(lifetime: Lifetime, request: TReq): TRes =
    (handler ?: error("No handler is set for the call")).invoke(lifetime, request)
}

class Protocol(override val scheduler: IScheduler) : IProtocol
