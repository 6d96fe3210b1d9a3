package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

// Record header: content type (1 byte), protocol version (2 bytes),
// length (2 bytes), followed by the record data.

class InputRecord extends ByteArrayInputStream implements RecordSource
{

    InputRecord() {

        // read header into default data array.
        super(new byte[16665]);

        setVersion(ProtocolVersion.DEFAULT);

        pos = 5;    // position after the 5-byte header
        count = 5;
        processed = count;
        bytesRead = 0;
    }

    void setVersion(ProtocolVersion ver) {
        version = ver;
    }

    ProtocolVersion getVersion() {
        return version;
    }

    /*
     * Get ready for another record: the next header is checked again
     * for an SSLv2-format hello.
     */
    public void reset() {
        started = false;
    }

    boolean isIgnoreData() {
        return ignoreData;
    }

    void setIgnoreData(boolean b) {
        ignoreData = b;
    }

    /*
     * Returns the content type of the ssl record.
     */
    byte getContentType() {
        return buf[0];
    }

    /**
     * Set the data stream which receives the record.
     */
    void setSink(RecordSink out) {
        sink = out;
    }
    /**
     * Get the data stream which receives the record.
     */
    RecordSink getSink() {
        return sink;
    }

    /**
     * Check and strip off the trailing MAC.
     *
     * @return true if the MAC matches.
     */
    boolean checkAndStripMac(MacAlgorithm checker) {

        int macLen = checker.size();
        if (macLen == 0) {
            return true;
        }

        int upperLimit = count - macLen;
        if (upperLimit < 5)
            return false;

        byte[] expected = checker.compute(getContentType(), buf, 5, upperLimit - 5);

        if (macLen == expected.length) {

            int diff = 0;
            for (int i = 0; i < macLen; i++) {
                diff |= buf[upperLimit + i] ^ expected[i];
            }
            if (diff != 0) {
                return false;
            }
        }
        else {
            throw new RuntimeException(strings[27]);
        }
        count -= macLen;
        return true;
    }

    /**
     * Decrypts a cipher text.
     */
    void decrypt(BlockCipher cipher) throws BadPaddingException {
        int length = count - 5;
        count = 5 + cipher.decrypt(buf, 5, length);
    }

    /*
     * Call this after a handshake message is completely read, with 'len'
     * being how much of the data we consumed.
     */
    void consume(int len) {
        if (len > 0) {
            pos += len;
            processed = pos;
        }
    }

    /**
     * Delivers the data consumed but not yet passed to the sink.
     */
    void deliverPending() {
        int length = pos - processed;
        if (length > 0) {
            deliverBytes(buf, processed, length);
            processed = pos;
        }
    }

    private void deliverBytes(byte[] array, int offset, int length) {
        if (debug != null && Debug.isOn(strings[19])) {
            try {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(strings[20] + length);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                hd.encodeBuffer(new ByteArrayInputStream(array, offset, length), bos);
                System.out.println(bos.toString(strings[17]));
            }
            catch (IOException e) {
            }
        }
        sink.write(array, offset, length);
    }

    /*
     * Appends received data to a handshake, to reassemble handshakes that
     * get fragmented across SSL records.
     */
    void append(InputRecord record) throws IOException {

        deliverPending();

        // Pack down input buffer.
        if (pos > 5) {
            int pendingLen = count - pos;
            if (pendingLen != 0) {
                System.arraycopy(buf, pos, buf, 5, pendingLen);
            }
            pos = 5;
            processed = pos;
            count = 5 + pendingLen;
        }

        int newSize = record.available() + count;
        if (buf.length < newSize) {
            byte[] newbuf = new byte[newSize];
            System.arraycopy(buf, 0, newbuf, 0, count);
            buf = newbuf;
        }

        System.arraycopy(
            record.buf,
            record.pos,
            buf,
            count,
            newSize - count);
        count = newSize;

        int newProcessed = record.processed - record.pos;
        if (pos == 5) {
            processed += newProcessed;
            record.pos = record.count;
        }
        else {
            throw new SSLProtocolException(strings[9]);
        }
    }


    /*
     * Marks the record closed and discards the buffered data.
     */
    @Override
    public void close() {
        ignoreData = false;
        closed = true;
        mark = 0;
        pos = 0;

        count = 0;
    }

