/*
 * Holds 32 bytes filled from the given SecureRandom at construction.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * 32 random bytes.
 */
final class RandomBytes {

    final byte[] bytes = new byte[32];

    RandomBytes(SecureRandom rng) {
        rng.nextBytes(bytes);
    }
}
