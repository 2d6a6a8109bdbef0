package com.jetbrains.codeWithMe.certificate

import java.security.Provider
import java.security.cert.CertPath
import java.security.cert.CertPathBuilder
import java.security.cert.CertPathBuilderSpi
import java.security.cert.CertPathValidator
import java.security.cert.CertPathValidatorSpi
import java.security.cert.CertStore
import java.security.cert.CertStoreParameters
import java.security.cert.CertStoreSpi
import java.security.cert.X509Certificate

/**
 * A validated chain: the client certificate and the path built to a trust anchor.
 */
class CertPathResult(val certificate: X509Certificate, val certPath: CertPath) {
  /**
   * The probe is the class's fully qualified name, so it changes if the class is renamed or moved.
   */
  companion object {
    // always-true test kept by the obfuscator: the validator's probe is never null
    @JvmStatic
    fun probe(): String = CertPathResult::class.java.name
  }
}

/**
 * A path failure may carry the exception that caused it, or only a message.
 */
class CertPathException : Exception {
  constructor(message: String) : super(message)
  constructor(message: String, cause: Throwable) : super(message, cause)
}

// The certificate store, path builder and path validator of the validator's own provider.
class CertStoreProvider(@Suppress("unused") val validator: CertificateChainValidator, spi: CertStoreSpi, provider: Provider,
                        type: String, parameters: CertStoreParameters) : CertStore(spi, provider, type, parameters)

/**
 * Same shape as CertStoreProvider, for the path builder of the validator's provider.
 */
class PathBuilderProvider(@Suppress("unused") val validator: CertificateChainValidator, spi: CertPathBuilderSpi, provider: Provider,
                          algorithm: String) : CertPathBuilder(spi, provider, algorithm)

/**
 * Same shape as CertStoreProvider, for the path validator of the validator's provider.
 */
class PathValidatorProvider(@Suppress("unused") val validator: CertificateChainValidator, spi: CertPathValidatorSpi, provider: Provider,
                            algorithm: String) : CertPathValidator(spi, provider, algorithm)
