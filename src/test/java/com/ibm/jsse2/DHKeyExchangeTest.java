/*
 * Tests DHKeyExchange. Two instances on the default group reach the same secret, and peer values
 * at the edges of the group are refused unless validation is skipped. With the named-provider
 * setting on, both the key pair generator and the key agreement come from SunJCE even when another
 * DH provider ranks first. agree runs a full exchange and returns both parties' secrets.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.SSLHandshakeException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class DHKeyExchangeTest {

    private static byte[][] agree() throws Exception {
        SecureRandom random = new SecureRandom();
        DHKeyExchange alice = new DHKeyExchange(false);
        DHKeyExchange bob = new DHKeyExchange(false);
        // Passes 0 as the size, where the example passes the prime's bit length; both ways give
        // matching secrets.
        alice.generateKeyPair(random, 0);
        bob.generateKeyPair(random, 0);
        return new byte[][] {alice.computeSecret(bob.getPublicValue(), false),
                bob.computeSecret(alice.getPublicValue(), false)};
    }

    @Test
    void partiesOnTheDefaultGroupAgreeOnTheSecret() throws Exception {
        assertEquals(1024, new DHKeyExchange(false).getPrime().bitLength());
        assertEquals(BigInteger.TWO, new DHKeyExchange(false).getGenerator());
        // true selects a 512-bit prime in place of the 1024-bit default.
        assertEquals(512, new DHKeyExchange(true).getPrime().bitLength());
        byte[][] secrets = agree();
        assertArrayEquals(secrets[0], secrets[1]);
    }

    @Test
    void peerValuesOutOfRangeAreRefusedUnlessValidationIsSkipped() {
        DHKeyExchange exchange = new DHKeyExchange(false);
        exchange.generateKeyPair(new SecureRandom(), 0);
        BigInteger pMinusOne = exchange.getPrime().subtract(BigInteger.ONE);
        // 1 and p-1 sit just outside 1 < y < p-1, the range KeyValidator accepts, and both are
        // refused as SSLHandshakeException.
        assertThrows(SSLHandshakeException.class, () -> exchange.computeSecret(BigInteger.ONE, false));
        assertThrows(SSLHandshakeException.class, () -> exchange.computeSecret(pMinusOne, false));
        // skipped here, the JCE provider's own check is what refuses it
        RuntimeException e = assertThrows(RuntimeException.class, () -> exchange.computeSecret(BigInteger.ONE, true));
        assertEquals("Could not compute the DH secret", e.getMessage());
    }

    @Test
    void theNamedProviderServesTheExchange() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Both properties are set before any exchange is built; the trace lines naming each
        // provider are then caught from System.out.
        System.setProperty("com.ibm.jsse2.useNamedProvider", "true");
        System.setProperty("javax.net.debug", "ssl,keygen");
        System.setOut(new PrintStream(printed, true));
        // a first provider that serves DH too, which only the setting passes over
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        try {
            byte[][] secrets = agree();
            assertArrayEquals(secrets[0], secrets[1]);
        } finally {
            Security.removeProvider("BC");
            System.setOut(out);
            System.setProperty("javax.net.debug", "ssl");
            System.clearProperty("com.ibm.jsse2.useNamedProvider");
        }
        // Checked after System.out is restored, so a failure message carries the whole trace.
        assertTrue(printed.toString().contains("DH KeyPairGenerator from: SunJCE"), printed.toString());
        assertTrue(printed.toString().contains("DH KeyAgreement from: SunJCE"), printed.toString());
    }
}
