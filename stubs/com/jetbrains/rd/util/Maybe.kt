// Stand-in for the reactive library's optional value.
package com.jetbrains.rd.util

sealed class Maybe<out T> {
  object None : Maybe<Nothing>()
  class Just<out T>(val value: T) : Maybe<T>()

  val asNullable: T? get() = (this as? Just<T>)?.value
}

// Runs the action and logs what it throws instead of passing it on.
fun catch(action: () -> Unit) {
  try {
    action()
  } catch (e: Throwable) {
    java.util.logging.Logger.getLogger("com.jetbrains.rd.util").log(java.util.logging.Level.WARNING, e.message, e)
  }
}
