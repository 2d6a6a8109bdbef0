/*
 * Starts a local turnserver process for tests and stops it in close. The constructor picks a
 * random port that is free along with the 100 ports after it. It launches the server listening on
 * that port, with long-term credentials from USER, PASSWORD and REALM and relay ports just above
 * it. It then blocks until the server answers a probe datagram, or fails after ten seconds and
 * reports the server log. close destroys the process, waits up to five seconds for it, then
 * deletes the temp directory holding the pid file, user database and log.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * Debian's coturn on a free loopback port below the ephemeral range, relaying from ports below it too, with
 * one user and the given allocation, channel and permission lifetimes. It is ready once it answers a
 * STUN binding request.
 */
class Coturn(lifetimeSeconds: Int = 600) : AutoCloseable {
  val address = InetSocketAddress("127.0.0.1", generateSequence { (20000..29000).random() }.first { free(it) })
  private val dir: File = Files.createTempDirectory("coturn").toFile()
  private val process: Process = ProcessBuilder(
    "turnserver", "-n", "--no-tls", "--no-dtls", "--no-cli", "--listening-ip=127.0.0.1", "--listening-port=${address.port}",
    "--relay-ip=127.0.0.1", "--min-port=${address.port + 1}", "--max-port=${address.port + 100}", "--allow-loopback-peers", "--lt-cred-mech", "--user=$USER:$PASSWORD", "--realm=$REALM",
    "--max-allocate-lifetime=$lifetimeSeconds", "--channel-lifetime=$lifetimeSeconds", "--permission-lifetime=$lifetimeSeconds",
    "--pidfile=${dir.resolve("pid")}", "--userdb=${dir.resolve("db")}", "--log-file=stdout", "--simple-log",
  ).redirectErrorStream(true).redirectOutput(dir.resolve("log")).start()

  init {
    val deadline = System.currentTimeMillis() + 10_000
    DatagramSocket(0, InetAddress.getLoopbackAddress()).use { probe ->
      probe.soTimeout = 100
      val request = byteArrayOf(0, 1, 0, 0, 0x21, 0x12, 0xa4.toByte(), 0x42) + ByteArray(12) { it.toByte() }
      while (true) {
        // Each attempt first checks that the process is alive and the deadline has not passed, so
        // a server that exits early fails at once with its log.
        check(process.isAlive && System.currentTimeMillis() < deadline) { "turnserver did not start: " + dir.resolve("log").readText() }
        probe.send(DatagramPacket(request, request.size, address))
        // The 100 ms read timeout makes each failed receive end the attempt, and the request is
        // sent again.
        if (runCatching { probe.receive(DatagramPacket(ByteArray(512), 512)) }.isSuccess) break
      }
    }
  }

  override fun close() {
    process.destroy()
    process.waitFor(5, TimeUnit.SECONDS)
    dir.deleteRecursively()
  }

  companion object {
    /**
     * A port counts as free when a loopback UDP socket can bind it; all 101 ports from port to
     * port + 100 must pass.
     */
    private fun free(port: Int) = (port..port + 100).all { runCatching { DatagramSocket(it, InetAddress.getLoopbackAddress()).close() }.isSuccess }

    const val USER = "user"
    const val PASSWORD = "secret"
    const val REALM = "test"
  }
}
