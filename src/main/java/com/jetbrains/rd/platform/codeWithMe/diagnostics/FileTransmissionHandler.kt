/*
 * Moves files between the two ends of an rd protocol model, in both directions. A caller first
 * registers intent: sendFileAsync stores the file and its future in filesToSend, while
 * receiveFileAsync stores a future in filesToReceive and adds a session for the request to the
 * model's sessions map. The view in init runs for each session in that map and matches its request
 * against both maps, checking pending receives first. Each direction has a classic mode, where
 * every chunk waits for an ack, and an experimental mode, where packets stream until
 * unacknowledged bytes pass ackSize. Futures complete on success, on failure and on session
 * termination, and finished sessions are removed from the model.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.remoteDev.util.onTerminationOrNowSafe
import com.jetbrains.rd.framework.protocolOrThrow
import com.jetbrains.rd.ide.model.FileTransmissionChunk
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.FileTransmissionSession
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.util.catch
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rd.util.threading.asRdScheduler
import com.jetbrains.rdserver.clipboard.sanitiseRemoteFileNameSegment
import kotlinx.coroutines.future.await
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

private val LOG = logger<FileTransmissionHandler>()

internal class FileTransmissionHandler(
  private val lifetime: Lifetime,
  private val transmissionModel: FileTransmissionModel
) : FileTransmission {
  // Pending receive futures keyed by request. The entry is put on the protocol scheduler just
  // before the session is added, and it is removed when the session shows up in the view or during
  // cleanup.
  private val filesToReceive = ConcurrentHashMap<FileTransmissionRequest, CompletableFuture<File>>()
  // File and completion future for each registered send; the entry is removed once a session for
  // the same request appears, so sendFileAsync must run before that session arrives or the view
  // only logs an error.
  private val filesToSend = ConcurrentHashMap<FileTransmissionRequest, Pair<File, CompletableFuture<Unit>>>()
  // Built lazily, so only experimental transfers create it. It has zero core threads and at most
  // one thread that ends after one idle minute, and the sequential order keeps packet reads and
  // writes in arrival order.
  private val ioScheduler: IScheduler by lazy {
    ThreadPoolExecutor(0, 1, 1, TimeUnit.MINUTES, LinkedBlockingQueue())
      .asRdScheduler(ExecutionOrder.Sequential)
  }

  init {
    // The callback runs once per session entry, and sessionLt ends when that entry leaves the map
    // or the outer lifetime ends.
    transmissionModel.sessions.view(lifetime) { sessionLt, request, session ->
      val future = filesToReceive.remove(request)
      // A pending receive wins, so if both maps hold the request only the receive is handled and
      // the send entry stays.
      if (future != null) {
        if (isExperimentalMode) {
          handleReceiveExperimental(sessionLt, session, request, future)
        } else {
          handleReceive(sessionLt, session, request, future)
        }
        return@view
      }

      val fileToSendAndFuture = filesToSend.remove(request)
      // The request was registered by neither sendFileAsync nor receiveFileAsync, so the session
      // is left without a handler.
      if (fileToSendAndFuture == null) {
        LOG.error(decryptString(-1448847780 + -(-17654).toChar().code, 1448847780 + (-15335).toChar().code, 131968614026402L.toInt()) + request.name +
                  decryptString(-1448847780 + -(-17653).toChar().code, -1448847780 - 24869, 131968614026402L.toInt()) + request.uuid)
        return@view
      }
      val (fileToSend, onFileSent) = fileToSendAndFuture

      if (isExperimentalMode) {
        handleSendExperimental(sessionLt, session, fileToSend, onFileSent)
      } else {
        handleSend(sessionLt, session, request, fileToSend, onFileSent)
      }
    }
  }

  // Read afresh for every session, so a mode change affects only sessions that start later; an
  // unset property means classic mode.
  private val isExperimentalMode: Boolean
    get() = transmissionModel.experimentalMode.valueOrNull ?: false

  private val chunkSize: Int
    get() {
      // Example: unset gives 512 KB, which is 524288 bytes; a value of 4096 is clamped to 1024 and
      // gives 1048576 bytes; 0 becomes 1 KB.
      val chunkSizeKB = transmissionModel.chunkSizeKB.valueOrNull ?: 512
      val sanitizedChunkSizeKB = chunkSizeKB.coerceIn(1, 1024)
      return sanitizedChunkSizeKB * 1024
    }

  private val packetSize: Int
    get() {
      // Example: unset gives 16 KB, which is 16384 bytes per experimental packet; anything outside
      // 1..1024 KB is clamped.
      val packetSizeKB = transmissionModel.packetSizeKB.valueOrNull ?: 16
      val sanitizedPacketSizeKB = packetSizeKB.coerceIn(1, 1024)
      return sanitizedPacketSizeKB * 1024
    }

  private val ackSize: Long
    get() {
      // Clamped to 128 KB..16 MB and returned as a Long because it is compared with Long byte
      // counters; the default of 1024 KB gives 1048576.
      val ackSizeKB = transmissionModel.ackSizeKB.valueOrNull ?: 1024
      val sanitizedAckSizeKB = ackSizeKB.coerceIn(128, 16384)
      return sanitizedAckSizeKB * 1024L
    }

  // Only registers the file; no bytes move until the view in init sees a session for this request.
  override fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit> {
    LOG.info(decryptString(-1009501140 - -2897, -1009501140 - -1640, 112378828787858L.toInt()) + request.name + " " + request.uuid +
             decryptString(-1009501140 - -2896, 1009501140 - 7525, 112378828787858L.toInt()) + file +
             decryptString(-1009501140 - -2887, 1009501140 + 13389, 112378828787858L.toInt()))

    val onFileSent = CompletableFuture<Unit>()
    // The handler only logs. The method returns onFileSent itself rather than the handleAsync
    // stage, so callers see the original outcome.
    onFileSent.handleAsync { _, exception ->
      if (exception != null) LOG.warn(decryptString(-147191610 - 714, 147191610 - 7813, 12129134826035L.toInt()) + request.name + " " + request.uuid +
                                      decryptString(-147191610 - 713, 147191610 - 26618, 12129134826035L.toInt()) + exception.message, exception)
      else LOG.info(decryptString(-147191610 - 724, -147191610 - -1519, 12129134826035L.toInt()) + request.name + " " + request.uuid +
                    decryptString(-147191610 - 723, 147191610 - 18305, 12129134826035L.toInt()))
    }

    // A second call with an equal request replaces the earlier pair, and the earlier future is
    // never completed here.
    filesToSend[request] = file to onFileSent
    return onFileSent
  }

  override fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File> {
    LOG.info(decryptString(1620156270 - (-7046).toChar().code, -1620156270 - -(-14119).toChar().code, 75654228831511L.toInt()) + request.name +
             decryptString(1620156270 - (-7047).toChar().code, 1620156270 - (-5798).toChar().code, 75654228831511L.toInt()))

    val onFileReceived = CompletableFuture<File>()
    onFileReceived.handleAsync { receivedFile, exception ->
      if (exception != null) LOG.warn(decryptString(2127135030 + (-18396).toChar().code, -2127135030 + -(-16072).toChar().code, 111782986641049L.toInt()) + request.name + " " + request.uuid +
                                      decryptString(2127135030 + (-18395).toChar().code, 2127135030 + (-9660).toChar().code, 111782986641049L.toInt()) + exception.message, exception)
      else LOG.info(decryptString(2127135030 + (-18394).toChar().code, -2127135030 + -(-6293).toChar().code, 111782986641049L.toInt()) + request.name + " " + request.uuid)
    }

    // Both steps run on the protocol scheduler, and the future is stored before the session is
    // added, so the view finds it; with the order swapped, the view would look in filesToSend and
    // log an error.
    transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
      filesToReceive[request] = onFileReceived
      transmissionModel.sessions[request] = FileTransmissionSession()
    }

    return onFileReceived
  }

  // Coroutine cancellation surfaces from await as CancellationException; the metadata is cleaned
  // up and null returned, while any other failure propagates.
  suspend fun receiveFileAsyncCancellable(request: FileTransmissionRequest): File? {
    return try {
      receiveFileAsync(request).await()
    }
    catch (e: CancellationException) {
      cleanUpTransmissionMetadata(request)
      null
    }
  }

  override suspend fun fetchFile(remoteFileSystemIndependentPath: String): File? {
    // A null reply means the other end produced no request for this path.
    val request = transmissionModel.fetchFile.startSuspending(lifetime, remoteFileSystemIndependentPath)
    if (request == null) {
      LOG.warn(decryptString(1719114120 - 22945, -1719114120 - -26625, 52903688071196L.toInt()) + remoteFileSystemIndependentPath +
               decryptString(1719114120 - 22946, -1719114120 - -11739, 52903688071196L.toInt()))
      return null
    }

    // Any Throwable, cancellation included, ends up as a null result after cleanup.
    val receivedFile = try {
      receiveFileAsync(request).await()
    } catch (t: Throwable) {
      LOG.debug(decryptString(1719114120 - 22925, 1719114120 - 26276, 52903688071196L.toInt()) + remoteFileSystemIndependentPath, t)
      cleanUpTransmissionMetadata(request)
      null
    }

    // On success the entries are cleaned as well; the receive handlers may already have removed
    // the session, so this second removal just finds nothing.
    if (receivedFile != null) {
      LOG.debug(decryptString(1719114120 - 22947, -1719114120 - -27354, 52903688071196L.toInt()) + remoteFileSystemIndependentPath +
                decryptString(1719114120 - 22948, -1719114120 - -10859, 52903688071196L.toInt()) + receivedFile)
      cleanUpTransmissionMetadata(request)
    }

    return receivedFile
  }

  /*
  Cleans up the request:session entry of the model and the request:file map entry of a transmission that may not finish.
   */
  private fun cleanUpTransmissionMetadata(request: FileTransmissionRequest) {
    transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
      transmissionModel.sessions.remove(request)
    }
    // The ConcurrentHashMap is changed directly from the calling thread, while the model map
    // change goes through the protocol scheduler.
    filesToReceive.remove(request)
  }

  private fun handleReceive(sessionLt: Lifetime, session: FileTransmissionSession, request: FileTransmissionRequest, onFileReceived: CompletableFuture<File>) {
    val receivedFileName = sanitiseFileName(request.name)
    // The sanitised name is the prefix and the final argument asks for deletion on exit.
    val tempFile = FileUtil.createTempFile(receivedFileName, decryptString(1595252970 + (-11646).toChar().code, -1595252970 - 29167, 107789198926983L.toInt()), true)
    val stream = FileOutputStream(tempFile)
    // Chunks are written on the protocol's background scheduler. Firing ack for every non-final
    // chunk makes handleSend read the next one, so at most one chunk is in flight.
    session.chunk.adviseOn(sessionLt, session.protocolOrThrow.scheduler.asRdDispatcher.backgroundScheduler) {
      stream.write(it.bytes)

      if (!it.eof) {
        session.ack.fire(Unit)
        return@adviseOn
      }

      // A final chunk carrying an error means the sender failed; the partial temp file is deleted
      // on another thread and the future fails.
      val error = it.error
      LOG.debug(decryptString(-1640734260 + -(-12300).toChar().code, 1640734260 + 28698, 118559918016018L.toInt()) + error)

      if (error == null) {
        onFileReceived.complete(tempFile)
      }
      else {
        CompletableFuture.runAsync {
          catch { tempFile.delete() }
        }
        onFileReceived.completeExceptionally(IllegalStateException(
          decryptString(-1640734260 + -(-12307).toChar().code, 1640734260 + (-30716).toChar().code, 118559918016018L.toInt()) + error))
      }

      // Removing the session ends sessionLt, which runs the termination block below and closes the
      // stream.
      transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
        transmissionModel.sessions.remove(request)
      }
    }

    // This runs at once if sessionLt has already ended. completeExceptionally does nothing on an
    // already completed future, so only interrupted transfers report cancellation.
    sessionLt.onTerminationOrNowSafe {
      LOG.debug(decryptString(-24903300 + -(-28330).toChar().code, 24903300 + (-24245).toChar().code, 56380060641258L.toInt()) + request)
      catch { stream.close() }

      onFileReceived.completeExceptionally(CancellationException())
    }
  }

  /**
   * Sends the file in packets, pausing while the sent length runs ahead of the receiver's acknowledged length by more than the ack size.
   */
  private fun handleSendExperimental(sessionLt: Lifetime, session: FileTransmissionSession, fileToSend: File, onFileSent: CompletableFuture<Unit>) {
    // If the file cannot be opened, the helper sends an error chunk and fails onFileSent; the
    // function then returns.
    val inputStream = handleSendExperimentalCatchAndTerminateSession(session, onFileSent) { FileInputStream(fileToSend) } ?: return
    sessionLt.onTermination(inputStream)

    // One buffer is reused for every packet, so each fired chunk carries a copy trimmed to the
    // bytes actually read.
    val buffer = ByteArray(packetSize)
    var sentLength = 0L
    var ackPending = false

    // Reads and fires one packet and returns whether to continue. End of file is signalled by an
    // empty chunk, which handleReceiveExperimental treats as the end marker. Reading after end of
    // file and read failures both return false.
    fun sendPacket(): Boolean {
      return handleSendExperimentalCatchAndTerminateSession(session, onFileSent) {
        val readCount = inputStream.read(buffer)

        if (readCount < 0) {
          session.chunk.fire(FileTransmissionChunk(ByteArray(0), eof = false, null))
          onFileSent.complete(Unit)
          false // end session
        }
        else {
          session.chunk.fire(FileTransmissionChunk(buffer.copyOf(readCount), eof = false, null))
          sentLength += readCount
          true
        }
      } ?: false
    }

    // ackPending is recomputed on every call. Example with ackSize 1048576 and 16384-byte packets:
    // after 64 unacknowledged packets the progress equals the threshold, so one more is sent; at
    // 1064960 the progress exceeds it and sending pauses until ackLength changes.
    fun sendPacketIfPossible() {
      val ackProgress = sentLength - (session.ackLength.valueOrDefault(0))
      val ackThreshold = ackSize
      ackPending = ackProgress >= ackThreshold && ackProgress != ackThreshold

      // The read runs on ioScheduler, and the next decision hops to the Swing event thread, so
      // ackPending and sentLength are checked there between packets.
      if (!ackPending) ioScheduler.queue {
        val hasSentPacket = sendPacket()
        if (hasSentPacket) SwingUtilities.invokeLater {
          sendPacketIfPossible()
        }
        else {
          catch { inputStream.close() }
        }
      }
    }

    // A new ack restarts the loop only when it has paused; while it is running, the next
    // sendPacketIfPossible reads the new value itself.
    session.ackLength.advise(sessionLt) {
      if (ackPending) {
        sendPacketIfPossible()
      }
    }
    // Starts the first packet.
    sendPacketIfPossible()
  }

  private fun handleSend(
    sessionLt: Lifetime,
    session: FileTransmissionSession,
    request: FileTransmissionRequest,
    fileToSend: File,
    onFileSent: CompletableFuture<Unit>
  ) {
    // Nothing is open yet, so the close callback is empty; once opened, the stream is tied to
    // sessionLt so it closes when the session ends.
    val inputStream = handleSendCatchAndTerminateSession(session, onFileSent, { FileInputStream(fileToSend).also { sessionLt.onTermination(it) } }, {}) ?: return

    val buffer = ByteArray(chunkSize)
    // The first chunk goes out at once; each later chunk is read when the receiver fires ack, and
    // no ack subscription is made if the file ended already.
    val hasNext = handleSendSendNext(inputStream, buffer, session, onFileSent)
    if (hasNext) {
      session.ack.advise(sessionLt) { handleSendSendNext(inputStream, buffer, session, onFileSent) }
    }
    sessionLt.onTermination {
      LOG.debug(decryptString(-897043080 - 11525, -897043080 - -13892, 103191781302202L.toInt()) + request +
                decryptString(-897043080 - 11526, 897043080 + 10051, 103191781302202L.toInt()) + fileToSend)
    }
  }

  private fun handleSendSendNext(
    inputStream: FileInputStream,
    buffer: ByteArray,
    session: FileTransmissionSession,
    onFileSent: CompletableFuture<Unit>
  ): Boolean {
    // At end of file the final chunk is marked eof, the stream closes straight away and the future
    // completes. On a failure the stream is closed by the callback passed below.
    return handleSendCatchAndTerminateSession(session, onFileSent, {
      val read = inputStream.read(buffer)

      if (read < 0) {
        session.chunk.fire(FileTransmissionChunk(ByteArray(0), eof = true, null))
        catch { inputStream.close() }
        onFileSent.complete(Unit)
        false // end session
      }
      else {
        session.chunk.fire(FileTransmissionChunk(buffer.copyOf(read), eof = false, null))
        true
      }
    }, {
      catch { inputStream.close() }
    }) ?: false
  }

  private fun handleReceiveExperimental(
    sessionLt: Lifetime,
    session: FileTransmissionSession,
    request: FileTransmissionRequest,
    onFileReceived: CompletableFuture<File>,
  ) {
    // Failures to create the temp file or open its stream fail onFileReceived and remove the
    // session instead of throwing.
    val tempFile = handleReceiveExperimentalCatchAndReportFailure(onFileReceived, request) {
      sanitiseFileName(request.name).let {
        FileUtil.createTempFile(it, decryptString(-1523950890 - -(-32044).toChar().code, -1523950890 - -16411, 139278723385965L.toInt()), true)
      }
    } ?: return
    val outputStream = handleReceiveExperimentalCatchAndReportFailure(onFileReceived, request) { FileOutputStream(tempFile) } ?: return

    var bytesWritten = 0L

    // Chunks are written on the single-thread ioScheduler, so writes keep their order and run
    // behind one another.
    session.chunk.adviseOn(sessionLt, ioScheduler) {
      // An empty chunk ends the transfer. The stream is closed before the future completes, so the
      // file is fully flushed when callers read it.
      if (it.bytes.isEmpty()) {
        handleReceiveExperimentalCatchAndReportFailure(onFileReceived, request) {
          outputStream.close()
        } ?: return@adviseOn
        handleReceiveExperimentalTerminateSession(request)

        val error = it.error
        if (error == null) {
          onFileReceived.complete(tempFile)
        }
        else {
          catch { tempFile.delete() }
          onFileReceived.completeExceptionally(IllegalStateException(
            decryptString(1792644390 - 9952, 1792644390 - 24016, 132442113882527L.toInt()) + error))
        }
      }
      else {
        handleReceiveExperimentalCatchAndReportFailure(onFileReceived, request) { outputStream.write(it.bytes) } ?: return@adviseOn
        bytesWritten += it.bytes.size
        // Acks are sent only after at least half of ackSize has arrived since the last published
        // value. Example: with ackSize 1048576 this is 524288 bytes, so with 16 KB packets about
        // every 32 packets; the sender pauses only beyond a full ackSize, so these acks keep it
        // moving.
        if (bytesWritten - (session.ackLength.valueOrDefault(0)) < ackSize / 2) {
          return@adviseOn
        }
        session.ackLength.set(bytesWritten)
      }
    }

    // queued behind the packet being written, so that a file already completed stays completed
    sessionLt.onTerminationOrNowSafe {
      ioScheduler.queue {
        catch { outputStream.close() }
        onFileReceived.completeExceptionally(CancellationException())
      }
    }
  }

  private fun handleReceiveExperimentalTerminateSession(request: FileTransmissionRequest) {
    // queue, unlike invokeOrQueue, always defers, so the removal runs after the current handler
    // even when called on the protocol thread.
    transmissionModel.protocolOrThrow.scheduler.queue {
      transmissionModel.sessions.remove(request)
    }
  }

  // Only IOException is caught; a null result tells the caller to stop, after the session has been
  // scheduled for removal and the future failed.
  private fun <R> handleReceiveExperimentalCatchAndReportFailure(
    onFileReceived: CompletableFuture<File>,
    request: FileTransmissionRequest,
    block: () -> R
  ): R? {
    return try {
      block.invoke()
    }
    catch (e: IOException) {
      handleReceiveExperimentalTerminateSession(request)

      onFileReceived.completeExceptionally(e)
      null
    }
  }

  // The name and its extension are sanitised separately and joined, and the result becomes the
  // temp file prefix.
  private fun sanitiseFileName(receivedFileName: String): String {
    val fileExtension = FileUtilRt.getExtension(receivedFileName)
    val fileNameWithoutExtension = FileUtilRt.getNameWithoutExtension(receivedFileName)
    return sanitiseRemoteFileNameSegment(fileNameWithoutExtension) + sanitiseRemoteFileNameSegment(fileExtension)
  }

  // On an IOException, the receiver gets an empty chunk that carries the error text, which it
  // treats as the end of a failed transfer, and the send future fails.
  private fun <R> handleSendExperimentalCatchAndTerminateSession(
    session: FileTransmissionSession,
    onFileSent: CompletableFuture<Unit>,
    block: () -> R
  ): R? {
    return try {
      block.invoke()
    }
    catch (e: IOException) {
      session.chunk.fire(FileTransmissionChunk(ByteArray(0), false, e.toString()))
      onFileSent.completeExceptionally(e)
      null
    }
  }

  // Every Throwable is caught. The stream is closed through the callback, and an eof chunk naming
  // the exception class and message is fired, so handleReceive fails its future.
  private fun <R> handleSendCatchAndTerminateSession(
    session: FileTransmissionSession,
    onFileSent: CompletableFuture<Unit>,
    block: () -> R,
    closeStream: () -> Unit,
  ): R? {
    return try {
      block.invoke()
    }
    catch (e: Throwable) {
      closeStream.invoke()

      session.chunk.fire(FileTransmissionChunk(ByteArray(0), true,
        e.javaClass.name + decryptString(1256437020 + (-4146).toChar().code, 1256568090 - (-4272).toChar().code, 138975295271704L.toInt()) + e.message))
      onFileSent.completeExceptionally(e)
      null
    }
  }

  companion object {
    /**
     * Raw table entries, filled once by the init block below.
     */
    private val encodedStrings: Array<String?>
    /**
     * Per-slot cache of decoded strings, filled on first use by decryptString.
     */
    private val decodedStrings: Array<String?>

    // Builds the encoded string table from length-prefixed segments of the two data parts.
    init {
      val strings = arrayOfNulls<String>(49)
      var count = 0
      var data = ""
      var dataLength = data.length
      var segmentLength = 8
      var position = -1
      var charKey = 30
      var lastPart = false
      // position starts one before each segment's length character, so the increment steps past it
      // to the segment's first character.
      while (true) {
        position++
        if (data.isEmpty()) break
        val chars = data.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          // Each character is XORed with charKey combined with a seven-step repeating mask chosen
          // by its position within the segment.
          val mask = when (index % 7) {
            0 -> 30
            1 -> 14
            2 -> 50
            3 -> 123
            4 -> 36
            5 -> 27
            else -> 21
          }
          chars[index] = (chars[index].code xor (charKey xor mask)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += segmentLength
        if (position < dataLength) {
          // The character right after a segment gives the next segment's length; when the data
          // runs out, the loop moves to the second part with a new key and a starting length of 5,
          // then stops after it.
          segmentLength = data[position].code
          continue
        }
        if (lastPart) break
        data = ""
        dataLength = data.length
        segmentLength = 5
        position = -1
        charKey = 51
        lastPart = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(49)
    }

    // Decodes the table entry selected by the arguments once and caches it.
    private fun decryptString(index: Int, key: Int, seed: Int): String {
      // The slot comes from the low 16 bits of index XOR seed XOR a fixed constant, so different
      // argument triples can select the same entry.
      val slot = (index xor seed xor 0xffffd7e9.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        // An empty table entry yields an empty string.
        val chars = (encodedStrings[slot] ?: return "").toCharArray()
        // The low byte of the entry's first character selects a shift from a fixed byte table.
        val shift = when (chars[0].code and 0xff) {
          0 -> 180; 1 -> 247; 2 -> 20; 3 -> 73; 4 -> 245; 5 -> 143; 6 -> 197; 7 -> 243; 8 -> 21; 9 -> 249
          10 -> 107; 11 -> 203; 12 -> 26; 13 -> 252; 14 -> 133; 15 -> 181; 16 -> 51; 17 -> 145; 18 -> 182; 19 -> 95
          20 -> 161; 21 -> 68; 22 -> 65; 23 -> 149; 24 -> 7; 25 -> 129; 26 -> 215; 27 -> 184; 28 -> 29; 29 -> 76
          30 -> 82; 31 -> 212; 32 -> 216; 33 -> 5; 34 -> 230; 35 -> 150; 36 -> 103; 37 -> 231; 38 -> 221; 39 -> 12
          40 -> 214; 41 -> 126; 42 -> 106; 43 -> 43; 44 -> 244; 45 -> 189; 46 -> 0; 47 -> 240; 48 -> 206; 49 -> 155
          50 -> 13; 51 -> 92; 52 -> 118; 53 -> 196; 54 -> 179; 55 -> 233; 56 -> 79; 57 -> 137; 58 -> 104; 59 -> 25
          60 -> 205; 61 -> 147; 62 -> 70; 63 -> 58; 64 -> 16; 65 -> 6; 66 -> 11; 67 -> 84; 68 -> 39; 69 -> 222
          70 -> 1; 71 -> 176; 72 -> 171; 73 -> 47; 74 -> 208; 75 -> 71; 76 -> 35; 77 -> 45; 78 -> 134; 79 -> 152
          80 -> 211; 81 -> 60; 82 -> 108; 83 -> 64; 84 -> 199; 85 -> 37; 86 -> 185; 87 -> 48; 88 -> 226; 89 -> 9
          90 -> 46; 91 -> 91; 92 -> 229; 93 -> 218; 94 -> 28; 95 -> 78; 96 -> 40; 97 -> 254; 98 -> 146; 99 -> 219
          100 -> 81; 101 -> 228; 102 -> 239; 103 -> 74; 104 -> 251; 105 -> 227; 106 -> 178; 107 -> 138; 108 -> 121; 109 -> 173
          110 -> 242; 111 -> 50; 112 -> 14; 113 -> 237; 114 -> 198; 115 -> 175; 116 -> 116; 117 -> 223; 118 -> 105; 119 -> 131
          120 -> 170; 121 -> 204; 122 -> 195; 123 -> 235; 124 -> 120; 125 -> 17; 126 -> 255; 127 -> 41; 128 -> 115; 129 -> 154
          130 -> 30; 131 -> 158; 132 -> 54; 133 -> 100; 134 -> 8; 135 -> 67; 136 -> 72; 137 -> 128; 138 -> 183; 139 -> 93
          140 -> 18; 141 -> 144; 142 -> 34; 143 -> 19; 144 -> 188; 145 -> 24; 146 -> 101; 147 -> 90; 148 -> 186; 149 -> 225
          150 -> 62; 151 -> 113; 152 -> 3; 153 -> 127; 154 -> 135; 155 -> 23; 156 -> 142; 157 -> 86; 158 -> 177; 159 -> 111
          160 -> 61; 161 -> 125; 162 -> 163; 163 -> 220; 164 -> 102; 165 -> 236; 166 -> 192; 167 -> 42; 168 -> 151; 169 -> 63
          170 -> 207; 171 -> 88; 172 -> 110; 173 -> 59; 174 -> 157; 175 -> 2; 176 -> 123; 177 -> 136; 178 -> 201; 179 -> 99
          180 -> 232; 181 -> 122; 182 -> 141; 183 -> 246; 184 -> 210; 185 -> 119; 186 -> 172; 187 -> 89; 188 -> 77; 189 -> 36
          190 -> 241; 191 -> 27; 192 -> 234; 193 -> 33; 194 -> 164; 195 -> 168; 196 -> 238; 197 -> 112; 198 -> 10; 199 -> 165
          200 -> 38; 201 -> 15; 202 -> 66; 203 -> 53; 204 -> 94; 205 -> 114; 206 -> 162; 207 -> 253; 208 -> 160; 209 -> 217
          210 -> 83; 211 -> 209; 212 -> 139; 213 -> 32; 214 -> 156; 215 -> 213; 216 -> 132; 217 -> 85; 218 -> 87; 219 -> 124
          220 -> 140; 221 -> 44; 222 -> 96; 223 -> 191; 224 -> 169; 225 -> 55; 226 -> 31; 227 -> 250; 228 -> 22; 229 -> 52
          230 -> 190; 231 -> 174; 232 -> 200; 233 -> 80; 234 -> 49; 235 -> 97; 236 -> 4; 237 -> 193; 238 -> 130; 239 -> 153
          240 -> 187; 241 -> 224; 242 -> 69; 243 -> 148; 244 -> 167; 245 -> 57; 246 -> 166; 247 -> 56; 248 -> 117; 249 -> 98
          250 -> 75; 251 -> 159; 252 -> 194; 253 -> 202; 254 -> 248
          else -> 109
        }
        // The low and second bytes of key XOR seed, each reduced by the shift and wrapped into
        // 0..255, seed separate keys for even and odd positions.
        val mixedKey = key xor seed
        var evenKey = (mixedKey and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Each decoded character feeds its key: the key is rotated right by three bits within a
        // byte and XORed with that character, so every position depends on the ones before it.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // The decoded value is interned and cached, so later calls for the same slot skip
        // decoding.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
