// Stand-in for the IDE platform's client app session: the services of one connected client, and the
// protocol model shared with it.
package com.intellij.openapi.client

import com.intellij.openapi.components.ComponentManager
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.util.lifetime.Lifetime

open class ClientAppSession(val lifetime: Lifetime, val fileTransmissionModel: FileTransmissionModel) : ComponentManager()
