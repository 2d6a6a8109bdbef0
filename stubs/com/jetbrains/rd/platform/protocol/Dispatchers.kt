// Stand-in for the platform's protocol dispatcher: a protocol scheduler's background scheduler, one
// sequential thread per protocol scheduler.
package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.threading.ExecutorScheduler
import java.util.WeakHashMap
import java.util.concurrent.Executors

class RdDispatcher(val backgroundScheduler: IScheduler)

private val dispatchers = WeakHashMap<IScheduler, RdDispatcher>()

val IScheduler.asRdDispatcher: RdDispatcher
  get() = synchronized(dispatchers) {
    dispatchers.getOrPut(this) {
      RdDispatcher(ExecutorScheduler(Executors.newSingleThreadExecutor { Thread(it, "rd background").apply { isDaemon = true } }))
    }
  }
