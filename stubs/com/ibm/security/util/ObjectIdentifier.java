/*
 * Stand-in for the runtime's internal object identifier: hands on to BouncyCastle's ASN.1 classes.
 */
package com.ibm.security.util;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * No equals or toString, unlike the runtime's class.
 */
public final class ObjectIdentifier {

    private final ASN1ObjectIdentifier oid;

    public ObjectIdentifier(String oid) {
        this.oid = new ASN1ObjectIdentifier(oid);
    }
}
