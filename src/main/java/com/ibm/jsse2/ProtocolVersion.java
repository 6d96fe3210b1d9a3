/*
 * Represents SSL/TLS versions as major/minor pairs with a display name. valueOf maps known pairs
 * to shared constants, and MIN and MAX span SSLv3 to TLS 1.2.
 */
package com.ibm.jsse2;

/**
 * An SSL/TLS protocol version.
 */
final class ProtocolVersion {

    static final ProtocolVersion SSL20 = new ProtocolVersion(0, 2, "SSLv2");
    static final ProtocolVersion SSL30 = new ProtocolVersion(3, 0, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(3, 1, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(3, 2, "TLSv1.1");
    static final ProtocolVersion TLS12 = new ProtocolVersion(3, 3, "TLSv1.2");

    static final ProtocolVersion MIN = SSL30;
    static final ProtocolVersion MAX = TLS12;
    static final ProtocolVersion DEFAULT = TLS12;

    /**
     * valueOf searches this list. A pair not in it gets a fresh instance, and since equals is not
     * overridden, that instance matches only itself.
     */
    private static final ProtocolVersion[] KNOWN = {SSL20, SSL30, TLS10, TLS11, TLS12};

    final int major;
    final int minor;
    private final String name;

    private ProtocolVersion(int major, int minor, String name) {
        this.major = major;
        this.minor = minor;
        this.name = name;
    }

    /**
     * Returns the canonical instance for a known pair, else a new one.
     */
    static ProtocolVersion valueOf(int major, int minor) {
        for (ProtocolVersion known : KNOWN) {
            if (known.major == major && known.minor == minor) {
                return known;
            }
        }
        // The & 0xff shows each number as its low byte, so valueOf(3, 4) is named Unknown-3.4.
        return new ProtocolVersion(major, minor, "Unknown-" + (major & 0xff) + "." + (minor & 0xff));
    }

    @Override
    public String toString() {
        return name;
    }
}