    /*
     * Reads len bytes into abuf at offset. Returns the number of bytes
     * read, or the negative result of the stream at its end.
     */
    private int readInto(InputStream in, byte[] abuf, int offset, int len) throws IOException {
        int length = 0;

        while (length < len) {
            int tmplen = in.read(abuf, offset + length, len - length);
            if (tmplen < 0) {
                return tmplen;
            }

            if (debug != null && Debug.isOn(strings[18])) {
                try {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    ByteBuffer bb = ByteBuffer.wrap(abuf, offset + length, tmplen);

                    System.out.println(strings[16] + bb.remaining());
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    hd.encodeBuffer(bb, bos);
                    System.out.println(bos.toString(strings[17]));
                }
                catch (IOException e) {
                }
            }
            length += tmplen;
            bytesRead += tmplen;
        }

        return length;
    }

    /*
     * Reads the record header, then the record itself. An SSLv2-format
     * client hello is rebuilt as a v3 handshake record.
     */
    void decodeRecord(InputStream is, OutputStream os) throws IOException {

        if (closed == true) {
            return;
        }

        if (bytesRead < 5) {

            int rlen = readInto(is, buf, bytesRead, 5 - bytesRead);

            if (rlen == -1) {
                throw new EOFException(strings[5]);
            }
            if (rlen == -2) {
                bytesRead = 0;
                SSLException tmp = new SSLException("");
                tmp.initCause(new BufferUnderflowException());
                throw tmp;
            }

            if (bytesRead != 5) {
                throw new SSLProtocolException(strings[21] + rlen);
            }

            pos = 5;
            count = 5;
            processed = pos;
        }


        if (!started) {
            started = true;

            // a first byte outside the record content types means an SSLv2-format hello
            if (buf[0] >= 20 && buf[0] <= 23) {
                readSslRecord(is, os);
            }
            else {
                readV2Hello(is, os);
            }
        }
        else {
            readSslRecord(is, os);
        }
    }

    static final Debug debug = Debug.getInstance(decodeString(decodeChars("ng3")));

    private ProtocolVersion version;
    private RecordSink sink;
    private boolean ignoreData;
    private boolean closed;

    boolean started;

    private static final byte[] emptyBytes = new byte[]{};

    private int processed;
    private int bytesRead;

    private void readSslRecord(InputStream is, OutputStream os) throws IOException {

        int hlen;

        ProtocolVersion protocolVersion = ProtocolVersion.valueOf(buf[1], buf[2]);

        if (protocolVersion.major < ProtocolVersion.MIN.major
            || protocolVersion.minor > ProtocolVersion.MAX.minor) {
            throw new SSLException(strings[0] + protocolVersion);
        }


        hlen = ((buf[3] & 0xff) << 8) + (buf[4] & 0xff);

        if (hlen < 0 || hlen > 32767) {
            throw new SSLProtocolException(strings[6] + hlen + strings[1] + buf.length);
        }

        // Expand buffer if needed
        if (hlen > buf.length - 5) {
            byte[] newbuf = new byte[hlen + 5];
            System.arraycopy(buf, 0, newbuf, 0, 5);
            buf = newbuf;
        }

        if (bytesRead < hlen + 5) {
            readInto(is, buf, bytesRead, hlen + 5 - bytesRead);
            if (bytesRead - 5 != hlen) {
                SSLException tmp = new SSLException(strings[5]);
                if (bytesRead - 5 < hlen) {
                    bytesRead = 0;
                    tmp.initCause(new BufferUnderflowException());
                }
                throw tmp;
            }
        }

        if (bytesRead >= hlen + 5) {
            count = hlen + 5;
            bytesRead = 0;
        }

        if (debug != null && Debug.isOn(strings[7])) {
            if (count < 0 || count > 16660) {
                System.out.println(
                    Thread.currentThread().getName()
                        + strings[2]
                        + strings[8]
                        + count);
            }
            System.out.println(
                Thread.currentThread().getName()
                    + strings[3]
                    + protocolVersion
                    + " "
                    + contentTypeName(getContentType())
                    + strings[4]
                    + available());
        }
    }

