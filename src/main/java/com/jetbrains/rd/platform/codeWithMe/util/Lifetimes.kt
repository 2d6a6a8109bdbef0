package com.jetbrains.rd.platform.codeWithMe.util

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration

/**
 * Launches [block] for this lifetime. When the lifetime ends, [onJobCompletion] is given the job to bring it
 * to its end softly, the termination waits for the job up to [joinTimeout], and cancels it past that.
 */
fun Lifetime.launchAndJoinOnTerminationWithSoftCancellation(
  name: String,
  joinTimeout: Duration,
  onJobCompletion: (Job) -> Unit,
  context: CoroutineContext,
  block: suspend CoroutineScope.() -> Unit,
): Job {
  val job = CoroutineScope(context).launch(block = block)
  onTermination {
    // onJobCompletion runs before the wait starts, so the job is asked to end on its own before
    // any timeout counts.
    onJobCompletion(job)
    // join gives Unit, so null means only that joinTimeout passed, and only then is the job
    // cancelled below.
    val joined = runBlocking { withTimeoutOrNull(joinTimeout) { job.join() } }
    if (joined == null) {
      job.cancel("$name did not end within $joinTimeout")
    }
  }
  return job
}

object ThreadUtil {
  private const val JOIN_MILLIS = 1000L

  // Interrupts the thread and waits for it a while.
  fun gracefullyJoinThread(thread: Thread) {
    // Skipped for the calling thread, which would otherwise interrupt itself and then wait on
    // itself for the whole second.
    if (thread == Thread.currentThread()) return
    thread.interrupt()
    thread.join(JOIN_MILLIS)
  }
}
