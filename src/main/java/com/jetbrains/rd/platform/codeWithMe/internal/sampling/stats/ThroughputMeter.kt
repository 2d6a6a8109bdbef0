package com.jetbrains.rd.platform.codeWithMe.internal.sampling.stats

import java.util.concurrent.atomic.AtomicLong

/**
 * Thread-safe bidirectional throughput tracker.
 *
 * Callers on any thread atomically increment counters via [addReadBytes] / [addWriteBytes].
 * [update] must be called from a single thread; it computes the bytes-per-second rates
 * since the previous call using a monotonic clock delta.
 */
internal class ThroughputMeter {

  val readBytes = AtomicLong(0)
  val writeBytes = AtomicLong(0)

  private var lastSampleNanos: Long = System.nanoTime()
  private var lastReadTotal = 0L
  private var lastWriteTotal = 0L

  var readRate: Long = 0
    private set

  var writeRate: Long = 0
    private set

  fun addReadBytes(bytes: Long) {
    readBytes.addAndGet(bytes)
  }

  fun addWriteBytes(bytes: Long) {
    if (bytes > 0) writeBytes.addAndGet(bytes)
  }

  /**
   * Computes rates since the previous call.
   *
   * Uses a monotonic clock delta so the result is not affected by wall-clock adjustments.
   */
  fun update() {
    if (logger.isTraceEnabled) logger.trace("")
    val now = System.nanoTime()
    val deltaMs = ((now - lastSampleNanos) / 1_000_000).coerceAtLeast(1L)
    lastSampleNanos = now

    val currentRead = readBytes.get()
    readRate = ((currentRead - lastReadTotal) * 1000) / deltaMs
    lastReadTotal = currentRead

    val currentWrite = writeBytes.get()
    writeRate = ((currentWrite - lastWriteTotal) * 1000) / deltaMs
    lastWriteTotal = currentWrite
  }
}
