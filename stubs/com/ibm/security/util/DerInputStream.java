/*
 * Stand-in for the runtime's internal DER reader: hands on to BouncyCastle's ASN.1 classes.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerInputStream {

    private final byte[] data;

    public DerInputStream(byte[] data) {
        this.data = data;
    }

    /**
     * Returns the content of a DER OCTET STRING.
     */
    public byte[] getOctetString() throws IOException {
        try {
            return ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(data)).getOctets();
        } catch (IllegalArgumentException e) {
            throw new IOException("Not an OCTET STRING", e);
        }
    }
}
