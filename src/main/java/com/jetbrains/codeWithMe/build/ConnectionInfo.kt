/*
 * Holds connection data as a kotlinx-serializable record, and both URIs and each endpoint element
 * are encoded through custom serializers.
 */
package com.jetbrains.codeWithMe.build

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Fields without defaults must be present when decoding, while the nullable ones default to null
 * and may be omitted.
 */
@Serializable
internal data class ConnectionInfo(
  val name: String,
  val description: String? = null,
  @Serializable(with = UriSerializer::class)
  val joinUri: URI,
  @Serializable(with = UriSerializer::class)
  val relayUri: URI,
  val auth: AuthInfo? = null,
  val capabilities: Set<Tag>,
  val sessionToken: String? = null,
  val endpoints: List<@Serializable(with = EndpointSerializer::class) Endpoint>,
  val port: Int? = null,
  val options: ConnectionFlags? = null,
)
