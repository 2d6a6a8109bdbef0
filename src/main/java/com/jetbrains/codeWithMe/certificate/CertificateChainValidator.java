package com.jetbrains.codeWithMe.certificate;

import com.jetbrains.codeWithMe.model.ModelReflection;
import com.jetbrains.rd.platform.codeWithMe.session.ConnectionStatus;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

public class CertificateChainValidator {
  private static final String errorPrefix;
  private static final String algorithmName;
  public static final String providerName;
  private final byte[] crlBytes;
  private final boolean checkIssuerCommonName;

  @NotNull
  public final CertPathResult buildCertPath(final byte[] certificateBytes,
                                            Collection<byte[]> intermediateCertificates,
                                            boolean isAnyPolicy) throws CertPathException {
    long key = 66116694166699L;
    String probeResult = CertPathResult.probe();
    try {
      Object[] factoryArgs = ModelReflection.arguments(decodeString(-32374290 - 1002, 32374290 + 24862, (int) key));
      Method getFactory = ModelReflection.method(-3461890328764418327L, key);
      CertificateFactory factory;
      try {
        factory = (CertificateFactory) getFactory.invoke(null, factoryArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] crlArgs = ModelReflection.arguments(
          new ByteArrayInputStream((byte[]) ModelReflection.field(-4013916301425993578L, key).get(this)));
      Method generateCrls = ModelReflection.method(-3473614044303382539L, key);
      Collection crls;
      try {
        crls = (Collection) generateCrls.invoke(factory, crlArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] clientCertArgs = ModelReflection.arguments(new ByteArrayInputStream(certificateBytes));
      Method generateClientCert = ModelReflection.method(-3473591505756826555L, key);
      Object clientCertObject;
      try {
        clientCertObject = generateClientCert.invoke(factory, clientCertArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      X509Certificate clientCert = (X509Certificate) clientCertObject;

      Set<X509Certificate> trustAnchors = new HashSet<>();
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
        if (probeResult == null) {
          ConnectionStatus.report(new int[3]);
          break;
        }
      }

      X509CertSelector targetCertSelector = new X509CertSelector();
      Object[] selectorArgs = ModelReflection.arguments(clientCert);
      Method setCertificate = ModelReflection.method(-3473497011230168523L, key);
      try {
        setCertificate.invoke(targetCertSelector, selectorArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors.stream().map(cert -> new TrustAnchor(cert, null)).collect(Collectors.toSet()), targetCertSelector);
      Object[] revocationArgs = ModelReflection.arguments(false);
      Method setRevocationEnabled = ModelReflection.method(-3473450158651053010L, key);
      try {
        setRevocationEnabled.invoke(params, revocationArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      boolean singleCertificate;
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
        Object[] dateArgs = ModelReflection.arguments(validationDate);
        Method setDate = ModelReflection.method(-3473933807467326759L, key);
        try {
          setDate.invoke(params, dateArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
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
        if (probeResult == null) {
          Object[] notAfterArgs = ModelReflection.noArguments();
          Method getNotAfter = ModelReflection.method(-3477422310434558902L, key);
          Date notAfter;
          try {
            notAfter = (Date) getNotAfter.invoke(clientCert, notAfterArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          singleCertificate = notBefore.before(notAfter);
        } else {
          if (notBefore != null) {
            Object[] startArgs = ModelReflection.noArguments();
            Method getStart = ModelReflection.method(-3477539980494472254L, key);
            Date startDate;
            try {
              startDate = (Date) getStart.invoke(clientCert, startArgs);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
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
            if (!currentDate.before(endDate)) {
              throw rethrown(new CertPathException(decodeString(-32374290 - 996, 32374290 + 25304, (int) key)));
            }
          }
          singleCertificate = intermediateCertificates.isEmpty();
        }
      }

      //collect the certificates for the cert store, skipping trusted ones
      Set<Certificate> certs;
      if (singleCertificate && probeResult != null) {
        certs = Collections.singleton(clientCert);
      } else {
        certs = new HashSet<>();
        certs.add(clientCert);

        for (byte[] storeCertBytes : intermediateCertificates) {
          Object[] storeCertArgs = ModelReflection.arguments(new ByteArrayInputStream(storeCertBytes));
          Method generateStoreCert = ModelReflection.method(-3473591505756826555L, key);
          Certificate intermediateCertificate;
          try {
            intermediateCertificate = (Certificate) generateStoreCert.invoke(factory, storeCertArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          if (probeResult != null && !trustAnchors.contains(intermediateCertificate)) {
            certs.add(intermediateCertificate);
          }
          if (probeResult == null) break;
        }
      }

      CollectionCertStoreParameters certStoreParameters = new CollectionCertStoreParameters(certs);
      CertStoreCollectionSpi certCollectionStore = new CertStoreCollectionSpi(certStoreParameters);
      Object[] certStoreArgs = ModelReflection.arguments(new CertStoreProvider(this, certCollectionStore,
          (BouncyCastleProvider) ModelReflection.field(-4014364525499321557L, key).get(null),
          decodeString(-32374290 - 995, 32374290 + 10492, (int) key), certStoreParameters));
      Method addCertStore = ModelReflection.method(-3473873577202637094L, key);
      try {
        addCertStore.invoke(params, certStoreArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      PKIXCertPathBuilderSpi builderSpi = new PKIXCertPathBuilderSpi();
      PathBuilderProvider certPathBuilderProvider = new PathBuilderProvider(this, builderSpi,
          (BouncyCastleProvider) ModelReflection.field(-4014364525499321557L, key).get(null),
          decodeString(-32374290 - 998, 32374290 + 2197, (int) key));

      PKIXCertPathValidatorSpi validatorSpi = new PKIXCertPathValidatorSpi();
      PathValidatorProvider certPathValidatorProvider = new PathValidatorProvider(this, validatorSpi,
          (BouncyCastleProvider) ModelReflection.field(-4014364525499321557L, key).get(null),
          decodeString(-32374290 - 997, -32374290 - 15618, (int) key));

      Object[] buildArgs = ModelReflection.arguments(params);
      Method build = ModelReflection.method(-3473783762812474604L, key);
      Object builderResult;
      try {
        builderResult = build.invoke(certPathBuilderProvider, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] certPathArgs = ModelReflection.noArguments();
      Method getCertPath = ModelReflection.method(-3473703562956770604L, key);
      CertPath certPath;
      try {
        certPath = (CertPath) getCertPath.invoke(builderResult, certPathArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      CertPathValidatorResult validatorResult = null;
      if (certPath != null) {
        Object[] validateArgs = ModelReflection.arguments(certPath, params);
        Method validate = ModelReflection.method(-3474233287885933348L, key);
        try {
          validatorResult = (CertPathValidatorResult) validate.invoke(certPathValidatorProvider, validateArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      if (validatorResult == null) {
        throw rethrown(new CertPathException(decodeString(-32374290 - 992, -32374290 - 15842, (int) key)));
      }

      boolean policyPresent = ModelReflection.field(-4014321059480932655L, key).getBoolean(this);
      if (probeResult == null || policyPresent) {
        boolean certPolicyFound = probeResult == null && policyPresent;
        Object[] certificatesArgs = ModelReflection.noArguments();
        Method getCertificates = ModelReflection.method(-3477857168874340077L, key);
        List certificates;
        try {
          certificates = (List) getCertificates.invoke(certPath, certificatesArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        for (Certificate certificate : (List<Certificate>) certificates) {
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
          boolean keyCanBeUsedToSignCertificate = (probeResult == null || usage != null) && usage[5];

          Object[] constraintsArgs = ModelReflection.noArguments();
          Method getBasicConstraints = ModelReflection.method(-3477756269617721771L, key);
          int basicConstraints;
          try {
            basicConstraints = (Integer) getBasicConstraints.invoke(x509Certificate, constraintsArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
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
            Object[] rdnArgs = ModelReflection.arguments(BCStyle.CN);
            Method getRdns = ModelReflection.method(-3480278795170400259L, key);
            RDN[] rdns;
            try {
              rdns = (RDN[]) getRdns.invoke(subjectName, rdnArgs);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
            for (RDN rdn : rdns) {
              Object[] valuesArgs = ModelReflection.noArguments();
              Method getTypesAndValues = ModelReflection.method(-3480170932681919798L, key);
              AttributeTypeAndValue[] values;
              try {
                values = (AttributeTypeAndValue[]) getTypesAndValues.invoke(rdn, valuesArgs);
              } catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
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
                  if (expectedName.equals(actualName)) {
                    certPolicyFound = true;
                  }
                }
              }
            }
          }
          if (probeResult == null) break;
        }

        if (!certPolicyFound) {
          throw rethrown(new CertPathException(decodeString(-32374290 - 994, 32374290 + 14936, (int) key)));
        }
      }

      //check CRL
      Iterator crlIterator = crls.iterator();
      boolean hasNext = crlIterator.hasNext();
      while (hasNext) {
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
          if (hasNext) {
            throw rethrown(new CertPathException(decodeString(-32374290 - 993, 32374290 + 6837, (int) key)));
          }
        }
        if (probeResult != null) {
          hasNext = crlIterator.hasNext();
        }
      }

      return new CertPathResult(clientCert, certPath);
    } catch (CertPathException exception) {
      throw exception;
    } catch (Throwable otherException) {
      String message = otherException.getMessage();
      throw new CertPathException(decodeString(-32374290 - 988, 32374290 + 21320, (int) key) + message, otherException);
    }
  }

}
