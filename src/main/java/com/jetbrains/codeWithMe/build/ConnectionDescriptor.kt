/*
 * Holds one connection's description as an immutable serializable record: name, title, mode,
 * source and target are required, secure defaults to false, and every other field is optional and
 * defaults to null.
 */
package com.jetbrains.codeWithMe.build

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, a field that has a default can be missing from the input and then
 * takes that default.
 */
@Serializable
data class ConnectionDescriptor(
  val name: String,
  val title: String,
  val mode: ProtocolMode,
  val address: String? = null,
  val hint: String? = null,
  val source: ConnectionFlags,
  val target: ConnectionFlags,
  val secure: Boolean = false,
  val endpoints: List<ConnectionFlags>? = null,
  val fallback: ConnectionFlags? = null,
  val options: BundleInfo? = null,
  val tags: Set<Tag>? = null,
  val verified: Boolean? = null,
  val note: String? = null,
  val properties: Map<String, String>? = null,
  val comment: String? = null,
  val active: Boolean? = null
)
