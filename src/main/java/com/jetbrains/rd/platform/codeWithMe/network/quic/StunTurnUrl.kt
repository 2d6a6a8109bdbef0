package com.jetbrains.rd.platform.codeWithMe.network.quic

/**
 * The address of a STUN or TURN server; with no port, the protocol's default port.
 */
data class StunTurnUrl(val protocol: Protocol, val host: String, val port: Int? = null) {
  enum class Protocol { STUN, TURN }

  val portNotNull: Int get() = port ?: DEFAULT_PORT

  /**
   * Always shows a port, the default when none is set.
   */
  override fun toString(): String = "${protocol.name.lowercase()}:$host:$portNotNull"

  companion object {
    const val DEFAULT_PORT = 3478
  }
}
