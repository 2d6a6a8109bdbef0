/*
 * Abstract file-transmission service registered per client application session, whose getInstance
 * resolves the implementation from that session's service container.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.platform.util.idea.LifetimedService

abstract class FileTransmissionService : LifetimedService(), FileTransmission {
  companion object {
    fun getInstance(session: ClientAppSession): FileTransmissionService {
      return session.service<FileTransmissionService>()
    }
  }
}
