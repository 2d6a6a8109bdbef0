/*
 * Builds and checks an X.509 certificate path for a client certificate. A factory object, cast to
 * CertificateFactory, parses the CRL data, the client certificate, the anchor certificates and the
 * intermediate certificates. BouncyCastle PKIX builder and validator SPIs, handed to
 * CertStoreProvider, PathBuilderProvider and PathValidatorProvider, then build and validate the
 * path. Nearly every library call goes through a Method that ModelReflection looks up from a
 * numeric id and a shared key, and each InvocationTargetException is unwrapped so the callee's own
 * exception reaches the outer handler. Around the PKIX step the method runs its own date,
 * key-usage and common-name, and CRL checks. Whether CertPathResult.probe() returns null switches
 * many of these steps onto shorter branches.
 */
package com.jetbrains.codeWithMe.certificate;

import com.jetbrains.codeWithMe.model.ModelReflection;
import com.jetbrains.rd.platform.codeWithMe.session.ConnectionStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.CertStoreCollectionSpi;
import org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi;
import org.bouncycastle.jce.provider.PKIXCertPathValidatorSpi;
import org.jetbrains.annotations.NotNull;

/**
 * Each instance holds the inputs given to its constructor. The string tables and name constants
 * are static and shared by all instances. buildCertPath writes no fields, so the only state that
 * outlives a call is the decodeString cache.
 */
public class CertificateChainValidator {
  private static final String errorPrefix;
  private static final String algorithmName;
  /**
   * Public and static, so other classes can read it without an instance; it is assigned only in
   * the static initializer below.
   */
  public static final String providerName;
  /**
   * Array handed to the constructor, kept by reference with no copy, so later changes the caller
   * makes to that array are visible through this field.
   */
  private final byte[] crlBytes;
  /**
   * Fixed at construction and never reassigned.
   */
  private final boolean checkIssuerCommonName;
  /**
   * Indexed by decodeString. A null slot here makes decodeString return at once, without decoding
   * or caching anything.
   */
  private static final String[] encryptedStrings;
  /**
   * Parallel cache for encryptedStrings: slot i holds the decoded, interned form of
   * encryptedStrings[i] once decodeString has produced it, so each slot is decoded at most once.
   */
  private static final String[] decryptedStrings;

  static {
    // the encoded string table is empty in this build: every entry is looked up as empty text
    encryptedStrings = new String[18];
    // Both tables have 18 slots, and decodeString uses one computed index for both arrays, so the
    // two lengths must stay equal.
    decryptedStrings = new String[18];
    errorPrefix = "";
    algorithmName = "";
    providerName = "";
  }

  /**
   * Stores both arguments as given and does no parsing or checking, so a null or malformed array
   * is accepted here and any problem shows up only when buildCertPath runs.
   */
  public CertificateChainValidator(byte[] crlBytes, boolean checkIssuerCommonName) {
    this.crlBytes = crlBytes;
    this.checkIssuerCommonName = checkIssuerCommonName;
  }

