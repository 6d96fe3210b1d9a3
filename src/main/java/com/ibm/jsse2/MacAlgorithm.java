package com.ibm.jsse2;

/**
 * A record MAC; handed in by the record layer's caller.
 */
interface MacAlgorithm {

    /**
     * Returns the MAC length in bytes.
     */
    int size();

    /**
     * Returns the MAC of length bytes of buf from offset, for a record of the given type.
     */
    byte[] compute(byte type, byte[] buf, int offset, int length);
}
