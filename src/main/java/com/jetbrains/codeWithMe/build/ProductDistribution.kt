/*
 * Holds one product distribution as a record that kotlinx.serialization can encode and decode,
 * with its name, version, build id, URLs, package flags, tags and optional extras.
 */
package com.jetbrains.codeWithMe.build

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, but the others must be present, including the
 * nullable clientUrl and jreUrl. Kotlin code reading clientId or jreUrl fails to compile because
 * of their error-level deprecation, yet the serializer still reads and writes them.
 */
@Serializable
data class ProductDistribution(
    val productName: String,
    val productVersion: String,
    val clientPackage: ConnectionFlags? = null,
    val jrePackage: ConnectionFlags? = null,
    val buildId: String,
    @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
    val clientId: String,
    val clientUrl: String?,
    @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
    val jreUrl: String?,
    val jreBuild: JreBuild? = null,
    val packages: List<ConnectionFlags>,
    val extraPackage: ConnectionFlags? = null,
    val bundle: BundleInfo? = null,
    val tags: Set<Tag>,
    val checksum: String? = null,
    val launchArgs: String? = null,
    val fallbackPackage: ConnectionFlags? = null,
)
