/*
 * Holds what every certificate chain validator shares: type and variant strings fixed at
 * construction, an optional validation date, and an abstract validate that returns the accepted
 * chain or throws.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Base of the certificate chain validators.
 */
public abstract class ValidatorBase {

    /**
     * A shared zero-length chain; it has no elements to change, so it can be handed out
     * repeatedly.
     */
    static final X509Certificate[] emptyChain = new X509Certificate[0];

    final String type;
    final String variant;

    // the date and time to validate for; null means now
    Date validationDate;

    ValidatorBase(String type, String variant) {
        this.type = type;
        this.variant = variant;
    }

    public abstract Collection getTrustedCertificates();

    abstract X509Certificate[] validate(X509Certificate[] chain, Collection trustAnchors, Object param)
            throws CertificateException;
}
