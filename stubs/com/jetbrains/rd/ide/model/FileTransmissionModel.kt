// Stand-in for the platform's protocol model of file transmission. A session put into the model is
// bound to the model's protocol.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.RdBindableBase
import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.framework.RdSignal
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.ViewableMap

data class FileTransmissionRequest(val name: String, val uuid: String)

class FileTransmissionChunk(val bytes: ByteArray, val eof: Boolean, val error: String?)

class FileTransmissionSession : RdBindableBase() {
  val chunk = RdSignal<FileTransmissionChunk>(this)
  val ack = RdSignal<Unit>(this)
  val ackLength = OptProperty<Long>()
}

class FileTransmissionModel(protocol: IProtocol) : RdBindableBase() {
  init {
    this.protocol = protocol
  }

  val sessions = object : ViewableMap<FileTransmissionRequest, FileTransmissionSession>() {
    override fun set(key: FileTransmissionRequest, value: FileTransmissionSession) {
      value.protocol = protocol
      super.set(key, value)
    }
  }
  val experimentalMode = OptProperty<Boolean>()
  val chunkSizeKB = OptProperty<Int>()
  val packetSizeKB = OptProperty<Int>()
  val ackSizeKB = OptProperty<Int>()
  val fetchFile = RdCall<String, FileTransmissionRequest?>()
}
