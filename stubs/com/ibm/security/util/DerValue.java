/*
 * Stand-in for the runtime's internal DER value: hands on to BouncyCastle's ASN.1 classes.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerValue {

    private final byte[] data;

    public DerValue(byte[] data) {
        this.data = data;
    }

    /**
     * Returns the bits of a DER BIT STRING.
     */
    public BitArray getUnalignedBitString() throws IOException {
        try {
            return new BitArray(ASN1BitString.getInstance(ASN1Primitive.fromByteArray(data)).getBytes());
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a BIT STRING", e);
        }
    }
}
