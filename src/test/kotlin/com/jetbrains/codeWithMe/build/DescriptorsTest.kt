/*
 * Checks that the build's descriptor types survive a JSON round trip with the default
 * kotlinx.serialization Json, and that malformed URIs or endpoints are rejected when decoded. Each
 * round trip encodes an instance, decodes it back and compares the two with data-class equality.
 * Any field that is dropped, or that decodes to a different value, therefore fails the comparison.
 * The failing cases start from a valid encoding and patch one quoted string in it, so only the
 * patched value is invalid.
 */
package com.jetbrains.codeWithMe.build

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class DescriptorsTest {
  private val flags = ConnectionFlags(3)
  private val tags = setOf(Tag("relay"))

  @Test
  fun `each descriptor round-trips through JSON`() {
    val descriptor = ConnectionDescriptor("n", "t", ProtocolMode.QUIC, source = flags, target = flags, endpoints = listOf(flags),
                                          options = BundleInfo("b", "1"), tags = tags, properties = mapOf("k" to "v"))
    assertEquals(descriptor, Json.decodeFromString<ConnectionDescriptor>(Json.encodeToString(descriptor)))

    val info = ConnectionInfo("n", joinUri = URI("tcp://127.0.0.1:5990/join?x=1"), relayUri = URI("turn:127.0.0.1"),
                              auth = AuthInfo("u", "t"), capabilities = tags, endpoints = listOf(Endpoint("127.0.0.1", 5990), Endpoint("::1", 1)))
    val json = Json.encodeToString(info)
    // Pins the wire form: the endpoint is written as a plain "host:port" string and the URI as its
    // text, not as nested objects.
    assertEquals(true, "\"127.0.0.1:5990\"" in json && "\"tcp://127.0.0.1:5990/join?x=1\"" in json, json)
    assertEquals(info, Json.decodeFromString<ConnectionInfo>(json))

    val info2 = ConnectionInfo2("k", host = "h")
    assertEquals(info2, Json.decodeFromString<ConnectionInfo2>(Json.encodeToString(info2)))

    val distribution = ProductDistribution("p", "1.0", buildId = "b", clientId = "c", clientUrl = null, jreUrl = "j",
                                           jreBuild = JreBuild("17"), packages = listOf(flags), tags = tags)
    assertEquals(distribution, Json.decodeFromString<ProductDistribution>(Json.encodeToString(distribution)))
  }

  @Test
  fun `bad URIs and endpoints fail to decode`() {
    val good = Json.encodeToString(ConnectionInfo("n", joinUri = URI("a:b"), relayUri = URI("c:d"), capabilities = emptySet(), endpoints = emptyList()))
    // The exact-match replace works because the default Json writes no spaces. The patched text is
    // not a valid URI, and the failure must come out as SerializationException.
    assertFailsWith<SerializationException> { Json.decodeFromString<ConnectionInfo>(good.replace("\"a:b\"", "\"a b:\"")) }
    assertFailsWith<SerializationException> {
      Json.decodeFromString<ConnectionInfo>(good.replace("\"endpoints\":[]", "\"endpoints\":[\"host-without-port\"]"))
    }
  }
}
