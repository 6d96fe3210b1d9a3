/*
 * Stand-in for the runtime's internal bit array: the bits of a BIT STRING,
 * the first bit in the high bit of the first byte.
 */
package com.ibm.security.util;

public final class BitArray {

    private final byte[] bytes;

    BitArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }
}
