package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * X.509 certificate chain validator backed by a collection of trusted certificates.
 */
public final class CertChainValidator extends ValidatorBase {

    // OID of the Netscape cert type extension
    static final String NETSCAPE_CERT_TYPE_OID;

    // OIDs of extensions handled by the checks below
    static final String BASIC_CONSTRAINTS_OID;
    
    static final String KEY_USAGE_OID;
    static final String EXTENDED_KEY_USAGE_OID;
    static final String OTHER_EXTENSION_OID;

    // Netscape cert type attribute names checked for the validator variants
    static final String PRIMARY_USAGE_NAME;
    static final String SECONDARY_USAGE_NAME;
    static final ObjectIdentifier NETSCAPE_CERT_TYPE_ID;

    // Debug object
    private static final Debug DEBUG;

    private Map certsBySubject;
    private Collection trustedCertificates;

    private static String[] strings;

    static {
        String[] strs = new String[20];
        int n = 0;
        EXTENDED_KEY_USAGE_OID = decodeString(xorChars("\tK\u0006&[\u0002K\u0000?"));
        BASIC_CONSTRAINTS_OID = decodeString(xorChars("\tK\u0006&[\u0002K\u00021"));
        PRIMARY_USAGE_NAME = decodeString(xorChars("H\u0016_W\nZ"));
        SECONDARY_USAGE_NAME = decodeString(xorChars("T\u0007Ym\nO:@a\u000eU\f]o6X\u0004"));
        OTHER_EXTENSION_OID = decodeString(xorChars("\tK\u0006&[\u0002K\u0002?"));
        KEY_USAGE_OID = decodeString(xorChars("\tK\u0006&[\u0002K\u0002="));
        NETSCAPE_CERT_TYPE_OID = decodeString(xorChars("\tK\u0002>G\u0003Q\u0003&X\u0015T\u0002;^\bU\u001d9G\n"));
        strs[n++] = decodeString(xorChars("x\u0000A|\u0000]\fPi\u001d^EZ{IU\nG(\b\u001b&r"));
        strs[n++] = decodeString(xorChars("x\u0000A|\u0000]\fPi\u001d^ECi\u001dSEGg\u0006\u001b\t\\f\u000e\u001b\u0003\\zIR\u0011@(*z"));
        strs[n++] = decodeString(xorChars("X\rRa\u0007\u001b\u0006Vz\u001dR\u0003Zk\bO\u0000\t("));
        strs[n++] = decodeString(xorChars("R\u0016@}\fIE]g\u001d\u001b\u001cV|IM\u0004_a\r\u0001"));
        strs[n++] = decodeString(xorChars("U\n\u0013|\u001bN\u0016Gm\r\u001b\f@{\u001c^\u0017\u0013n\u0006N\u000bW"));
        strs[n++] = decodeString(xorChars("O\u0017F{\u001d^\u0001\u0013k\fI\u0011Zn\u0000X\u0004GmS"));
        strs[n++] = decodeString(xorChars("R\u0016@}\fIEVp\u0019R\u0017VlS"));
        strs[n++] = decodeString(xorChars("R\u0016@}\fIE@a\u000eU\u0004G}\u001b^EWg\fHE]g\u001d\u001b\u0013Vz\u0000]\u001c\t"));
        strs[n++] = decodeString(xorChars("O\u0017F{\u001dV\u0004]i\u000e^\u0017"));
        strs[n++] = decodeString(xorChars("n\u000bXf\u0006L\u000b\u0013~\bW\fWi\u001dT\u0017\u0013~\bI\fRf\u001d\u0001E"));
        strs[n++] = decodeString(xorChars("x$\u0013e\bBE]g\u001d\u001b\f@{\u001c^E@a\u000eU\f]oIX\u0000A|\u0000]\fPi\u001d^\u0016"));
        strs[n++] = decodeString(xorChars("Q\u0006V(\u001aR\u0002]a\u0007\\"));
        strs[n++] = decodeString(xorChars("X\nWmIH\fTf\u0000U\u0002"));
        strs[n++] = decodeString(xorChars("x$\u0013e\bBE]g\u001d\u001b\f@{\u001c^EgD:\u001b\u0006Vz\u001dR\u0003Zk\bO\u0000@"));
        strs[n++] = decodeString(xorChars("O\t@(\nW\fVf\u001d"));
        strs[n++] = decodeString(xorChars("O\t@(\u001a^\u0017Em\u001b"));
        strs[n++] = decodeString(xorChars("\\\u0000]m\u001bR\u0006"));
        strs[n++] = decodeString(xorChars("~\bC|\u0010\u001b\u0006Vz\u001dR\u0003Zk\bO\u0000\u0013k\u0001Z\f]"));
        strs[n++] = decodeString(xorChars("h\f^x\u0005^"));
        strs[n++] = decodeString(xorChars("x$\u0013c\fBEF{\b\\\u0000\u0013l\u0006^\u0016\u0013f\u0006OERd\u0005T\u0012\u0013k\fI\u0011Zn\u0000X\u0004GmIH\fTf\u0000U\u0002"));
        strings = strs;
        NETSCAPE_CERT_TYPE_ID = NetscapeCertTypeExtension.NetscapeCertType_Id;
        DEBUG = Debug.getInstance(decodeString(xorChars("H\u0016_")));
    }