  /**
   * Parses certificateBytes as the client certificate and builds a path from it to one of the
   * anchor certificates, then validates that path. It returns the certificate and the path
   * together in a CertPathResult. intermediateCertificates feeds extra certificates to the cert
   * store. When a probe result exists, isAnyPolicy set to true makes the validity check run
   * against the current time instead of pinning the PKIX date. Every failure leaves as
   * CertPathException: ones raised inside pass through unchanged, and all others are wrapped with
   * their message appended.
   */
  @NotNull
  public final CertPathResult buildCertPath(final byte[] certificateBytes,
                                            Collection<byte[]> intermediateCertificates,
                                            boolean isAnyPolicy) throws CertPathException {
    // The same value goes to every ModelReflection lookup in this method, and its low 32 bits,
    // through the (int) cast, go to every decodeString call.
    long key = 66116694166699L;
    // Tested at many points below. A null result sends the method down alternate branches that
    // skip some checks and stop several loops after their first pass.
    String probeResult = CertPathResult.probe();
    try {
      // The single argument for the factory call is a string decoded from the static table.
      Object[] factoryArgs = ModelReflection.arguments(decodeString(-32374290 - 1002, 32374290 + 24862, (int) key));
      Method getFactory = ModelReflection.method(-3461890328764418327L, key);
      CertificateFactory factory;
      try {
        // Invoked with a null target, so the looked-up method must be static. A result of another
        // type fails the cast with ClassCastException, which the outer catch wraps.
        factory = (CertificateFactory) getFactory.invoke(null, factoryArgs);
      } catch (InvocationTargetException e) {
        // Rethrowing the target exception lets the outer handlers see the callee's real exception,
        // such as a parsing error, instead of InvocationTargetException. Every invoke below
        // repeats this pattern.
        throw e.getTargetException();
      }

      // Reads a byte-array field of this instance through ModelReflection and streams it to the
      // factory. A null field makes ByteArrayInputStream throw NullPointerException, which ends up
      // as CertPathException.
      Object[] crlArgs = ModelReflection.arguments(
          new ByteArrayInputStream((byte[]) ModelReflection.field(-4013916301425993578L, key).get(this)));
      Method generateCrls = ModelReflection.method(-3473614044303382539L, key);
      Collection crls;
      try {
        // The parsed collection is kept for the revocation loop at the end, which runs only after
        // the path has been built and validated.
        crls = (Collection) generateCrls.invoke(factory, crlArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] clientCertArgs = ModelReflection.arguments(new ByteArrayInputStream(certificateBytes));
      // This lookup id is also used for each anchor and each intermediate, so all three kinds of
      // input are parsed by the same method.
      Method generateClientCert = ModelReflection.method(-3473591505756826555L, key);
      Object clientCertObject;
      try {
        clientCertObject = generateClientCert.invoke(factory, clientCertArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Cast after the call, so input that parses to a non-X.509 certificate fails here with
      // ClassCastException.
      X509Certificate clientCert = (X509Certificate) clientCertObject;

      // Collected as plain certificates first and turned into TrustAnchor objects once the set is
      // complete. The HashSet drops an anchor equal to one already added, and the set is later
      // used to keep anchors out of the cert store.
      Set<X509Certificate> trustAnchors = new HashSet<>();
      // The anchor bytes come from a collection field of this instance read through
      // ModelReflection, not from a parameter. An empty collection leaves the set empty, and
      // building the parameters then fails.
      for (byte[] certificateChainItem : (Collection<byte[]>) ModelReflection.field(-4013879238981013359L, key).get(this)) {
        Object[] anchorArgs = ModelReflection.arguments(new ByteArrayInputStream(certificateChainItem));
        Method generateAnchor = ModelReflection.method(-3473591505756826555L, key);
        Object anchor;
        try {
          anchor = generateAnchor.invoke(factory, anchorArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        trustAnchors.add((X509Certificate) anchor);
        // With no probe result, ConnectionStatus.report receives a zero-filled array of length
        // three, and only the first anchor is kept.
        if (probeResult == null) {
          ConnectionStatus.report(new int[3]);
          break;
        }
      }

      // Passed below to PKIXBuilderParameters as the target constraints. The reflective call that
      // follows configures it with clientCert.
      X509CertSelector targetCertSelector = new X509CertSelector();
      Object[] selectorArgs = ModelReflection.arguments(clientCert);
      Method setCertificate = ModelReflection.method(-3473497011230168523L, key);
      try {
        setCertificate.invoke(targetCertSelector, selectorArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      // Each anchor is wrapped with null name constraints. PKIXBuilderParameters throws
      // InvalidAlgorithmParameterException on an empty anchor set, and the outer catch turns that
      // into CertPathException.
      PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors.stream().map(cert -> new TrustAnchor(cert, null)).collect(Collectors.toSet()), targetCertSelector);
      // Boxed false is the only argument of the reflective call made on params just below.
      Object[] revocationArgs = ModelReflection.arguments(false);
      Method setRevocationEnabled = ModelReflection.method(-3473450158651053010L, key);
      try {
        setRevocationEnabled.invoke(params, revocationArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      boolean singleCertificate;
      // This branch runs only when a probe result exists and isAnyPolicy is false. Otherwise the
      // else branch compares the certificate's dates with the current time itself.
      if (probeResult != null && !isAnyPolicy) {
        // validate the chain at the certificate's start date instead of the current time
        Object[] notBeforeArgs = ModelReflection.noArguments();
        Method getNotBefore = ModelReflection.method(-3477539980494472254L, key);
        Object validationDate;
        try {
          validationDate = getNotBefore.invoke(clientCert, notBeforeArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // The object returned by the first reflective call on clientCert is passed unchanged as
        // the argument of the second call, made on params.
        Object[] dateArgs = ModelReflection.arguments(validationDate);
        Method setDate = ModelReflection.method(-3473933807467326759L, key);
        try {
          setDate.invoke(params, dateArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // True when no intermediates were given, which lets the store below hold only clientCert.
        // Example: an empty list gives true, while a list of two byte arrays gives false and sends
        // the store through the parsing loop.
        singleCertificate = intermediateCertificates.isEmpty();
      } else {
        //check certificate expiration and time validity
        Date currentDate = new Date();
        Object[] notBeforeArgs = ModelReflection.noArguments();
        Method getNotBefore = ModelReflection.method(-3477539980494472254L, key);
        Date notBefore;
        try {
          notBefore = (Date) getNotBefore.invoke(clientCert, notBeforeArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // Without a probe result, singleCertificate comes from comparing the two dates rather than
        // from the intermediate list, and no date here can raise an exception. The value has no
        // effect, because the single-element store also requires a probe result.
        if (probeResult == null) {
          Object[] notAfterArgs = ModelReflection.noArguments();
          Method getNotAfter = ModelReflection.method(-3477422310434558902L, key);
          Date notAfter;
          try {
            notAfter = (Date) getNotAfter.invoke(clientCert, notAfterArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          // True when the start precedes the end. Equal dates give false.
          singleCertificate = notBefore.before(notAfter);
        } else {
          // The null checks let a certificate that lacks one of the dates skip that comparison.
          // The date is then fetched a second time with the same lookup id, and that second value
          // is the one compared.
          if (notBefore != null) {
            Object[] startArgs = ModelReflection.noArguments();
            Method getStart = ModelReflection.method(-3477539980494472254L, key);
            Date startDate;
            try {
              startDate = (Date) getStart.invoke(clientCert, startArgs);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
            // Fails only when now is strictly before the start, so a start equal to now passes.
            if (currentDate.before(startDate)) {
              throw rethrown(new CertPathException(decodeString(-32374290 - 1001, 32374290 + 822, (int) key)));
            }
          }
          Object[] notAfterArgs = ModelReflection.noArguments();
          Method getNotAfter = ModelReflection.method(-3477422310434558902L, key);
          Date notAfter;
          try {
            notAfter = (Date) getNotAfter.invoke(clientCert, notAfterArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          if (notAfter != null) {
            Object[] endArgs = ModelReflection.noArguments();
            Method getEnd = ModelReflection.method(-3477422310434558902L, key);
            Date endDate;
            try {
              endDate = (Date) getEnd.invoke(clientCert, endArgs);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
            // Fails when now is at or after the end, because Date.before is strict. A certificate
            // is therefore rejected at the exact instant of its end date.
            if (!currentDate.before(endDate)) {
              throw rethrown(new CertPathException(decodeString(-32374290 - 996, 32374290 + 25304, (int) key)));
            }
          }
          // Same rule as in the date-pinning branch: true exactly when the intermediate list is
          // empty.
          singleCertificate = intermediateCertificates.isEmpty();
        }
      }

      //collect the certificates for the cert store, skipping trusted ones
      Set<Certificate> certs;
      // Only the probe branch with no intermediates uses the immutable single-element set. Every
      // other case builds a mutable set that starts with clientCert.
      if (singleCertificate && probeResult != null) {
        certs = Collections.singleton(clientCert);
      } else {
        certs = new HashSet<>();
        certs.add(clientCert);

        // Each intermediate is parsed even when it is later left out, so one malformed entry fails
        // the whole call.
        for (byte[] storeCertBytes : intermediateCertificates) {
          Object[] storeCertArgs = ModelReflection.arguments(new ByteArrayInputStream(storeCertBytes));
          Method generateStoreCert = ModelReflection.method(-3473591505756826555L, key);
          Certificate intermediateCertificate;
          try {
            intermediateCertificate = (Certificate) generateStoreCert.invoke(factory, storeCertArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          // An intermediate equal to an anchor is left out of the store, because HashSet.contains
          // uses certificate equality. With no probe result nothing is added, and the loop stops
          // after parsing the first entry.
          if (probeResult != null && !trustAnchors.contains(intermediateCertificate)) {
            certs.add(intermediateCertificate);
          }
          if (probeResult == null) break;
        }
      }

      // The store parameters wrap the same certs set that the revocation loop at the end walks.
      // The certificates checked against the CRLs are exactly the ones offered to the builder.
      CollectionCertStoreParameters certStoreParameters = new CollectionCertStoreParameters(certs);
      CertStoreCollectionSpi certCollectionStore = new CertStoreCollectionSpi(certStoreParameters);
      // CertStoreProvider receives this validator, the collection-store SPI, a
      // BouncyCastleProvider read from a static field, a decoded name and the parameters. The
      // resulting object is the argument of the reflective call on params that follows.
      Object[] certStoreArgs = ModelReflection.arguments(new CertStoreProvider(this, certCollectionStore,
          (BouncyCastleProvider) ModelReflection.field(-4014364525499321557L, key).get(null),
          decodeString(-32374290 - 995, 32374290 + 10492, (int) key), certStoreParameters));
      Method addCertStore = ModelReflection.method(-3473873577202637094L, key);
      try {
        addCertStore.invoke(params, certStoreArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      // A new builder SPI is created on every call, so calls share no builder state.
      PKIXCertPathBuilderSpi builderSpi = new PKIXCertPathBuilderSpi();
      PathBuilderProvider certPathBuilderProvider = new PathBuilderProvider(this, builderSpi,
          (BouncyCastleProvider) ModelReflection.field(-4014364525499321557L, key).get(null),
          decodeString(-32374290 - 998, 32374290 + 2197, (int) key));

      // The validator SPI is created fresh on every call as well, and is wrapped with the same
      // static provider as the builder and the store.
      PKIXCertPathValidatorSpi validatorSpi = new PKIXCertPathValidatorSpi();
      PathValidatorProvider certPathValidatorProvider = new PathValidatorProvider(this, validatorSpi,
          (BouncyCastleProvider) ModelReflection.field(-4014364525499321557L, key).get(null),
          decodeString(-32374290 - 997, -32374290 - 15618, (int) key));

      Object[] buildArgs = ModelReflection.arguments(params);
      Method build = ModelReflection.method(-3473783762812474604L, key);
      Object builderResult;
      try {
        // Path building runs through the wrapper object with params. When no path to an anchor can
        // be found, the builder throws, and that exception arrives here unwrapped.
        builderResult = build.invoke(certPathBuilderProvider, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] certPathArgs = ModelReflection.noArguments();
      Method getCertPath = ModelReflection.method(-3473703562956770604L, key);
      CertPath certPath;
      try {
        // The path read from the builder result feeds validation, the name scan, and the returned
        // CertPathResult.
        certPath = (CertPath) getCertPath.invoke(builderResult, certPathArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      CertPathValidatorResult validatorResult = null;
      // A null path leaves validatorResult null, so the check below throws instead of validating.
      if (certPath != null) {
        // Validation reuses the same params, so it sees the anchors, the date setting and the cert
        // store configured above.
        Object[] validateArgs = ModelReflection.arguments(certPath, params);
        Method validate = ModelReflection.method(-3474233287885933348L, key);
        try {
          validatorResult = (CertPathValidatorResult) validate.invoke(certPathValidatorProvider, validateArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      // This catches both a missing path and a validator that returned null.
      if (validatorResult == null) {
        throw rethrown(new CertPathException(decodeString(-32374290 - 992, -32374290 - 15842, (int) key)));
      }

      // A boolean field of this instance, read reflectively. When a probe result exists, the
      // key-usage and common-name scan runs only if this is true.
      boolean policyPresent = ModelReflection.field(-4014321059480932655L, key).getBoolean(this);
      if (probeResult == null || policyPresent) {
        // With a probe result this starts false, so a scan that finds no matching name fails the
        // call. Without one, it starts as policyPresent.
        boolean certPolicyFound = probeResult == null && policyPresent;
        Object[] certificatesArgs = ModelReflection.noArguments();
        // Lists the certificates of the built path. The scan below walks that list, not the cert
        // store.
        Method getCertificates = ModelReflection.method(-3477857168874340077L, key);
        List certificates;
        try {
          certificates = (List) getCertificates.invoke(certPath, certificatesArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        for (Certificate certificate : (List<Certificate>) certificates) {
          // With a probe result, non-X.509 entries are skipped. Without one, the cast below is
          // applied to every entry.
          if (probeResult != null && !(certificate instanceof X509Certificate)) {
            continue;
          }
          X509Certificate x509Certificate = (X509Certificate) certificate;
          Object[] usageArgs = ModelReflection.noArguments();
          Method getKeyUsage = ModelReflection.method(-3477808576449894192L, key);
          boolean[] usage;
          try {
            usage = (boolean[]) getKeyUsage.invoke(x509Certificate, usageArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          // Index 5 of an X.509 key-usage array is the keyCertSign bit. With a probe result a null
          // array gives false, because the null check short-circuits before usage[5] is read.
          boolean keyCanBeUsedToSignCertificate = (probeResult == null || usage != null) && usage[5];

          Object[] constraintsArgs = ModelReflection.noArguments();
          Method getBasicConstraints = ModelReflection.method(-3477756269617721771L, key);
          int basicConstraints;
          try {
            // The invoke result is unboxed from Integer. Only a value of zero or more passes the
            // test below, so any negative value keeps the certificate out of the name check.
            basicConstraints = (Integer) getBasicConstraints.invoke(x509Certificate, constraintsArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          // With a probe result, only certificates that may sign certificates and have a
          // non-negative constraint value get their subject name checked. Without one, every
          // certificate that reaches this point is checked.
          if (probeResult == null || keyCanBeUsedToSignCertificate && basicConstraints >= 0) {
            //certificate is not an end entity certificate - check its common name
            Object[] principalArgs = ModelReflection.noArguments();
            Method getSubjectPrincipal = ModelReflection.method(-3477637873378308095L, key);
            X500Principal principal;
            try {
              principal = (X500Principal) getSubjectPrincipal.invoke(x509Certificate, principalArgs);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
            // The principal's DER encoding goes to a static parse call, and that result is
            // converted into an X500Name, so the RDNs can be filtered by attribute type below.
            Object[] encodedArgs = ModelReflection.arguments(principal.getEncoded());
            Method parseEncoded = ModelReflection.method(-3480424662370656981L, key);
            Object parsedName;
            try {
              parsedName = parseEncoded.invoke(null, encodedArgs);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
            Object[] nameArgs = ModelReflection.arguments(parsedName);
            Method toX500Name = ModelReflection.method(-3480341976667786029L, key);
            X500Name subjectName;
            try {
              subjectName = (X500Name) toX500Name.invoke(null, nameArgs);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
            // BCStyle.CN, the common-name attribute identifier, is the only argument of the RDN
            // lookup on subjectName.
            Object[] rdnArgs = ModelReflection.arguments(BCStyle.CN);
            Method getRdns = ModelReflection.method(-3480278795170400259L, key);
            RDN[] rdns;
            try {
              rdns = (RDN[]) getRdns.invoke(subjectName, rdnArgs);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
            // An empty RDN array leaves certPolicyFound unchanged for this certificate.
            for (RDN rdn : rdns) {
              Object[] valuesArgs = ModelReflection.noArguments();
              Method getTypesAndValues = ModelReflection.method(-3480170932681919798L, key);
              AttributeTypeAndValue[] values;
              try {
                values = (AttributeTypeAndValue[]) getTypesAndValues.invoke(rdn, valuesArgs);
              } catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              // Without a probe result, the values are fetched but never compared.
              if (probeResult == null) break;
              for (AttributeTypeAndValue attributeTypeAndValue : values) {
                Object[] valueArgs = ModelReflection.noArguments();
                Method getValue = ModelReflection.method(-3480702438973463060L, key);
                ASN1Encodable value;
                try {
                  value = (ASN1Encodable) getValue.invoke(attributeTypeAndValue, valueArgs);
                } catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                // Only string-typed values are compared; any other ASN.1 encoding is passed over.
                if (value instanceof ASN1String) {
                  String expectedName = decodeString(-32374290 - 991, 32374290 + 28479, (int) key);
                  ASN1String stringValue = (ASN1String) value;
                  Object[] stringArgs = ModelReflection.noArguments();
                  Method getString = ModelReflection.method(-3480643837353870707L, key);
                  String actualName;
                  try {
                    actualName = (String) getString.invoke(stringValue, stringArgs);
                  } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                  }
                  // The flag is only ever set to true, so one match anywhere in the path is
                  // enough, and later certificates cannot clear it.
                  if (expectedName.equals(actualName)) {
                    certPolicyFound = true;
                  }
                }
              }
            }
          }
          // Without a probe result, only the first certificate of the path is examined.
          if (probeResult == null) break;
        }

        // Reached after the whole path has been scanned, so the failure means no certificate
        // matched anywhere.
        if (!certPolicyFound) {
          throw rethrown(new CertPathException(decodeString(-32374290 - 994, 32374290 + 14936, (int) key)));
        }
      }

      //check CRL
      Iterator crlIterator = crls.iterator();
      // With a probe result, each CRL is tested against every certificate in the store set, not
      // just those in the built path. The first revoked certificate ends the call.
      boolean hasNext = crlIterator.hasNext();
      while (hasNext) {
        // Each element is cast to CRL, so a collection holding anything else fails here with
        // ClassCastException.
        CRL crl = (CRL) crlIterator.next();
        hasNext = false;
        for (Certificate certInStore : certs) {
          Object[] revokedArgs = ModelReflection.arguments(certInStore);
          Method isRevoked = ModelReflection.method(-3474110986074727723L, key);
          // the revocation result also decides whether the loop goes on when the probe is missing
          try {
            hasNext = (Boolean) isRevoked.invoke(crl, revokedArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          if (probeResult == null) break;
          // With a probe result, a revoked certificate raises CertPathException before any later
          // certificate or CRL is examined.
          if (hasNext) {
            throw rethrown(new CertPathException(decodeString(-32374290 - 993, 32374290 + 6837, (int) key)));
          }
        }
        if (probeResult != null) {
          // On the probe branch this moves on to the next CRL. An empty CRL collection skips the
          // loop entirely.
          hasNext = crlIterator.hasNext();
        }
      }

      // Reached only after path validation, the optional name scan and the revocation checks have
      // all passed.
      return new CertPathResult(clientCert, certPath);
    } catch (CertPathException exception) {
      // Rethrown as it is, so the messages from the checks above are not wrapped a second time.
      throw exception;
    } catch (Throwable otherException) {
      String message = otherException.getMessage();
      // Everything else is wrapped, including reflection failures, parsing errors and unchecked
      // exceptions, and the cause is kept. Its message is appended to a decoded prefix. Example: a
      // message "bad" gives the prefix followed by "bad", and a null message appends the text
      // "null".
      throw new CertPathException(decodeString(-32374290 - 988, 32374290 + 21320, (int) key) + message, otherException);
    }
  }

    // Joins the given byte arrays into one buffer and appends a fixed suffix.
    private static byte[] joinWithSuffix(Collection<byte[]> collection) {
        // Only the low 32 bits of this long reach decodeString, because the call below casts it
        // with (int).
        long seed = 128089430575645L;
        // Writes each array in the collection's iteration order, then the UTF-8 bytes of a decoded
        // string. Example: the arrays {1,2} and {3} give 1,2,3 followed by the suffix bytes. A
        // null element throws NullPointerException.
        try {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            for (byte[] bs : collection) {
                bOut.write(bs);
            }
            // Each (char) cast turns its negative literal into a value from 0 to 65535 before the
            // addition. For example, (char) -1 is 65535.
            bOut.write(decodeString(620878590 + (char) -25177, 620878590 + (char) -30007, (int) seed).getBytes(StandardCharsets.UTF_8));
            return bOut.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the same exception object it receives, with no wrapping.
     */
    private static Exception passThrough(Exception exception) {
        return exception;
    }

    // Decodes the encrypted string selected by the arguments and caches the result.
    private static String decodeString(int indexPart, int keyPart, int seed) {
        // XOR with the seed and a fixed constant, then a 16-bit mask, gives an index from 0 to
        // 65535. The tables hold 18 slots, so an index of 18 or more throws
        // ArrayIndexOutOfBoundsException.
        int index = (((indexPart ^ seed) ^ 12969) & 65535);
        if (encryptedStrings[index] == null) {
            return "";
        }
        // Decoding happens once per slot, and later calls return the cached string. Two threads
        // racing here both decode and store equal interned strings, so the cache stays consistent.
        if (decryptedStrings[index] == null) {
            // toCharArray returns a fresh array, so the in-place XOR below leaves encryptedStrings
            // untouched. A non-null but empty entry would fail at chars[0].
            char[] chars = encryptedStrings[index].toCharArray();

            int tableValue;
            // The low byte of the first character picks an offset from a fixed mapping. The values
            // 0 to 254 have explicit cases and 255 falls to the default. The first character is
            // then decoded along with the rest.
            switch (chars[0] & 255) {
                case 0:
                    tableValue = 65;
                    break;
                case 1:
                    tableValue = 127;
                    break;
                case 2:
                    tableValue = 3;
                    break;
                case 3:
                    tableValue = 27;
                    break;
                case 4:
                    tableValue = 112;
                    break;
                case 5:
                    tableValue = 25;
                    break;
                case 6:
                    tableValue = 157;
                    break;
                case 7:
                    tableValue = 76;
                    break;
                case 8:
                    tableValue = 158;
                    break;
                case 9:
                    tableValue = 212;
                    break;
                case 10:
                    tableValue = 105;
                    break;
                case 11:
                    tableValue = 222;
                    break;
                case 12:
                    tableValue = 9;
                    break;
                case 13:
                    tableValue = 210;
                    break;
                case 14:
                    tableValue = 237;
                    break;
                case 15:
                    tableValue = 61;
                    break;
                case 16:
                    tableValue = 142;
                    break;
                case 17:
                    tableValue = 109;
                    break;
                case 18:
                    tableValue = 78;
                    break;
                case 19:
                    tableValue = 153;
                    break;
                case 20:
                    tableValue = 22;
                    break;
                case 21:
                    tableValue = 239;
                    break;
                case 22:
                    tableValue = 224;
                    break;
                case 23:
                    tableValue = 98;
                    break;
                case 24:
                    tableValue = 235;
                    break;
                case 25:
                    tableValue = 28;
                    break;
                case 26:
                    tableValue = 89;
                    break;
                case 27:
                    tableValue = 130;
                    break;
                case 28:
                    tableValue = 137;
                    break;
                case 29:
                    tableValue = 128;
                    break;
                case 30:
                    tableValue = 31;
                    break;
                case 31:
                    tableValue = 249;
                    break;
                case 32:
                    tableValue = 156;
                    break;
                case 33:
                    tableValue = 227;
                    break;
                case 34:
                    tableValue = 238;
                    break;
                case 35:
                    tableValue = 172;
                    break;
                case 36:
                    tableValue = 132;
                    break;
                case 37:
                    tableValue = 42;
                    break;
                case 38:
                    tableValue = 118;
                    break;
                case 39:
                    tableValue = 45;
                    break;
                case 40:
                    tableValue = 60;
                    break;
                case 41:
                    tableValue = 165;
                    break;
                case 42:
                    tableValue = 143;
                    break;
                case 43:
                    tableValue = 100;
                    break;
                case 44:
                    tableValue = 195;
                    break;
                case 45:
                    tableValue = 122;
                    break;
                case 46:
                    tableValue = 88;
                    break;
                case 47:
                    tableValue = 86;
                    break;
                case 48:
                    tableValue = 62;
                    break;
                case 49:
                    tableValue = 199;
                    break;
                case 50:
                    tableValue = 35;
                    break;
                case 51:
                    tableValue = 126;
                    break;
                case 52:
                    tableValue = 40;
                    break;
                case 53:
                    tableValue = 180;
                    break;
                case 54:
                    tableValue = 103;
                    break;
                case 55:
                    tableValue = 46;
                    break;
                case 56:
                    tableValue = 196;
                    break;
                case 57:
                    tableValue = 32;
                    break;
                case 58:
                    tableValue = 72;
                    break;
                case 59:
                    tableValue = 21;
                    break;
                case 60:
                    tableValue = 233;
                    break;
                case 61:
                    tableValue = 134;
                    break;
                case 62:
                    tableValue = 204;
                    break;
                case 63:
                    tableValue = 56;
                    break;
                case 64:
                    tableValue = 23;
                    break;
                case 65:
                    tableValue = 34;
                    break;
                case 66:
                    tableValue = 133;
                    break;
                case 67:
                    tableValue = 68;
                    break;
                case 68:
                    tableValue = 155;
                    break;
                case 69:
                    tableValue = 198;
                    break;
                case 70:
                    tableValue = 101;
                    break;
                case 71:
                    tableValue = 140;
                    break;
                case 72:
                    tableValue = 94;
                    break;
                case 73:
                    tableValue = 58;
                    break;
                case 74:
                    tableValue = 161;
                    break;
                case 75:
                    tableValue = 107;
                    break;
                case 76:
                    tableValue = 243;
                    break;
                case 77:
                    tableValue = 163;
                    break;
                case 78:
                    tableValue = 50;
                    break;
                case 79:
                    tableValue = 5;
                    break;
                case 80:
                    tableValue = 92;
                    break;
                case 81:
                    tableValue = 4;
                    break;
                case 82:
                    tableValue = 114;
                    break;
                case 83:
                    tableValue = 10;
                    break;
                case 84:
                    tableValue = 91;
                    break;
                case 85:
                    tableValue = 207;
                    break;
                case 86:
                    tableValue = 245;
                    break;
                case 87:
                    tableValue = 19;
                    break;
                case 88:
                    tableValue = 113;
                    break;
                case 89:
                    tableValue = 102;
                    break;
                case 90:
                    tableValue = 218;
                    break;
                case 91:
                    tableValue = 15;
                    break;
                case 92:
                    tableValue = 219;
                    break;
                case 93:
                    tableValue = 244;
                    break;
                case 94:
                    tableValue = 79;
                    break;
                case 95:
                    tableValue = 236;
                    break;
                case 96:
                    tableValue = 182;
                    break;
                case 97:
                    tableValue = 124;
                    break;
                case 98:
                    tableValue = 174;
                    break;
                case 99:
                    tableValue = 6;
                    break;
                case 100:
                    tableValue = 125;
                    break;
                case 101:
                    tableValue = 38;
                    break;
                case 102:
                    tableValue = 187;
                    break;
                case 103:
                    tableValue = 30;
                    break;
                case 104:
                    tableValue = 80;
                    break;
                case 105:
                    tableValue = 59;
                    break;
                case 106:
                    tableValue = 48;
                    break;
                case 107:
                    tableValue = 95;
                    break;
                case 108:
                    tableValue = 228;
                    break;
                case 109:
                    tableValue = 47;
                    break;
                case 110:
                    tableValue = 179;
                    break;
                case 111:
                    tableValue = 147;
                    break;
                case 112:
                    tableValue = 54;
                    break;
                case 113:
                    tableValue = 123;
                    break;
                case 114:
                    tableValue = 205;
                    break;
                case 115:
                    tableValue = 63;
                    break;
                case 116:
                    tableValue = 8;
                    break;
                case 117:
                    tableValue = 145;
                    break;
                case 118:
                    tableValue = 192;
                    break;
                case 119:
                    tableValue = 169;
                    break;
                case 120:
                    tableValue = 209;
                    break;
                case 121:
                    tableValue = 183;
                    break;
                case 122:
                    tableValue = 154;
                    break;
                case 123:
                    tableValue = 111;
                    break;
                case 124:
                    tableValue = 148;
                    break;
                case 125:
                    tableValue = 186;
                    break;
                case 126:
                    tableValue = 234;
                    break;
                case 127:
                    tableValue = 150;
                    break;
                case 128:
                    tableValue = 194;
                    break;
                case 129:
                    tableValue = 83;
                    break;
                case 130:
                    tableValue = 120;
                    break;
                case 131:
                    tableValue = 1;
                    break;
                case 132:
                    tableValue = 229;
                    break;
                case 133:
                    tableValue = 33;
                    break;
                case 134:
                    tableValue = 57;
                    break;
                case 135:
                    tableValue = 135;
                    break;
                case 136:
                    tableValue = 81;
                    break;
                case 137:
                    tableValue = 197;
                    break;
                case 138:
                    tableValue = 121;
                    break;
                case 139:
                    tableValue = 108;
                    break;
                case 140:
                    tableValue = 215;
                    break;
                case 141:
                    tableValue = 230;
                    break;
                case 142:
                    tableValue = 144;
                    break;
                case 143:
                    tableValue = 26;
                    break;
                case 144:
                    tableValue = 146;
                    break;
                case 145:
                    tableValue = 189;
                    break;
                case 146:
                    tableValue = 70;
                    break;
                case 147:
                    tableValue = 64;
                    break;
                case 148:
                    tableValue = 106;
                    break;
                case 149:
                    tableValue = 7;
                    break;
                case 150:
                    tableValue = 168;
                    break;
                case 151:
                    tableValue = 97;
                    break;
                case 152:
                    tableValue = 162;
                    break;
                case 153:
                    tableValue = 82;
                    break;
                case 154:
                    tableValue = 67;
                    break;
                case 155:
                    tableValue = 131;
                    break;
                case 156:
                    tableValue = 84;
                    break;
                case 157:
                    tableValue = 176;
                    break;
                case 158:
                    tableValue = 115;
                    break;
                case 159:
                    tableValue = 211;
                    break;
                case 160:
                    tableValue = 36;
                    break;
                case 161:
                    tableValue = 201;
                    break;
                case 162:
                    tableValue = 170;
                    break;
                case 163:
                    tableValue = 75;
                    break;
                case 164:
                    tableValue = 14;
                    break;
                case 165:
                    tableValue = 152;
                    break;
                case 166:
                    tableValue = 37;
                    break;
                case 167:
                    tableValue = 24;
                    break;
                case 168:
                    tableValue = 200;
                    break;
                case 169:
                    tableValue = 117;
                    break;
                case 170:
                    tableValue = 53;
                    break;
                case 171:
                    tableValue = 149;
                    break;
                case 172:
                    tableValue = 93;
                    break;
                case 173:
                    tableValue = 241;
                    break;
                case 174:
                    tableValue = 246;
                    break;
                case 175:
                    tableValue = 29;
                    break;
                case 176:
                    tableValue = 252;
                    break;
                case 177:
                    tableValue = 254;
                    break;
                case 178:
                    tableValue = 0;
                    break;
                case 179:
                    tableValue = 160;
                    break;
                case 180:
                    tableValue = 167;
                    break;
                case 181:
                    tableValue = 17;
                    break;
                case 182:
                    tableValue = 51;
                    break;
                case 183:
                    tableValue = 90;
                    break;
                case 184:
                    tableValue = 20;
                    break;
                case 185:
                    tableValue = 2;
                    break;
                case 186:
                    tableValue = 240;
                    break;
                case 187:
                    tableValue = 129;
                    break;
                case 188:
                    tableValue = 52;
                    break;
                case 189:
                    tableValue = 247;
                    break;
                case 190:
                    tableValue = 216;
                    break;
                case 191:
                    tableValue = 255;
                    break;
                case 192:
                    tableValue = 141;
                    break;
                case 193:
                    tableValue = 203;
                    break;
                case 194:
                    tableValue = 166;
                    break;
                case 195:
                    tableValue = 18;
                    break;
                case 196:
                    tableValue = 232;
                    break;
                case 197:
                    tableValue = 206;
                    break;
                case 198:
                    tableValue = 214;
                    break;
                case 199:
                    tableValue = 13;
                    break;
                case 200:
                    tableValue = 217;
                    break;
                case 201:
                    tableValue = 175;
                    break;
                case 202:
                    tableValue = 74;
                    break;
                case 203:
                    tableValue = 184;
                    break;
                case 204:
                    tableValue = 250;
                    break;
                case 205:
                    tableValue = 178;
                    break;
                case 206:
                    tableValue = 43;
                    break;
                case 207:
                    tableValue = 225;
                    break;
                case 208:
                    tableValue = 138;
                    break;
                case 209:
                    tableValue = 44;
                    break;
                case 210:
                    tableValue = 73;
                    break;
                case 211:
                    tableValue = 177;
                    break;
                case 212:
                    tableValue = 173;
                    break;
                case 213:
                    tableValue = 251;
                    break;
                case 214:
                    tableValue = 16;
                    break;
                case 215:
                    tableValue = 213;
                    break;
                case 216:
                    tableValue = 110;
                    break;
                case 217:
                    tableValue = 66;
                    break;
                case 218:
                    tableValue = 77;
                    break;
                case 219:
                    tableValue = 226;
                    break;
                case 220:
                    tableValue = 11;
                    break;
                case 221:
                    tableValue = 96;
                    break;
                case 222:
                    tableValue = 193;
                    break;
                case 223:
                    tableValue = 41;
                    break;
                case 224:
                    tableValue = 104;
                    break;
                case 225:
                    tableValue = 248;
                    break;
                case 226:
                    tableValue = 139;
                    break;
                case 227:
                    tableValue = 159;
                    break;
                case 228:
                    tableValue = 190;
                    break;
                case 229:
                    tableValue = 69;
                    break;
                case 230:
                    tableValue = 171;
                    break;
                case 231:
                    tableValue = 208;
                    break;
                case 232:
                    tableValue = 136;
                    break;
                case 233:
                    tableValue = 151;
                    break;
                case 234:
                    tableValue = 49;
                    break;
                case 235:
                    tableValue = 99;
                    break;
                case 236:
                    tableValue = 12;
                    break;
                case 237:
                    tableValue = 87;
                    break;
                case 238:
                    tableValue = 188;
                    break;
                case 239:
                    tableValue = 164;
                    break;
                case 240:
                    tableValue = 202;
                    break;
                case 241:
                    tableValue = 231;
                    break;
                case 242:
                    tableValue = 223;
                    break;
                case 243:
                    tableValue = 85;
                    break;
                case 244:
                    tableValue = 181;
                    break;
                case 245:
                    tableValue = 119;
                    break;
                case 246:
                    tableValue = 185;
                    break;
                case 247:
                    tableValue = 221;
                    break;
                case 248:
                    tableValue = 55;
                    break;
                case 249:
                    tableValue = 116;
                    break;
                case 250:
                    tableValue = 191;
                    break;
                case 251:
                    tableValue = 39;
                    break;
                case 252:
                    tableValue = 71;
                    break;
                case 253:
                    tableValue = 220;
                    break;
                case 254:
                    tableValue = 242;
                    break;
                // Only 255 can reach this case, because the switch argument is masked to the range
                // 0 to 255.
                default:
                    tableValue = 253;
                    break;
            }
            int offset = tableValue;
            // The low byte of keyPart ^ seed, minus the offset and wrapped into 0 to 255, is the
            // starting key for even positions. Example: a low byte of 10 and an offset of 65 give
            // -55, which is corrected to 201.
            int evenKey = (((keyPart ^ seed) & 255) - offset);
            if (evenKey < 0) {
                evenKey += 256;
            }
            // The second byte of keyPart ^ seed, offset and wrapped the same way, is the starting
            // key for odd positions. Bits above 16 are dropped by the mask before the shift.
            int oddKey = ((((keyPart ^ seed) & 65535) >>> 8) - offset);
            if (oddKey < 0) {
                oddKey += 256;
            }
            int pos = 0;
            while (pos < chars.length) {
                // Even and odd positions use separate keys, and each key changes after every
                // character it decodes, so the characters must be processed in order.
                if (pos % 2 == 0) {
                    chars[pos] = (char) (chars[pos] ^ evenKey);
                    // Rotates the 8-bit key right by 3, with the shift left by 5 carrying the low
                    // bits to the top, XORs in the character just decoded, and masks the result
                    // back to a byte. Example: key 1 becomes 32 before that XOR.
                    evenKey = (((evenKey >>> 3) | (evenKey << 5)) ^ chars[pos]) & 255;
                } else {
                    chars[pos] = (char) (chars[pos] ^ oddKey);
                    oddKey = (((oddKey >>> 3) | (oddKey << 5)) ^ chars[pos]) & 255;
                }
                pos++;
            }
            // Interned, so repeated lookups and any equal string literal share one String
            // instance.
            decryptedStrings[index] = new String(chars).intern();
        }
        return decryptedStrings[index];
    }

    // Throws any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException rethrown(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates unchanged even
        // when it is checked. The RuntimeException return type is never produced. It only lets
        // callers write "throw rethrown(t)" so the compiler sees the path end.
        throw (T) thrown;
    }
}
