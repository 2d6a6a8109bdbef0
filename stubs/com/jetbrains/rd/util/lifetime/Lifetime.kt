// Stand-in for the reactive library's lifetimes: a lifetime runs its termination actions once, last
// registered first, and terminates its nested lifetimes with it.
package com.jetbrains.rd.util.lifetime

import java.io.Closeable

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()

  @Volatile
  var isTerminated = false
    private set

  fun createNested(): LifetimeDefinition {
    val nested = LifetimeDefinition()
    if (!onTerminationIfAlive(nested::terminate)) nested.terminate()
    return nested
  }

  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  fun onTermination(closeable: Closeable) = onTermination { closeable.close() }

  fun onTerminationIfAlive(action: () -> Unit): Boolean = synchronized(actions) {
    if (isTerminated) false else actions.add(action)
  }

  fun <T> bracketIfAlive(open: () -> T, close: () -> Unit): T? = synchronized(actions) {
    if (isTerminated) return null
    open().also { actions.add(close) }
  }

  protected fun doTerminate() {
    val toRun = synchronized(actions) {
      if (isTerminated) return
      isTerminated = true
      actions.reversed().also { actions.clear() }
    }
    for (action in toRun) {
      try {
        action()
      } catch (e: Throwable) {
        java.util.logging.Logger.getLogger(Lifetime::class.java.name).log(java.util.logging.Level.WARNING, e.message, e)
      }
    }
  }

  companion object {
    @JvmField
    val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this

  @Suppress("UNUSED_PARAMETER")
  fun terminate(supportsTerminationUnderExecuting: Boolean = false) = doTerminate()
}

val Lifetime.isAlive: Boolean get() = !isTerminated

val Lifetime.isNotAlive: Boolean get() = isTerminated

@JvmName("isAliveNow")
fun Lifetime.isAlive(): Boolean = !isTerminated

@JvmName("isNotAliveNow")
fun Lifetime.isNotAlive(): Boolean = isTerminated