    /**
     * Create a CertChainValidator.
     * @param type validator variant
     * @param certs trusted certificates
     */

    CertChainValidator(String type, Collection certs) {
        super(strings[18], type);
        trustedCertificates = certs;
        certsBySubject = new HashMap();
        Iterator itr = certs.iterator();
        while (itr.hasNext()) {
            X509Certificate cert = (X509Certificate)itr.next();
            X500Principal subject = cert.getSubjectX500Principal();
            List list = (List)certsBySubject.get(subject);
            if (list == null) {
                list = new ArrayList(2);
                certsBySubject.put(subject, list);
            }
            list.add(cert);
        }
    }

    /**
     * Return the trusted certificates for this validator.
     * @return Returns the trusted certificates for this validator.
     */
    @Override
    public Collection getTrustedCertificates() {
        return trustedCertificates;
    }

    
    /**
     *  @param chain Certificate[]- Chain of certificates to validate
     *  @param trustAnchors not used by this validator
     *  @param param not used by this validator
     *  @throws CertificateException if the chain is empty or fails validation
     */
    @Override
    X509Certificate[] validate(X509Certificate[] chain, Collection trustAnchors, Object param) throws CertificateException
    {
        if (chain == null || chain.length == 0) {
            throw new CertificateException(strings[17]);
        }

        Date validationDate = this.validationDate;
        if (validationDate == null) {
            validationDate = new Date();
        }
        chain = buildChain(chain, validationDate);
        for (int j = chain.length - 2; j >= 0; j--) {
            X509Certificate issuer = chain[j + 1];
            X509Certificate cert = chain[j];
            // check validity
            try {
                cert.checkValidity(validationDate);
            } catch (CertificateExpiredException e) {
                throw new CertPathValidatorException(CertPathValidatorException.EXPIRED, cert);
            } catch (CertificateNotYetValidException e) {
                throw new CertPathValidatorException(CertPathValidatorException.NOT_YET_VALID, cert);
            }
            // check subject
            if (cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()) == false) {
                throw new CertPathValidatorException(CertPathValidatorException.ISSUER_MISMATCH, cert);
            }
            // signature verification
            try {
                cert.verify(issuer.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new CertPathValidatorException(CertPathValidatorException.SIGNATURE_FAILED, cert, e);
            }
            if (j != 0) {
                checkCertificate(cert, j);
            }
        }

        // Do some checks on the root 
        int index = chain.length-1;
        X509Certificate cert = chain[index];

        // Check the validity for the certificate vs the validation date/time.
        try {
            
            cert.checkValidity(validationDate);

         } catch (CertificateExpiredException e) {
            throw new CertPathValidatorException(CertPathValidatorException.EXPIRED, cert);
         } catch (CertificateNotYetValidException e) {
            throw new CertPathValidatorException(CertPathValidatorException.NOT_YET_VALID, cert);
         }
        
        if ((index != 0) && (cert.getVersion() == 3)) {
            checkCertificate(cert, chain.length - 1);
        }
        return chain;
    }

