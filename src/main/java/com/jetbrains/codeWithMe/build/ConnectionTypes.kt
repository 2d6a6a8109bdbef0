/*
 * Holds the serializable build-side connection types, plus two kotlinx serializers that write an
 * Endpoint and a URI as single strings.
 */
package com.jetbrains.codeWithMe.build

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.net.URI
import java.net.URISyntaxException

@Serializable
enum class ProtocolMode { TCP, QUIC, TURN }

@Serializable
data class ConnectionFlags(val value: Int = 0)

@Serializable
data class BundleInfo(val name: String, val version: String? = null)

@Serializable
data class Tag(val value: String)

@Serializable
data class AuthInfo(val user: String, val token: String? = null)

@Serializable
data class JreBuild(val version: String)

data class Endpoint(val host: String, val port: Int)

// An endpoint as "host:port".
object EndpointSerializer : KSerializer<Endpoint> {
  override val descriptor = PrimitiveSerialDescriptor("Endpoint", PrimitiveKind.STRING)

  /**
   * For example, Endpoint("h", 80) becomes "h:80".
   */
  override fun serialize(encoder: Encoder, value: Endpoint) = encoder.encodeString("${value.host}:${value.port}")

  override fun deserialize(decoder: Decoder): Endpoint {
    val text = decoder.decodeString()
    // Splits at the last colon, so "a:b:80" gives host "a:b" and port 80. Text with no colon or a
    // non-numeric port throws. ":80" gives an empty host.
    val port = text.substringAfterLast(':', "").toIntOrNull() ?: throw SerializationException("Not an endpoint: $text")
    return Endpoint(text.substringBeforeLast(':'), port)
  }
}

object UriSerializer : KSerializer<URI> {
  override val descriptor = PrimitiveSerialDescriptor("URI", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: URI) = encoder.encodeString(value.toString())

  override fun deserialize(decoder: Decoder): URI {
    val text = decoder.decodeString()
    return try {
      // A syntax error is rethrown as SerializationException, with the original as its cause.
      URI(text)
    } catch (e: URISyntaxException) {
      throw SerializationException("Not a URI: $text", e)
    }
  }
}
