/*
 * Reads length-prefixed fields from a handshake message held in memory, refusing with
 * SSLProtocolException any length that runs past the bytes left.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

/**
 * Received handshake bytes.
 */
final class HandshakeInput extends ByteArrayInputStream {

    HandshakeInput(byte[] data) {
        super(data);
    }

    /**
     * Reads a 2-byte big-endian length and that many bytes.
     */
    byte[] getBytes16() throws IOException {
        if (available() < 2) {
            throw new SSLProtocolException("Missing 2-byte length");
        }
        // available() was checked to be at least 2, so both reads return 0 to 255 and never -1;
        // the bytes 01 02 give a length of 258.
        int length = (read() << 8) | read();
        if (available() < length) {
            throw new SSLProtocolException("Only " + available() + " of " + length + " bytes remain");
        }
        return readNBytes(length);
    }
}
