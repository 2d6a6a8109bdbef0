/*
 * Tests ClientEntryRegistry: adding, finding, listing and removing client entries, the reaper that
 * disposes entries over a memory limit, the expiry check and the periodic evaluator after failing
 * passes. Each entry comes from entry(), which gives it a session lifetime nested in the test
 * lifetime and records it in sessions, so a test can end one client's session by id. Registries
 * run with monitoring off unless the reaper is under test. NO_CONNECTION is a Connection that
 * drops sent frames, always reports itself connected and throws when asked to receive.
 */
package com.jetbrains.rd.platform.codeWithMe.registry

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.platform.codeWithMe.client.transport.connect.TransportInfo
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.Frame
import com.jetbrains.rd.platform.codeWithMe.session.transport.Connection
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ClientEntryRegistryTest {
  private val lifetime = LifetimeDefinition()
  /**
   * Maps each client id to its session lifetime, so a test can end one session and see its entry
   * leave the registry.
   */
  private val sessions = mutableMapOf<ClientId, LifetimeDefinition>()

  @AfterTest
  fun tearDown() = lifetime.terminate()

  private fun entry(id: String, memory: Long = 0, status: TransportInfo? = null): WireEntry {
    val clientId = ClientId(id)
    val session = lifetime.createNested().also { sessions[clientId] = it }
    return WireEntry(WireEntry.EntryInfo(WireEntry.ClientInfo(clientId, id, "client $id", status, memory), WireEntry.Session(session)))
  }

  @Test
  fun `entries are added, found, listed and leave with their session or when disposed`() {
    val registry = ClientEntryRegistry(lifetime, monitoring = false)
    val transport = TransportInfo("t", NO_CONNECTION, "s", lifetime.createNested())
    val a = entry("a", status = transport)
    registry.addEntry(ClientId("a"), a)
    registry.addEntry(ClientId("b"), entry("b"))
    registry.addEntry(ClientId("c"), entry("c"))
    assertSame(a, registry.findEntry(ClientId("a")))
    assertEquals(3, registry.size)
    // filterEntries hands each id and entry to the predicate; only b matches here.
    assertEquals(listOf("b"), registry.filterEntries { id, _ -> id.value == "b" }.map { it.info().info.name })
    assertSame(transport, registry.getStatus(ClientId("a")))
    assertNull(registry.getStatus(ClientId("b")))

    // A second entry under an existing id throws, and the first entry stays in place.
    assertFailsWith<IllegalStateException> { registry.addEntry(ClientId("a"), entry("a")) }
    assertSame(a, registry.getEntry(ClientId("a")))

    // Ending b's session lifetime removes its entry with no registry call.
    sessions.getValue(ClientId("b")).terminate()
    assertNull(registry.findEntry(ClientId("b")))
    registry.disconnect(ClientId("a"))
    registry.closeClient(ClientId("c"))
    // closeClient on an unknown id is expected to do nothing, while disconnect on a removed id
    // below throws.
    registry.closeClient(ClientId("unknown"))
    assertEquals(0, registry.size)
    assertFailsWith<IllegalStateException> { registry.disconnect(ClientId("a")) }
  }

  @Test
  fun `the reaper disposes entries with a timestamp that use more memory than the limit`() {
    val registry = ClientEntryRegistry(lifetime, interval = Duration.ofMillis(20), memoryLimit = 100)
    // big has a timestamp and uses 200, over the limit of 100, so it must go; small (50) is under
    // the limit and fresh (200) has no timestamp, so both stay.
    val big = entry("big", memory = 200).apply { writeTimestamp(1) }
    registry.addEntry(ClientId("big"), big)
    registry.addEntry(ClientId("small"), entry("small", memory = 50).apply { writeTimestamp(1) })
    registry.addEntry(ClientId("fresh"), entry("fresh", memory = 200))
    val deadline = System.currentTimeMillis() + 5000
    // Polls for up to 5 seconds in 10 ms steps, while the reaper runs every 20 ms.
    while (registry.findEntry(ClientId("big")) != null && System.currentTimeMillis() < deadline) Thread.sleep(10)
    assertEquals(listOf("fresh", "small"), registry.getAllEntries().map { it.info().info.name }.sorted())

    // Closing an entry the reaper already removed is expected to clear its timestamp without
    // error.
    registry.closeEntry(big)
    assertNull(big.readTimestamp())
  }

  @Test
  fun `an entry without a timestamp is not expired, and tracing needs a timeout`() {
    val registry = ClientEntryRegistry(lifetime, monitoring = false, timeout = Duration.ofSeconds(1))
    registry.addEntry(ClientId("a"), entry("a"))
    // An entry that never got a timestamp is not expired, even with a timeout set.
    assertEquals(false, registry.isExpiredForTest(ClientId("a")))
    // Tracing without a timeout is refused when the registry is built.
    assertFailsWith<IllegalStateException> { ClientEntryRegistry(lifetime, traceEnabled = true) }
  }

  @Test
  fun `the evaluator waits for its interval after a failing pass`() {
    val errors = AtomicInteger()
    val counter = object : Handler() {
      override fun publish(record: LogRecord) {
        if (record.level == Level.SEVERE) errors.incrementAndGet()
      }
      override fun flush() = Unit
      override fun close() = Unit
    }
    // The handler counts only SEVERE records sent to the registry's logger, which is named "#"
    // followed by the class name.
    val log = java.util.logging.Logger.getLogger("#" + ClientEntryRegistry::class.java.name).apply { addHandler(counter) }
    try {
      val registry = ClientEntryRegistry(lifetime, monitoring = false, traceEnabled = true, timeout = Duration.ofSeconds(1), interval = Duration.ofMillis(200))
      registry.addEntry(ClientId("a"), entry("a").apply { writeTimestamp(1) }) // its expiry check fails on every pass
      Thread.sleep(700)
      lifetime.terminate()
      // In 700 ms with a 200 ms interval, an evaluator that waits after each failure makes about
      // 700 / 200 = 3.5 passes; the range 1..5 leaves slack, while retrying at once would log many
      // more.
      assertTrue(errors.get() in 1..5, "${errors.get()} failing passes")
    } finally {
      // Removed in finally because the logger is shared by the whole process and would keep
      // counting in later tests.
      log.removeHandler(counter)
    }
  }

  private companion object {
    val NO_CONNECTION: Connection = object : Connection {
      override fun send(frame: Frame) = Unit
      override suspend fun receive() = error("no frames")
      override fun isConnected() = true
    }
  }
}
