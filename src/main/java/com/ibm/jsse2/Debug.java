/*
 * Answers whether tracing is on by reading javax.net.debug afresh on every isOn call, so changing
 * the property takes effect at once. getInstance fixes that answer at the moment of the call, as
 * an instance or null. println formats byte arrays in hex for those traces.
 */
package com.ibm.jsse2;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

/**
 * Tracing driven by the system property javax.net.debug, a list of
 * names and options such as "ssl,record,packet" ("all" names every one).
 */
public final class Debug {

    private Debug() {
    }

    /**
     * Returns an instance when javax.net.debug names the given name, else null.
     */
    public static Debug getInstance(String name) {
        return isOn(name) ? new Debug() : null;
    }

    /**
     * Tells whether javax.net.debug names the option; read at each call.
     */
    public static boolean isOn(String option) {
        String property = System.getProperty("javax.net.debug");
        if (property == null) {
            return false;
        }
        // Spaces, commas and colons all separate names, so "ssl:record" and "ssl, record" both
        // name record.
        List<String> names = Arrays.asList(property.split("[\\s,:]+"));
        return names.contains("all") || names.contains(option);
    }

    /**
     * Prints the label and the bytes in hex.
     */
    public static void println(PrintStream p, String label, byte[] data) {
        p.println(label + ": { " + (data == null ? "null" : HexFormat.ofDelimiter(", ").formatHex(data)) + " }");
    }
}
