/*
 * Serializable record where only key is required; absent optional fields decode as null.
 */
package com.jetbrains.codeWithMe.build

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionInfo2(
  val key: String,
  val alias: String? = null,
  val host: String? = null,
  val path: String? = null,
  val secret: String? = null,
  val note: String? = null
)
