/*
 * Stand-in for the runtime's internal Netscape cert type extension: reads the cert type bits.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.util.List;

import com.ibm.security.util.ObjectIdentifier;

public class NetscapeCertTypeExtension {

    public static final ObjectIdentifier NetscapeCertType_Id = new ObjectIdentifier("2.16.840.1.113730.1.1");

    // the names of bits 0 to 7
    private static final List<String> NAMES = List.of("ssl_client", "ssl_server", "s_mime", "object_signing",
            "reserved", "ssl_ca", "s_mime_ca", "object_signing_ca");

    private final byte[] bits;

    public NetscapeCertTypeExtension(byte[] bits) {
        this.bits = bits;
    }

    /**
     * Returns whether the named cert type bit is set, as a Boolean.
     */
    public Object get(String name) throws IOException {
        // Unlike the runtime's class, this accepts "reserved" for bit 4 and reads only the first
        // byte.
        int bit = NAMES.indexOf(name);
        if (bit < 0) {
            throw new IOException("Unknown cert type: " + name);
        }
        return Boolean.valueOf(bits.length > 0 && (bits[0] & (0x80 >>> bit)) != 0);
    }
}
