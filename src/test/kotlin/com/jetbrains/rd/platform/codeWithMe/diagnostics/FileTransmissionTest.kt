/*
 * Tests file transmission between a FileTransmissionHandler and a FileTransmissionServiceImpl that
 * share one FileTransmissionModel in the same process. transmit starts the sender, waits up to 20
 * seconds for the receiver's copy and then for the sender to finish, so a failure on either side
 * surfaces as ExecutionException. The chunked mode with acknowledgements and the experimental
 * packet mode with acknowledged lengths must both deliver a 700 KB random file byte for byte.
 * Further tests cover a missing source, a session removed during a receive, and the ack size
 * holding packets back.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.protocolOrThrow
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.FileTransmissionSession
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

class FileTransmissionTest {
  private val lifetime = LifetimeDefinition()
  private val model = FileTransmissionModel(Protocol(SingleThreadScheduler(lifetime, "protocol")))
  private val file = File.createTempFile("sent", ".bin").apply {
    deleteOnExit()
    // A fixed seed gives the same content on every run; at 700 KB the file spans several chunks
    // and packets at the sizes the tests set.
    writeBytes(Random(1).nextBytes(700 * 1024))
  }

  @AfterTest
  fun tearDown() = lifetime.terminate()

  // The receiving side advises on the model first, as the side that opens a session sees it first.
  private fun sides(): Pair<FileTransmissionHandler, FileTransmissionService> =
    FileTransmissionHandler(lifetime, model) to FileTransmissionServiceImpl(ClientAppSession(lifetime, model))

  private fun transmit(request: FileTransmissionRequest, source: File): File {
    val (receiver, sender) = sides()
    val sent = sender.sendFileAsync(source, request)
    // The receiver is awaited first, since in the missing-file test its failure is the one that
    // carries the sender's error.
    val received = receiver.receiveFileAsync(request).get(20, TimeUnit.SECONDS)
    sent.get(20, TimeUnit.SECONDS)
    return received
  }

  @Test
  fun `a file arrives byte for byte in chunks with acknowledgements`() {
    model.chunkSizeKB.set(64)
    assertContentEquals(file.readBytes(), transmit(FileTransmissionRequest("sent.bin", "1"), file).readBytes())
  }

  @Test
  fun `a file arrives byte for byte in packets with acknowledged lengths`() {
    model.experimentalMode.set(true)
    model.ackSizeKB.set(128)
    assertContentEquals(file.readBytes(), transmit(FileTransmissionRequest("sent.bin", "2"), file).readBytes())
  }

  @Test
  fun `fetching a file of the other side gives the received copy`() = runBlocking<Unit> {
    val (receiver, _) = sides()
    val copy = receiver.fetchFile(file.invariantSeparatorsPath)!!
    assertContentEquals(file.readBytes(), copy.readBytes())
  }

  @Test
  fun `a missing file fails the receiver with the sender's error`() {
    val failure = assertFailsWith<ExecutionException> { transmit(FileTransmissionRequest("missing", "3"), File("/nonexistent/missing")) }
    assertIs<IllegalStateException>(failure.cause)
    // The sender's FileNotFoundException reaches the receiver only as text inside an
    // IllegalStateException message.
    assertTrue("java.io.FileNotFoundException" in failure.cause!!.message!!, failure.cause!!.message)
  }

  @Test
  fun `a receive in packets is cancelled when its session ends before the last packet`() {
    model.experimentalMode.set(true)
    val request = FileTransmissionRequest("sent.bin", "5")
    val received = FileTransmissionHandler(lifetime, model).receiveFileAsync(request)
    // The session is removed on the protocol scheduler, where model changes are made, before any
    // packet has been sent.
    model.protocolOrThrow.scheduler.queue { model.sessions.remove(request) }
    assertFailsWith<CancellationException> { received.get(5, TimeUnit.SECONDS) }
  }

  @Test
  fun `packets stop while the unacknowledged length is past the ack size, and go on when acknowledged`() {
    model.experimentalMode.set(true)
    model.ackSizeKB.set(128)
    model.packetSizeKB.set(16)
    val sender = FileTransmissionHandler(lifetime, model)
    val request = FileTransmissionRequest("sent.bin", "4")
    sender.sendFileAsync(file, request)
    val session = FileTransmissionSession()
    val packets = AtomicInteger()
    session.chunk.advise(lifetime) { packets.incrementAndGet() }
    model.protocolOrThrow.scheduler.queue { model.sessions[request] = session }
    // With 16 KB packets and a 128 KB ack size, eight packets leave exactly 128 KB unacknowledged,
    // which is not yet past the limit, so a ninth goes out and reaches 144 KB. Acknowledging 144
    // KB clears the backlog and lets nine more follow, for 18 in total.
    awaitPackets(packets, 9)
    session.ackLength.set(144 * 1024L)
    awaitPackets(packets, 18)
  }

  private fun awaitPackets(packets: AtomicInteger, expected: Int) {
    val deadline = System.currentTimeMillis() + 5000
    while (packets.get() < expected && System.currentTimeMillis() < deadline) Thread.sleep(10)
    // The extra 300 ms checks that no further packet arrives after the expected count is reached.
    Thread.sleep(300)
    assertEquals(expected, packets.get())
  }
}