    private void readV2Hello(InputStream is, OutputStream os) throws IOException {

        if ((buf[0] & 0x80) != 0 && buf[2] == 1) {

            ProtocolVersion protocolVersion = ProtocolVersion.valueOf(buf[3], buf[4]);
            if (protocolVersion == ProtocolVersion.SSL20) {
                try {
                    os.write(emptyBytes);
                    os.flush();
                }
                catch (Exception e) {
                }
                throw new SSLException(strings[10]);
            }

            // length of the rest of the v2 record
            int rLength = ((buf[0] & 0x7f) << 8) + (buf[1] & 0xff) - 3;
            if (rLength < 0) {
                throw new SSLProtocolException(strings[13]);
            }

            byte[] sslv2Hello = new byte[rLength];

            if (bytesRead < rLength + 5) {
                int rlen = readInto(is, sslv2Hello, bytesRead - 5, rLength + 5 - bytesRead);
                if (rlen == -1) {
                    throw new EOFException(strings[5]);
                }
                if (rlen == -2) {
                    bytesRead = 0;
                    SSLException tmp = new SSLException("");
                    tmp.initCause(new BufferUnderflowException());
                    throw tmp;
                }
                if (bytesRead - 5 != rLength) {
                    throw new SSLProtocolException(strings[13]);
                }
                bytesRead = 0;
            }

            deliverBytes(buf, 2, 3);
            deliverBytes(sslv2Hello, 0, rLength);

            buildV3Hello(sslv2Hello);

            processed = count;

            if (debug != null && Debug.isOn(strings[7])) {
                System.out.println(
                    Thread.currentThread().getName()
                        + strings[11]
                        + contentTypeName(getContentType())
                        + strings[14]
                        + available());
            }

        }
        else if ((buf[0] & 0x80) != 0 && buf[2] == 4) {
            throw new SSLException(strings[12]);
        }
        else {

            for (int i = 0; i < emptyBytes.length; i++) {
                if (buf[i] != emptyBytes[i]) {
                    throw new SSLException(strings[15]);
                }
            }

            throw new SSLException(strings[12]);

        }
    }

    // Build a v3 client_hello record from a v2 client hello.
    private void buildV3Hello(byte[] src) throws SSLException {
        buf[0] = 22; // v3 type
        buf[1] = buf[3]; // fix-up record version
        buf[2] = buf[4];
        buf[5] = 1;

        buf[9] = buf[1]; // fix-up message version
        buf[10] = buf[2];
        count = 11;

        // src: suites length, session id length, challenge length,
        // then suites, session id and challenge
        if (src.length < 6) {
            throw new SSLProtocolException(strings[13]);
        }
        int offset = 0;
        int suitesLen = ((src[offset++] & 0xff) << 8) + (src[offset++] & 0xff);
        int sessLen = ((src[offset++] & 0xff) << 8) + (src[offset++] & 0xff);
        int rndLen = ((src[offset++] & 0xff) << 8) + (src[offset++] & 0xff);

        if (offset + suitesLen + sessLen + rndLen > src.length) {
            throw new SSLProtocolException(strings[13]);
        }

        int needed = 11 + 32 + 1 + sessLen + 2 + (suitesLen / 3) * 2 + 2;
        if (buf.length < needed) {
            byte[] newbuf = new byte[needed];
            System.arraycopy(buf, 0, newbuf, 0, 11);
            buf = newbuf;
        }

        offset += suitesLen;
        offset += sessLen;

        // the v3 random is 32 bytes; left-pad a shorter challenge
        if (rndLen < 32) {

            for (int i = 0; i < 32 - rndLen; i++) {
                buf[count++] = 0;
            }
            System.arraycopy(src, offset, buf, count, rndLen);
            count += rndLen;

        }
        else {

            // keep the last 32 bytes of a longer challenge
            System.arraycopy(src, offset + (rndLen - 32), buf, count, 32);
            count += 32;
        }

        // copy the session id
        offset -= sessLen;
        buf[count++] = (byte) sessLen;
        System.arraycopy(src, offset, buf, count, sessLen);
        count += sessLen;

        // keep only the v2 suites whose first byte is zero
        offset -= suitesLen;
        int ssBase = count + 2;
        for (int i = 0; i + 2 < suitesLen; i += 3) {

            if (src[offset + i] == 0x0) {
                buf[ssBase++] = src[offset + i + 1];
                buf[ssBase++] = src[offset + i + 2];
            }
        }

        // write the suites length
        ssBase -= (count + 2);
        buf[count++] = (byte) (ssBase >>> 8);
        buf[count++] = (byte) (ssBase);
        count += ssBase;

        // compression methods count (1) and a single null method
        buf[count++] = 0x1;
        buf[count++] = 0x0;

        // now fill in some lengths
        buf[3] = (byte) (count - 5);
        buf[4] = (byte) ((count - 5) >>> 8);

        buf[6] = 0x0;
        buf[7] = (byte) ((count - 5 - 4) >>> 8);
        buf[8] = (byte) (count - 5 - 4);

        pos = 5;
    }

