/*
 * Tests the transition rules of ConnectionState through its state flow. An observer coroutine
 * records every state the flow emits, so the order of reached states can be compared as a list. A
 * supervisor scope with an exception handler collects the failures of rejected transitions instead
 * of letting them crash the test. The tests show that a repeated state is not recorded twice, that
 * moving to NotConnected or out of Terminated raises IllegalStateException, and that terminate
 * ends in Terminated.
 */
package com.jetbrains.rd.platform.codeWithMe.connection.state

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Closed
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Connected
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Connecting
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Faulted
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.NotConnected
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Terminated
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class ConnectionStateTest {
  private val errors = CopyOnWriteArrayList<Throwable>()
  /**
   * SupervisorJob keeps one failed transition from cancelling the scope, and the handler puts that
   * failure into errors, where the tests wait for it.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e -> errors.add(e) })
  private val state = ConnectionState(scope, "test")
  private val reached = CopyOnWriteArrayList<ConnectionStateKind>()
  private val observer = CoroutineScope(Dispatchers.Default).apply { launch { state.getStateFlow().collect { reached.add(it) } } }

  @AfterTest
  fun tearDown() {
    scope.cancel()
    observer.cancel()
  }

  private suspend fun reach(kind: ConnectionStateKind) = withTimeout(5000) { state.getStateFlow().first { it == kind } }

  @Test
  fun `allowed transitions reach the state flow, a repeated state does not`() = runBlocking<Unit> {
    // Waits until the initial NotConnected has been recorded, so the expected list can start with
    // it.
    withTimeout(5000) { while (reached.isEmpty()) delay(10) }
    state.emitState(Connecting)
    // The second Connecting is a repeat; the expected list below holds it only once.
    state.emitState(Connecting)
    state.emitState(Connected)
    reach(Connected)
    state.emitState(Connected)
    state.emitState(Faulted)
    reach(Faulted)
    state.emitState(Connecting)
    state.emitState(Closed)
    reach(Closed)
    state.terminate(0, null)
    // terminate is checked through the recorded list rather than reach, polling until Terminated
    // shows up.
    withTimeout(5000) { while (Terminated !in reached) delay(10) }
    assertEquals(listOf(NotConnected, Connecting, Connected, Faulted, Connecting, Closed, Terminated), reached)
  }

  @Test
  fun `a transition to not connected fails`() = runBlocking<Unit> {
    state.emitState(Connecting)
    reach(Connecting)
    state.emitState(NotConnected)
    withTimeout(5000) { while (errors.isEmpty()) delay(10) }
    // Exactly one failure is expected, and it must be IllegalStateException.
    assertEquals(listOf(IllegalStateException::class), errors.map { it::class })
  }

  @Test
  fun `a transition out of terminated fails`() = runBlocking<Unit> {
    state.emitState(Connecting)
    state.emitState(Terminated)
    reach(Terminated)
    state.emitState(Connecting)
    withTimeout(5000) { while (errors.isEmpty()) delay(10) }
    assertEquals(listOf(IllegalStateException::class), errors.map { it::class })
  }
}
