// Stand-in for the IDE platform's logger: the host IDE is not served here. Hands on to java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

open class Logger(name: String) {
  private val delegate = java.util.logging.Logger.getLogger(name)

  val isDebugEnabled: Boolean get() = delegate.isLoggable(Level.FINE)
  val isTraceEnabled: Boolean get() = delegate.isLoggable(Level.FINER)

  fun trace(message: String?) = delegate.log(Level.FINER, message)
  fun debug(message: String?) = delegate.log(Level.FINE, message)
  fun debug(message: String?, t: Throwable?) = delegate.log(Level.FINE, message, t)
  fun info(message: String?) = delegate.log(Level.INFO, message)
  fun warn(message: String?) = delegate.log(Level.WARNING, message)
  fun warn(t: Throwable) = delegate.log(Level.WARNING, t.message, t)
  fun warn(message: String?, t: Throwable?) = delegate.log(Level.WARNING, message, t)
  fun error(message: String?) = delegate.log(Level.SEVERE, message)
  fun error(t: Throwable) = delegate.log(Level.SEVERE, t.message, t)
  fun error(message: String?, t: Throwable?) = delegate.log(Level.SEVERE, message, t)

  companion object {
    @JvmStatic
    fun getInstance(type: Class<*>): Logger = Logger("#" + type.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}

inline fun Logger.trace(message: () -> String) {
  if (isTraceEnabled) trace(message())
}

/**
 * Every failure is logged and turned into null here, cancellation included; the platform's version
 * rethrows ProcessCanceledException and CancellationException instead of logging them.
 */
fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()
