package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * An opaque bag of bytes.
 */
final class OpaqueBytes {

    private byte[] bytes;

    /**
     * Constructs opaque bytes with a random value, or empty ones.
     */
    OpaqueBytes(boolean seedMeBaby, SecureRandom rng) {
        if (seedMeBaby) {
            bytes = new RandomBytes(rng).bytes;
        }
        else {
            bytes = new byte[0];
        }
    }

    /**
     * Wraps the given bytes.
     */
    OpaqueBytes(byte[] abytes) {
        bytes = abytes;
    }

    int length() {
        return bytes.length;
    }

    byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public String toString() {
        int len = bytes.length;
        StringBuffer sb = new StringBuffer((10 + 2 * len));

        sb.append("{");

        for (int i = 0; i < len; i++) {
            sb.append(0xff & bytes[i]);
            if (i != (len - 1)) {
                sb.append(separator);
            }
        }

        sb.append("}");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        int h = 0;

        for (int i = 0; i < bytes.length; i++) {
            h += bytes[i];
        }

        return h;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OpaqueBytes)) {
            return false;
        }

        OpaqueBytes bag = (OpaqueBytes) obj;
        byte[] otherBytes = bag.getBytes();

        if (otherBytes.length != bytes.length) {
            return false;
        }

        for (int i = 0; i < bytes.length; i++) {
            if (otherBytes[i] != bytes[i]) {
                return false;
            }
        }
        return true;
    }


    // string separator
    static private String separator;

    static {

        char c[] = "\u000fC".toCharArray();
        int i, l = c.length;

        for (i = 0; i < l; i++) {
            switch (i % 5) {
                case 0 :
                    c[i] ^= 35;
                    break;

                case 1 :
                    c[i] ^= 99;
                    break;

                case 2 :
                    c[i] ^= 124;
                    break;

                case 3 :
                    c[i] ^= 84;
                    break;

                case 4 :
                    c[i] ^= 46;
                    break;

            }
        }
        separator = new String(c).intern();
    }
}
