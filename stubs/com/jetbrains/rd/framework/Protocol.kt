// Stand-in for the reactive library's protocol: a model bound to a protocol reaches its scheduler.
// Both sides of a session share one model here, so a call is answered by the handler that was set on it.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler

interface IProtocol {
  val scheduler: IScheduler
}

open class RdBindableBase {
  var protocol: IProtocol? = null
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
