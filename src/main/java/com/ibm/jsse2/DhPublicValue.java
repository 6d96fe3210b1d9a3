package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

import javax.net.ssl.SSLHandshakeException;

final class DhPublicValue extends HandshakeMessage {

    @Override
    protected int getLengthSize() {
        return 16;
    }

    public BigInteger getPublicValue() {
        return (value == null) ? null : new BigInteger(1, value);
    }

    DhPublicValue(BigInteger g_to_x_mod_p) {
        this.value = toByteArray(g_to_x_mod_p);
    }

    DhPublicValue() {
        this.value = null;
    }

    DhPublicValue(HandshakeInput in) throws IOException {
        if (in.available() < 2) {
            throw new SSLHandshakeException(strings[3]);
        }

        this.value = in.getBytes16();
    }

    @Override
    protected int getEncodedLength() {
        if (value == null) {
            return 0;
        }
        else {
            return 2 + value.length;
        }
    }

    @Override
    protected void encodeTo(HandshakeOutput out) throws IOException {
        if ((value != null) && (value.length != 0)) {
            out.putBytes16(value);
        }
    }

    @Override
    protected void encodeTo(ExtensionOutput out) throws IOException {

        if ((value != null) && (value.length != 0)) {
            out.putBytes16(value);
        }
    }

    @Override
    void print(PrintStream p) throws IOException {
        p.println(strings[1]);
        if (debug != null && Debug.isOn(strings[0])) {
            Debug.println(p, strings[2], value);
        }
    }

    private byte[] value; // null when no public value was given

    private static String[] strings = null;
    static {

        String t[] = new String[4];
        char c[];

        c = "*\u0011\u0000w\u001f/\u0011".toCharArray();
        {
            int i, l = c.length;
            for (i = 0; i < l; i++) {
                switch (i % 5) {
                    case 0 :
                        c[i] ^= 92;
                        break;

                    case 1 :
                        c[i] ^= 116;
                        break;

                    case 2 :
                        c[i] ^= 114;
                        break;

                    case 3 :
                        c[i] ^= 21;
                        break;

                    case 4 :
                        c[i] ^= 112;
                        break;

                }
            }
            t[0] = new String(c).intern();
        }

        c = "\u0018<Re\u0005>\u0018\u001bvP*\u0015\u001e`\u0015|\u0019\u0017f\u0003=\u0013\u0017".toCharArray();
        {
            int i, l = c.length;
            for (i = 0; i < l; i++) {
                switch (i % 5) {
                    case 0 :
                        c[i] ^= 92;
                        break;

                    case 1 :
                        c[i] ^= 116;
                        break;

                    case 2 :
                        c[i] ^= 114;
                        break;

                    case 3 :
                        c[i] ^= 21;
                        break;

                    case 4 :
                        c[i] ^= 112;
                        break;

                }
            }
            t[1] = new String(c).intern();
        }

        c = "\u0018<Re\u0005>\u0018\u001bvP*\u0015\u001e`\u0015".toCharArray();
        {
            int i, l = c.length;
            for (i = 0; i < l; i++) {
                switch (i % 5) {
                    case 0 :
                        c[i] ^= 92;
                        break;

                    case 1 :
                        c[i] ^= 116;
                        break;

                    case 2 :
                        c[i] ^= 114;
                        break;

                    case 3 :
                        c[i] ^= 21;
                        break;

                    case 4 :
                        c[i] ^= 112;
                        break;

                }
            }
            t[2] = new String(c).intern();
        }

        c = "\u0018<Re\u0005>\u0018\u001bvP*\u0015\u001e`\u0015|\u001d\u00015\u001d5\u0007\u0001|\u001e;".toCharArray();
        {
            int i, l = c.length;
            for (i = 0; i < l; i++) {
                switch (i % 5) {
                    case 0 :
                        c[i] ^= 92;
                        break;

                    case 1 :
                        c[i] ^= 116;
                        break;

                    case 2 :
                        c[i] ^= 114;
                        break;

                    case 3 :
                        c[i] ^= 21;
                        break;

                    case 4 :
                        c[i] ^= 112;
                        break;

                }
            }
            t[3] = new String(c).intern();
        }

        strings = t;
    }
}
