/*
 * Checks that update turns the bytes added since the previous update into per-second rates. The
 * bounds follow from the elapsed time: 50,000 bytes over at least 200 ms is at most 250,000 per
 * second, and the lower bound allows 50 ms of slack. A second update with no new bytes must give
 * zero for both rates.
 */
package com.jetbrains.rd.platform.codeWithMe.internal.sampling.stats

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ThroughputMeterTest {
  @Test
  fun `update gives the bytes per second read and written since the last update`() {
    val meter = ThroughputMeter()
    val start = System.nanoTime()
    meter.addReadBytes(50_000)
    meter.addWriteBytes(20_000)
    meter.addWriteBytes(-5)
    Thread.sleep(200)
    meter.update()
    val millis = (System.nanoTime() - start) / 1_000_000
    assertTrue(meter.readRate in 50_000_000 / (millis + 50)..50_000_000 / 200, "read rate ${meter.readRate}")
    assertTrue(meter.writeRate in 20_000_000 / (millis + 50)..20_000_000 / 200, "write rate ${meter.writeRate}")
    Thread.sleep(10)
    meter.update()
    assertEquals(0L, meter.readRate)
    assertEquals(0L, meter.writeRate)
  }
}
