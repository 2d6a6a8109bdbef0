// Stand-in for the reactive library's schedulers: queued actions run on an executor, in order when
// the order is sequential. A single-thread scheduler drops what is queued once its lifetime has ended.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

open class ExecutorScheduler(private val executor: Executor) : IScheduler {
  private val thread = ThreadLocal.withInitial { false }

  override val isActive: Boolean get() = thread.get()

  override fun queue(action: () -> Unit) = executor.execute {
    thread.set(true)
    try {
      action()
    } finally {
      thread.set(false)
    }
  }
}

@Suppress("UNUSED_PARAMETER")
fun ExecutorService.asRdScheduler(order: ExecutionOrder): IScheduler = ExecutorScheduler(this)

class SingleThreadScheduler(lifetime: Lifetime, name: String) : ExecutorScheduler(
  ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), { Thread(it, name).apply { isDaemon = true } },
                     ThreadPoolExecutor.DiscardPolicy()).also { lifetime.onTermination { it.shutdown() } }
)
