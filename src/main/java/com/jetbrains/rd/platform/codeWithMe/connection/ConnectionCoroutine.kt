package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.rd.platform.codeWithMe.session.ClosingState
import kotlinx.coroutines.CoroutineScope

// Runs the connection and switches it to the closing state once it ends, normally or with an error.
internal fun Connection.connectionJob(): suspend CoroutineScope.() -> Unit = {
  try {
    runConnection()
  } finally {
    connected.update(ClosingState)
  }
}