    /* Check the certificate */
    private void checkCertificate(X509Certificate cert, int position)
            throws CertificateException {
        Set criticalExtensions = cert.getCriticalExtensionOIDs();
        if (criticalExtensions == null) {
            criticalExtensions = Collections.EMPTY_SET;
        }
        checkBasicConstraints(cert, criticalExtensions, position);
        checkKeyUsage(cert, criticalExtensions);
        checkCertType(cert, criticalExtensions);
        // the handled extensions are removed above; any critical one left is unrecognized
        criticalExtensions.remove(OTHER_EXTENSION_OID);
        if (!criticalExtensions.isEmpty()) {
            throw new CertPathValidatorException(CertPathValidatorException.UNRECOGNIZED_CRITICAL_EXTENSION, cert);
        }

    }
    
    /**
     * Checks the Netscape cert type extension of the certificate according
     * to the validator variant.
     */
    private void checkCertType(X509Certificate cert, Set criticalExtensions) throws CertificateException {
        if (variant.equals(strings[16])) {
            // this variant does not check the Netscape cert type
            criticalExtensions.remove(NETSCAPE_CERT_TYPE_OID);
            return;  
        }
        
        if (variant.equals(strings[15]) || variant.equals(strings[14])) {
            if (!hasNetscapeUsage(cert,PRIMARY_USAGE_NAME)) {
                throw new CertPathValidatorException(strings[13], CertPathValidatorException.CERT_INVALID, cert); 
            
            } else {
                criticalExtensions.remove(NETSCAPE_CERT_TYPE_OID);
            }
        } else if (variant.equals(strings[12]) || variant.equals(strings[11])) {
            if (!hasNetscapeUsage(cert,SECONDARY_USAGE_NAME)) {
                throw new CertPathValidatorException(strings[10], CertPathValidatorException.CERT_INVALID, cert); 
            
            } else {
                criticalExtensions.remove(NETSCAPE_CERT_TYPE_OID); 
            }
        } else{
            throw new CertificateException(strings[9] + variant ); 
        }
       
    }
    
    /**
     * See if a certificate has this usage via the Netscape cert type
     * extension; a certificate without the extension allows every usage.
     * @param cert Certificate to check
     * @param type Usage type to check for
     * @return true if certificate allows this usage
     */
    static boolean hasNetscapeUsage(X509Certificate cert, String type) {
        try {
            NetscapeCertTypeExtension extension = null;
            if (cert instanceof X509CertImpl) {
                extension = (NetscapeCertTypeExtension) ((X509CertImpl) cert).getExtension(NETSCAPE_CERT_TYPE_ID);
                if (extension == null) {
                    return true;
                }
            }
            else{
                
                byte[] bytes = cert.getExtensionValue(NETSCAPE_CERT_TYPE_OID);
                if (bytes == null) {
                    return true;
                } else {
                    extension = new NetscapeCertTypeExtension(new DerValue(new DerInputStream(bytes).getOctetString()).getUnalignedBitString().toByteArray());
                }

            }

            return ((Boolean) extension.get(type)).booleanValue();

        } catch (IOException e) {
            // If the extension cannot be parsed, the usage is not allowed
            return false;
        }
    }
    
    /**
     * Basic Constraints Checks
     * Check whether the certificate path below this is >= Basic Constraints
     * Also check whether all the intermediate certs are CA's
     * @param cert
     * @param criticals
     * @throws CertificateException
     */
    private void checkBasicConstraints(X509Certificate cert, Set criticals, int position) throws CertificateException {
 
        criticals.remove(BASIC_CONSTRAINTS_OID);
        int maxPathLen = cert.getBasicConstraints();
        if (maxPathLen < 0) {
            throw new CertPathValidatorException(strings[0], CertPathValidatorException.CERT_INVALID, cert);
        } else if ((position - 1 ) > maxPathLen) {
            throw new CertPathValidatorException(strings[1], CertPathValidatorException.CERT_INVALID, cert);
        }
    }
    
    /**
     * Check that the key usage extension, if present, permits certificate
     * signing (keyCertSign).
     * @param cert
     * @param criticals
     * @throws CertificateException
     */
    private void checkKeyUsage(X509Certificate cert, Set criticals) throws CertificateException {
        criticals.remove(KEY_USAGE_OID);
        criticals.remove(EXTENDED_KEY_USAGE_OID);

        boolean[] usage = cert.getKeyUsage();
        if (usage!= null && (usage.length < 6 || usage[5] == false)) {
            throw new CertPathValidatorException(strings[19], CertPathValidatorException.CERT_INVALID, cert); 
        } 
    }

