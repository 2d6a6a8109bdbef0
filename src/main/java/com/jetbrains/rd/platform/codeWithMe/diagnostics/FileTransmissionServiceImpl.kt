package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import java.io.File
import java.util.UUID

/**
 * The file transmission of a client app session, over its protocol model. It answers the other side's
 * `fetchFile` calls by sending the file asked for.
 */
internal class FileTransmissionServiceImpl private constructor(
  model: FileTransmissionModel,
  private val handler: FileTransmissionHandler,
) : FileTransmissionService(), FileTransmission by handler {
  /**
   * The handler and this service share the session's model, and the handler lives for the
   * session's lifetime.
   */
  constructor(session: ClientAppSession) :
    this(session.fileTransmissionModel, FileTransmissionHandler(session.lifetime, session.fileTransmissionModel))

  init {
    // A fetch starts the send and returns its request at once. The request carries the file name
    // and a fresh random id, so the asker knows which transfer to wait for.
    model.fetchFile.set { _, path ->
      val file = File(path)
      FileTransmissionRequest(file.name, UUID.randomUUID().toString()).also { handler.sendFileAsync(file, it) }
    }
  }
}
