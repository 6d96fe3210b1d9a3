/*
 * Range-checks a Diffie-Hellman public value against its prime; it signals failure by throwing
 * InvalidKeyException rather than by returning a result.
 */
package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHPublicKeySpec;

/**
 * Checks received public key values.
 */
public final class KeyValidator {

    private KeyValidator() {
    }

    /**
     * Accepts a Diffie-Hellman public value y only when 1 < y < p-1.
     */
    public static void validate(DHPublicKeySpec spec) throws InvalidKeyException {
        BigInteger y = spec.getY();
        // With p = 23, only 2 through 21 pass; 1 and 22 (p-1) are refused.
        if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(spec.getP().subtract(BigInteger.ONE)) >= 0) {
            throw new InvalidKeyException("Diffie-Hellman public value out of range");
        }
    }
}
