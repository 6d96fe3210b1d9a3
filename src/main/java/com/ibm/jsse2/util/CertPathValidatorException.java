/*
 * Carries a certificate validation failure whose message starts with one of the reason constants.
 * The constructors that take a certificate append a colon and its subject, so callers can split on
 * the colon to get the reason back.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A certificate chain that fails validation, with the reason why.
 */
class CertPathValidatorException extends CertificateException {

    static final String EXPIRED = "Certificate expired";
    static final String NOT_YET_VALID = "Certificate not yet valid";
    static final String ISSUER_MISMATCH = "Issuer does not match the next certificate's subject";
    static final String SIGNATURE_FAILED = "Signature does not verify";
    static final String CERT_INVALID = "Certificate invalid";
    static final String NO_CHAIN = "No trusted certificate found";
    static final String UNRECOGNIZED_CRITICAL_EXTENSION = "Unrecognized critical extension";

    CertPathValidatorException(String reason) {
        super(reason);
    }

    CertPathValidatorException(String reason, X509Certificate cert) {
        this(reason, cert, null);
    }

    /**
     * cert must not be null, because its subject is read to build the message.
     */
    CertPathValidatorException(String reason, X509Certificate cert, Throwable cause) {
        super(reason + ": " + cert.getSubjectX500Principal(), cause);
    }

    CertPathValidatorException(String message, String reason, X509Certificate cert) {
        super(message);
    }
}
