package com.jetbrains.rd.platform.codeWithMe.client.transport.connect

import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionCodes
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/**
 * Something a transport can be connected to; gives null when it makes no transport.
 */
interface ConnectionEndpoint {
  val name: String

  /**
   * Null means this endpoint made no transport.
   */
  suspend fun connect(lifetime: LifetimeDefinition): TransportInfo?
}

/**
 * An endpoint of one transport type, raced by the registry.
 */
interface TransportCreator : ConnectionEndpoint {
  /**
   * The type by which getCreatorsFor selects creators.
   */
  val transportType: ConnectionCodes
}

interface TransportRegistry {
  fun getCreators(): List<TransportCreator>

  fun addCreator(creator: TransportCreator)

  fun setCreators(creators: List<TransportCreator>)

  fun getCreatorsFor(transportType: ConnectionCodes): List<TransportCreator>

  /**
   * Null when no creator gave a transport.
   */
  suspend fun start(lifetime: Lifetime): TransportInfo?
}
