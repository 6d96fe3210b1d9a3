/*
 * Tests OpaqueBytes: it prints as a brace list, compares and hashes by content, and when asked it
 * draws 32 bytes from the generator it is given.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

class OpaqueBytesTest {

    @Test
    void bytesPrintCompareAndHash() {
        OpaqueBytes bytes = new OpaqueBytes(new byte[] {1, 2, 3});
        assertEquals("{1, 2, 3}", bytes.toString());
        assertEquals(bytes, new OpaqueBytes(new byte[] {1, 2, 3}));
        assertEquals(bytes.hashCode(), new OpaqueBytes(new byte[] {1, 2, 3}).hashCode());
        assertNotEquals(bytes, new OpaqueBytes(new byte[] {1, 2, 4}));
    }

    @Test
    void randomBytesComeFromTheGenerator() throws Exception {
        // A SHA1PRNG seeded before its first output gives a fixed stream, so two generators seeded
        // with 7 produce the same 32 bytes, and OpaqueBytes must match them.
        SecureRandom rng = SecureRandom.getInstance("SHA1PRNG");
        rng.setSeed(7);
        SecureRandom same = SecureRandom.getInstance("SHA1PRNG");
        same.setSeed(7);
        byte[] expected = new byte[32];
        same.nextBytes(expected);
        assertArrayEquals(expected, new OpaqueBytes(true, rng).getBytes());
        // false draws nothing and leaves the bytes empty.
        assertEquals(0, new OpaqueBytes(false, rng).length());
    }
}
