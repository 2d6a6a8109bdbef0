package com.jetbrains.rd.platform.codeWithMe.registry

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.platform.codeWithMe.client.transport.connect.TransportInfo
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * The wire of one client: what is known of it, the session it belongs to, and the time it was last seen
 * disconnected.
 */
class WireEntry(private val entryInfo: EntryInfo) {
  class ClientInfo(
    val id: ClientId,
    val name: String,
    val displayName: String,
    val status: TransportInfo?,
    val memoryUsage: Long,
  )

  class Session(val lifetime: Lifetime)

  class EntryInfo(val info: ClientInfo, val session: Session)

  /**
   * Null while no disconnect time is recorded; volatile so every thread reads the latest write.
   */
  @Volatile
  private var timestamp: Long? = null

  fun info(): EntryInfo = entryInfo

  fun readTimestamp(): Long? = timestamp

  fun writeTimestamp(value: Long?) {
    timestamp = value
  }

  override fun toString(): String = "WireEntry(${entryInfo.info.displayName})"
}
