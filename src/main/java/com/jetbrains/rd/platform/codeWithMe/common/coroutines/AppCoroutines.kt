/*
 * Holds one application-wide coroutine scope and the IO context of the connection layer.
 */
package com.jetbrains.rd.platform.codeWithMe.common.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/**
 * The application-wide coroutine scope of the connection layer.
 */
class AppCoroutines private constructor() {
  /**
   * With a SupervisorJob, one failing child does not cancel its siblings.
   */
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  companion object {
    private val instance = AppCoroutines()

    fun getInstance(): AppCoroutines = instance

    // IO, unlike the scope's Default dispatcher.
    fun context(): CoroutineContext = Dispatchers.IO
  }
}