    static String contentTypeName(int type) {
        switch (type) {
            case 20 :
                return strings[22];

            case 21 :
                return strings[25];

            case 22 :
                return strings[23];

            case 23 :
                return strings[26];

            default :
                return strings[24] + type;
        }
    }

    // True if the data without the MAC is longer than len, for len below 16384.
    boolean fitsWithMac(int len, MacAlgorithm mac) {

        if (count - 5 - mac.size() > len) {
            if (len >= 16384) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static char[] decodeChars(String s) {

        char c[] = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 26;
        }
        return c;
    }

    private static String decodeString(char c[]) {
        int i, l = c.length;
        for (i = 0; i < l; i++) {
            switch (i % 5) {
                case 0 :
                    c[i] ^= 29;
                    break;

                case 1 :
                    c[i] ^= 20;
                    break;

                case 2 :
                    c[i] ^= 95;
                    break;

                case 3 :
                    c[i] ^= 85;
                    break;

                case 4 :
                    c[i] ^= 26;
                    break;

            }
        }
        return new String(c).intern();
    }


    private static String[] strings = new String[] {

        // 0
        decodeString(
            decodeChars(
                "Hz, jm{-!\u007fy4-0yrf;ulxf,<us4")),

        // 1
        decodeString(
            decodeChars(
                "14= |{q-uitn:u")),

        // 2
        decodeString(
            decodeChars(
                "14=4~=f:6uop\u007f&sgq")),

        // 3
        decodeString(
            decodeChars(
                "14\r\u0010[Y.\u007f")),

        // 4
        decodeString(
            decodeChars(
                "1430tz`7u'=")),

        // 5
        decodeString(
            decodeChars(
                "^{1;\u007f~`6:t=w3:ixp\u007f7\u007f{{-0:|4(=uqq\u007f'\u007f~{-1:|f-<lxp")),

        // 6
        decodeString(
            decodeChars(
                "Oq<:hy4+:u=x0;}'4")),

        // 7
        decodeString(
            decodeChars(
                "oq<:hy")),

        // 8
        decodeString(
            decodeChars(
                "14<:os`\u007fh:")),

        // 9
        decodeString(
            decodeChars(
                "^u1;ui4>%jxz;unr4>uyq{,0~=f:6uop")),

        // 10
        decodeString(
            decodeChars(
                "NG\u0013u(3$\u007f\u0016vtq1!Rxx3::tg\u007f;ui4, jm{-!\u007fy")),

        // 11
        decodeString(
            decodeChars(
                "14\r\u0010[Y.\u007f\u0006IQbmuYq}:;nUq39u=u,u")),

        // 12
        decodeString(
            decodeChars(
                "Hz-0yrs1<`xp\u007f\u0006IQ420inu80")),

        // 13
        decodeString(
            decodeChars(
                "Pu33uoy:1:NG\u0013#(=W3<\u007fs`\u00170vq{")),

        // 14
        decodeString(
            decodeChars(
                "1430tz`7u'=")),

        // 15
        decodeString(
            decodeChars(
                "Hz:-jxw+0~=d34ss`:-n=p>!{")),

        // 16
        decodeString(
            decodeChars(
                "FF>\":oq>1G'430tz`7u'=")),

        // 17
        decodeString(
            decodeChars(
                "HGr\u0014I^]\u0016")),

        // 18
        decodeString(
            decodeChars(
                "mu<>\u007fi")),

        // 19
        decodeString(
            decodeChars(
                "mx><tiq'!")),

        // 20
        decodeString(
            decodeChars(
                "FP:9skq-0~@.\u007f9\u007fss+=: 4")),

        // 21
        decodeString(
            decodeChars(
                "Tz<:wmx:!\u007f=f:6uop\u007f=\u007f|p:' =")),

        // 22
        decodeString(
            decodeChars(
                "~|>;}xK<<juq-\nimq<")),

        // 23
        decodeString(
            decodeChars(
                "uu11iuu40")),

        // 24
        decodeString(
            decodeChars(
                "~{1!\u007fs`\u007f!cmq\u007f")),

        // 25
        decodeString(
            decodeChars(
                "|x:'n")),

        // 26
        decodeString(
            decodeChars(
                "|d/9s~u+<usK;4n|")),

        // 27
        decodeString(
            decodeChars(
                "PU\u001cuvxz8!r=p00i=z0!:pu+6r")),
    };

}
