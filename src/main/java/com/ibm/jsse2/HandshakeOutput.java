/*
 * Collects outgoing handshake bytes in memory; putBytes16 writes a field behind a two-byte
 * big-endian length, and write keeps only the low eight bits of each value.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

/**
 * Handshake bytes to send; toByteArray() takes them out.
 */
class HandshakeOutput extends ByteArrayOutputStream {

    /**
     * Writes a 2-byte big-endian length, then the bytes.
     */
    void putBytes16(byte[] bytes) {
        write(bytes.length >>> 8);
        write(bytes.length);
        writeBytes(bytes);
    }
}