   /**
     * Build and validated the certificate chain.
     *
     * @param chain The chain of certificates to build.
     * @param validationDate Date to validate for.
     * @return The validated certificate chain.
     * @throws CertificateException If the chain is invalid or could not be validated.
     */
    private X509Certificate[] buildChain(X509Certificate[] chain, Date validationDate)
            throws CertificateException {
        List list = new ArrayList(chain.length);
        for (int i = 0; i < chain.length; i++) {
            // search for first cert in the chain that's in the trusted cert map
            X509Certificate trustedCert = isTrusted(chain[i]);
	    if (trustedCert != null) {
                if (DEBUG != null && Debug.isOn(strings[8])) {
                    System.out.println(strings[5]);
                    System.out.println(trustedCert);
                }
                return chain;
            }

        }

        for (int i = 0; i < chain.length; i++) {
            list.add(chain[i]);
            if (DEBUG != null && Debug.isOn(strings[8])) {
                System.out.println(strings[2] + chain[i].toString());
            }
        }
       
        X509Certificate lastCert = chain[chain.length - 1];
        X500Principal subject = lastCert.getSubjectX500Principal();
        X500Principal issuer = lastCert.getIssuerX500Principal();
        if (subject.equals(issuer) == false) {
            List issuerCerts = (List)certsBySubject.get(issuer);
            if (issuerCerts != null) {
                Iterator itr = issuerCerts.iterator();
                while (itr.hasNext()) {
                    X509Certificate issuerCert = (X509Certificate)itr.next();
                    try {
                        issuerCert.checkValidity(validationDate);
                        lastCert.verify(issuerCert.getPublicKey());
                        list.add(issuerCert);
                        if (DEBUG != null && Debug.isOn(strings[8])) {
                            System.out.println(strings[5]);
                            System.out.println(issuerCert);
                        }
                        return (X509Certificate[])list.toArray(emptyChain);
                    } catch (CertificateExpiredException e) {
                        if (DEBUG != null && Debug.isOn(strings[8])) {
                            System.out.println(strings[6]);
                            System.out.println(issuerCert);
                        }
                       
                    } catch (CertificateNotYetValidException e) {
                        if (DEBUG != null && Debug.isOn(strings[8])) {
                            System.out.println(strings[3]);
                            System.out.println(issuerCert);
                        }
                        continue;
                    } catch (GeneralSecurityException e) {
                        if (DEBUG != null && Debug.isOn(strings[8])) {
                            System.out.println(strings[7]);
                            System.out.println(issuerCert);
                        }
                        continue;
                    }
                }
            }
        }

        if (DEBUG != null && Debug.isOn(strings[8])) {
            System.out.println(strings[4]);
        }
        throw new CertPathValidatorException(CertPathValidatorException.NO_CHAIN);
    }
    
    /**
     * Check the certificate against the list of trusted certs.
     * @param cert The certificate we are checking for trust.
     * @return Returns null if the certificate is not trusted or the trusted certificate.
     */
    private X509Certificate isTrusted(X509Certificate cert) {
        X500Principal subject = cert.getSubjectX500Principal();
        List l = (List)certsBySubject.get(subject);
        if (l == null) {
            return null;
        }
        Iterator itr = l.iterator();
        while (itr.hasNext()) {
            X509Certificate trustedCert = (X509Certificate)itr.next();
            if (trustedCert.equals(cert)) {
                return cert;
            }
        }
        return null;
    }
     
    // First decoding step: strings shorter than two characters get a single-key XOR
    private static char[] xorChars(String string) {
          char[] chars = string.toCharArray();

          if (chars.length < 2) {
              chars[0] ^= 0x69;
          }

          return chars;
    }
  
    // Second decoding step: XOR with a five-character repeating key
    private static String decodeString(char[] substitutions) {
        for (int i = 0; i < substitutions.length; i++) {
            switch (i % 5) {
              case 0:
                substitutions[i] ^= 0x3B;
                break;

              case 1:
                substitutions[i] ^= 0x65;
                break;

              case 2:
                substitutions[i] ^= 0x33;
                break;

              case 3:
                substitutions[i] ^= 0x08;
                break;

              default:
                substitutions[i] ^= 0x69;
                break;
            }
        }
        return new String(substitutions).intern();
    }
}
