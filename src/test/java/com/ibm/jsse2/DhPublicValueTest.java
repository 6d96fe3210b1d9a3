/*
 * Tests DhPublicValue's encoding. A value goes out as a two-byte length plus its unsigned bytes
 * and reads back unchanged. An empty message encodes to nothing, and input too short for the
 * length prefix is refused.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

class DhPublicValueTest {

    @Test
    void aValueEncodesAndReadsBack() throws Exception {
        // 0x80ff01 has its top bit set, so BigInteger would add a sign byte; the expected 0 3 80
        // ff 01 shows that the length 3 counts only the unsigned bytes.
        BigInteger y = new BigInteger("80ff01", 16);
        DhPublicValue message = new DhPublicValue(y);
        HandshakeOutput out = new HandshakeOutput();
        message.encodeTo(out);
        byte[] encoded = out.toByteArray();
        assertArrayEquals(new byte[] {0, 3, (byte) 0x80, (byte) 0xff, 1}, encoded);
        assertEquals(encoded.length, message.getEncodedLength());
        assertEquals(y, new DhPublicValue(new HandshakeInput(encoded)).getPublicValue());
    }

    @Test
    void noValueEncodesNothingAndShortInputIsRefused() throws Exception {
        DhPublicValue empty = new DhPublicValue();
        ExtensionOutput out = new ExtensionOutput();
        empty.encodeTo(out);
        assertEquals(0, out.size());
        assertEquals(0, empty.getEncodedLength());
        SSLHandshakeException e = assertThrows(SSLHandshakeException.class,
                () -> new DhPublicValue(new HandshakeInput(new byte[] {0})));
        assertEquals("DH public value is missing", e.getMessage());
    }
}
