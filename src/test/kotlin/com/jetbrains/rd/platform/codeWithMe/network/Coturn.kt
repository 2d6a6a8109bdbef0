package com.jetbrains.rd.platform.codeWithMe.network

import java.io.File
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * Debian's coturn on a free loopback port, with one user and short allocation, channel and permission lifetimes.
 */
class Coturn(lifetimeSeconds: Int = 600) : AutoCloseable {
  val address = InetSocketAddress("127.0.0.1", DatagramSocket(0, java.net.InetAddress.getLoopbackAddress()).use { it.localPort })
  private val dir: File = Files.createTempDirectory("coturn").toFile()
  private val process: Process = ProcessBuilder(
    "turnserver", "-n", "--no-tls", "--no-dtls", "--no-cli", "--listening-ip=127.0.0.1", "--listening-port=${address.port}",
    "--relay-ip=127.0.0.1", "--allow-loopback-peers", "--lt-cred-mech", "--user=$USER:$PASSWORD", "--realm=$REALM",
    "--max-allocate-lifetime=$lifetimeSeconds", "--channel-lifetime=$lifetimeSeconds", "--permission-lifetime=$lifetimeSeconds",
    "--pidfile=${dir.resolve("pid")}", "--userdb=${dir.resolve("db")}", "--log-file=stdout", "--simple-log",
  ).redirectErrorStream(true).redirectOutput(dir.resolve("log")).start()

  init {
    val deadline = System.currentTimeMillis() + 10_000
    while (!dir.resolve("log").readText().contains("Total General servers")) {
      check(process.isAlive && System.currentTimeMillis() < deadline) { "turnserver did not start: " + dir.resolve("log").readText() }
      Thread.sleep(50)
    }
  }

  override fun close() {
    process.destroy()
    process.waitFor(5, TimeUnit.SECONDS)
    dir.deleteRecursively()
  }

  companion object {
    const val USER = "user"
    const val PASSWORD = "secret"
    const val REALM = "test"
  }
}
