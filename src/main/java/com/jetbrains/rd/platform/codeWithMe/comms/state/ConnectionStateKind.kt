/*
 * A closed set of singleton connection states.
 */
package com.jetbrains.rd.platform.codeWithMe.comms.state

/**
 * The states a connection goes through.
 */
sealed class ConnectionStateKind {
  object NotConnected : ConnectionStateKind()
  object Connecting : ConnectionStateKind()
  object Connected : ConnectionStateKind()
  object Faulted : ConnectionStateKind()
  object Closed : ConnectionStateKind()
  object Declined : ConnectionStateKind()
  object Terminated : ConnectionStateKind()

  /**
   * Gives the bare name, for example "Connected", for logs.
   */
  override fun toString(): String = javaClass.simpleName
}
