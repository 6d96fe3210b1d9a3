/*
 * Stand-in for the runtime's own certificate class. Certificates on this JVM come from
 * the JDK's CertificateFactory, so none is of this class.
 */
package com.ibm.security.x509;

import java.security.cert.X509Certificate;

import com.ibm.security.util.ObjectIdentifier;

/**
 * Abstract, unlike the runtime's concrete class.
 */
public abstract class X509CertImpl extends X509Certificate {

    public abstract Object getExtension(ObjectIdentifier id);
}
