/*
 * Base for handshake messages: each supplies its encoded length, the size of its length prefix,
 * both encodings and a trace. toByteArray removes the sign byte that BigInteger adds, so values go
 * on the wire unsigned.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * A handshake message, encoded to a handshake or an extension.
 */
abstract class HandshakeMessage {

    static final Debug debug = Debug.getInstance("ssl");

    /**
     * Returns the unsigned big-endian magnitude, without a leading sign byte.
     */
    static byte[] toByteArray(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // BigInteger adds a leading zero when the top bit is set, so 0x80ff01 comes out as 00 80
        // ff 01 and is returned as 80 ff 01; zero stays a single 00 byte.
        if (bytes.length > 1 && bytes[0] == 0) {
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return bytes;
    }

    protected abstract int getLengthSize();

    protected abstract int getEncodedLength();

    protected abstract void encodeTo(HandshakeOutput out) throws IOException;

    protected abstract void encodeTo(ExtensionOutput out) throws IOException;

    abstract void print(PrintStream p) throws IOException;
}
