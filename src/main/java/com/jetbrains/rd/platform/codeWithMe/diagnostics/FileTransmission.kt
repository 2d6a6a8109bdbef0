package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.jetbrains.rd.ide.model.FileTransmissionRequest
import java.io.File
import java.util.concurrent.CompletableFuture

/**
 * Sends files to the other side of a session and receives files from it.
 */
interface FileTransmission {
  /**
   * Each call moves one file under one request; the result comes through the future.
   */
  fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit>

  fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File>

  // Asks the other side for one of its files and gives the received copy, or null.
  suspend fun fetchFile(remoteFileSystemIndependentPath: String): File?
}
