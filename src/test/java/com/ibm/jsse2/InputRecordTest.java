/*
 * Tests InputRecord from hand-built wire bytes: reading records in sequence, refusing bad headers
 * and short input, converting an SSLv2 ClientHello, checking MACs, decrypting in place, delivering
 * and reassembling handshake bytes, and tracing. decode connects each record's sink to delivered
 * before decoding.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.junit.jupiter.api.Test;

class InputRecordTest {

    private final ByteArrayOutputStream delivered = new ByteArrayOutputStream();
    private final ByteArrayOutputStream os = new ByteArrayOutputStream();

    /**
     * Builds a record as type, major, minor, a two-byte big-endian length and the data; record(22,
     * 3, 3, {1, 2, 3}) is 16 03 03 00 03 01 02 03.
     */
    static byte[] record(int type, int major, int minor, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        out.write(major);
        out.write(minor);
        out.write(data.length >>> 8);
        out.write(data.length);
        out.writeBytes(data);
        return out.toByteArray();
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private InputRecord decode(InputStream in) throws Exception {
        InputRecord r = new InputRecord();
        r.setSink(delivered::write);
        r.decodeRecord(in, os);
        return r;
    }

    @Test
    void recordsAreReadOneAfterAnother() throws Exception {
        byte[] big = new byte[20000];
        Arrays.fill(big, (byte) 7);
        // Each decodeRecord call must take exactly one header and its body from the shared stream,
        // so the second call starts on the 20000-byte record.
        InputStream in = new ByteArrayInputStream(join(record(22, 3, 3, new byte[] {1, 2, 3}), record(23, 3, 3, big)));
        InputRecord r = decode(in);
        assertEquals(22, r.getContentType());
        assertArrayEquals(new byte[] {1, 2, 3}, r.readAllBytes());
        r.decodeRecord(in, os);
        assertEquals(23, r.getContentType());
        assertArrayEquals(big, r.readAllBytes());
        assertEquals("change_cipher_spec", InputRecord.contentTypeName(20));
        assertEquals("alert", InputRecord.contentTypeName(21));
        assertEquals("handshake", InputRecord.contentTypeName(22));
        assertEquals("application_data", InputRecord.contentTypeName(23));
        assertEquals("content type 99", InputRecord.contentTypeName(99));
    }

    @Test
    void badHeadersAndShortStreamsAreRefused() {
        byte[] data = new byte[10];
        // Versions 3.4 and 2.0 fall outside ProtocolVersion's MIN to MAX range.
        assertThrows(SSLException.class, () -> decode(new ByteArrayInputStream(record(22, 3, 4, data))));
        assertThrows(SSLException.class, () -> decode(new ByteArrayInputStream(record(22, 2, 0, data))));
        assertThrows(SSLProtocolException.class,
                () -> decode(new ByteArrayInputStream(record(23, 3, 3, new byte[40000]))));
        // A stream that ends inside the five-byte header gives EOFException. One that ends inside
        // the body, here after 4 of 10 bytes, gives the SSLException below.
        assertThrows(EOFException.class, () -> decode(new ByteArrayInputStream(new byte[] {22, 3, 3})));
        SSLException e = assertThrows(SSLException.class,
                () -> decode(new ByteArrayInputStream(Arrays.copyOf(record(22, 3, 3, data), 9))));
        assertEquals("Connection closed before a whole record arrived", e.getMessage());
    }

    /**
     * Builds an SSLv2-framed ClientHello. The header is 0x80 and the body length 36. The body
     * holds type 1, the version, the lengths of the cipher specs, session id (2) and challenge
     * (16), nine bytes of three 3-byte specs, session id 5 6, and a 16-byte challenge ending in 9.
     * suitesLength is written as the specs length, so it can disagree with the nine bytes present.
     */
    static byte[] v2Hello(int major, int minor, int suitesLength) {
        byte[] body = join(new byte[] {1, (byte) major, (byte) minor, 0, (byte) suitesLength, 0, 2, 0, 16},
            new byte[] {0, 0, 0x2f, 1, 0, (byte) 0x80, 0, 0, 0x35}, new byte[] {5, 6}, new byte[16]);
        body[body.length - 1] = 9;
        return join(new byte[] {(byte) 0x80, (byte) body.length}, body);
    }

    @Test
    void anSslv2HelloBecomesAV3ClientHello() throws Exception {
        byte[] v2 = v2Hello(3, 1, 9);
        InputRecord r = decode(new ByteArrayInputStream(v2));
        assertEquals(22, r.getContentType());
        byte[] random = new byte[32];
        random[31] = 9;
        // The expected v3 ClientHello is type 1, length 45 (2 + 32 + 3 + 6 + 2), version 3.1, the
        // challenge right-aligned in the 32-byte random, session id 5 6, suites 0x002f and 0x0035,
        // and one null compression method; the spec starting with 1 has no counterpart.
        byte[] expected = join(new byte[] {1, 0, 0, 45, 3, 1}, random, new byte[] {2, 5, 6, 0, 4, 0, 0x2f, 0, 0x35, 1, 0});
        assertArrayEquals(expected, r.readAllBytes());
        // The sink gets the v2 body as received, without its two-byte header.
        assertArrayEquals(Arrays.copyOfRange(v2, 2, v2.length), delivered.toByteArray());
        assertThrows(SSLException.class, () -> decode(new ByteArrayInputStream(v2Hello(0, 2, 9))));
        // A specs length of 90 runs past the 36-byte body.
        assertThrows(SSLProtocolException.class, () -> decode(new ByteArrayInputStream(v2Hello(3, 1, 90))));
    }

    // HMAC-SHA256 of the content type and data, claiming the given size
    static MacAlgorithm mac(Mac hmac, int size) {
        return new MacAlgorithm() {
            public int size() {
                return size;
            }

            public byte[] compute(byte type, byte[] buf, int offset, int length) {
                hmac.update(type);
                hmac.update(buf, offset, length);
                return hmac.doFinal();
            }
        };
    }

    @Test
    void macIsCheckedAndDataDecrypted() throws Exception {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        MacAlgorithm mac = mac(hmac, 32);
        byte[] data = {1, 2, 3};
        // The tag covers type 23 and the three data bytes; with the tag appended, the body is 35
        // bytes.
        byte[] tag = mac.compute((byte) 23, data, 0, 3);
        InputRecord r = decode(new ByteArrayInputStream(record(23, 3, 3, join(data, tag))));
        // 2 passes and 3 does not, since 3 data bytes plus the 32-byte MAC would take all 35.
        assertTrue(r.fitsWithMac(2, mac));
        assertFalse(r.fitsWithMac(3, mac));
        assertTrue(r.checkAndStripMac(mac));
        assertArrayEquals(data, r.readAllBytes());
        tag[0] ^= 1;
        assertFalse(decode(new ByteArrayInputStream(record(23, 3, 3, join(data, tag)))).checkAndStripMac(mac));
        // A MAC claiming size 0 passes on a body with no tag; one claiming 2 while compute returns
        // 32 bytes ends in a RuntimeException.
        assertTrue(decode(new ByteArrayInputStream(record(23, 3, 3, data))).checkAndStripMac(mac(hmac, 0)));
        assertThrows(RuntimeException.class,
                () -> decode(new ByteArrayInputStream(record(23, 3, 3, data))).checkAndStripMac(mac(hmac, 2)));

        // PKCS5 padding turns the 3 data bytes into one 16-byte block.
        SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        Cipher encrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");
        encrypt.init(Cipher.ENCRYPT_MODE, key, iv);
        Cipher decrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");
        decrypt.init(Cipher.DECRYPT_MODE, key, iv);
        InputRecord encrypted = decode(new ByteArrayInputStream(record(23, 3, 3, encrypt.doFinal(data))));
        // Decrypts in place. doFinal returns the unpadded length 3, which is what
        // BlockCipher.decrypt must return, and a BadPaddingException passes straight out because
        // decrypt declares it.
        encrypted.decrypt((buf, offset, length) -> {
            try {
                return decrypt.doFinal(buf, offset, length, buf, offset);
            } catch (ShortBufferException | IllegalBlockSizeException e) {
                throw new IllegalStateException(e);
            }
        });
        assertArrayEquals(data, encrypted.readAllBytes());
    }

    @Test
    void handshakeBytesAreDeliveredAndReassembled() throws Exception {
        InputRecord r = decode(new ByteArrayInputStream(record(22, 3, 3, new byte[] {1, 2, 3, 4})));
        r.read();
        r.deliverPending();
        assertArrayEquals(new byte[] {1}, delivered.toByteArray());
        // Bytes skipped by consume are never delivered, so the sink still holds only 1.
        r.consume(1);
        r.deliverPending();
        assertArrayEquals(new byte[] {1}, delivered.toByteArray());

        // append places the second record's 5 and 6 after the unread 3 and 4.
        r.append(decode(new ByteArrayInputStream(record(22, 3, 3, new byte[] {5, 6}))));
        assertArrayEquals(new byte[] {3, 4, 5, 6}, r.readAllBytes());

        r.close();
        ByteArrayInputStream in = new ByteArrayInputStream(record(22, 3, 3, new byte[] {7}));
        // A closed record reads nothing: all 6 stream bytes remain and the record offers none.
        r.decodeRecord(in, os);
        assertEquals(6, in.available());
        assertEquals(0, r.available());
    }

    @Test
    void tracingPrintsTheRecordAndItsRawBytes() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Debug reads the property at each call, so setting and clearing it here takes effect
            // on the next decode.
            System.setProperty("javax.net.debug", "ssl,record,packet");
            decode(new ByteArrayInputStream(record(22, 3, 3, new byte[] {0x41, 0x42})));
            String trace = printed.toString();
            assertTrue(trace.contains(", READ: TLSv1.2 handshake, length = 2"), trace);
            assertTrue(trace.contains("[Raw read]: length = 5"), trace);
            // 16 03 03 00 02 is the header: type 22, version 3.3, length 2.
            assertTrue(trace.contains("16 03 03 00 02"), trace);
            printed.reset();
            System.clearProperty("javax.net.debug");
            decode(new ByteArrayInputStream(record(22, 3, 3, new byte[] {0x41, 0x42})));
            assertEquals("", printed.toString());
        } finally {
            System.setOut(out);
            // Set back to ssl rather than cleared, the same value the DH test leaves.
            System.setProperty("javax.net.debug", "ssl");
        }
    }
}
