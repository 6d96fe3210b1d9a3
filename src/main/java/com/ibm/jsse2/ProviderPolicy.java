/*
 * Reads one boolean system property on each call; any value other than "true", in any case, counts
 * as false.
 */
package com.ibm.jsse2;

/**
 * Where DHKeyExchange takes its JCE objects from.
 */
final class ProviderPolicy {

    private ProviderPolicy() {
    }

    /**
     * True when the system property com.ibm.jsse2.useNamedProvider is "true":
     * the JCE objects then come from the provider that DHKeyExchange names.
     */
    static boolean useNamedProvider() {
        return Boolean.getBoolean("com.ibm.jsse2.useNamedProvider");
    }
}
