/*
 * Tests CertChainValidator on chains built on the fly with Bouncy Castle. It covers chains
 * accepted under a trusted root and refusals for an untrusted root, expiry, CA constraints and
 * unknown critical extensions. It also checks how each variant treats the Netscape cert type.
 * Refusals are compared on the reason before the first colon, since the exception appends the
 * subject after it.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.misc.MiscObjectIdentifiers;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CertChainValidatorTest {

    /**
     * Milliseconds in a day: 24 * 60 * 60 * 1000.
     */
    private static final long DAY = 86400000L;

    /**
     * Three P-256 EC key pairs are made once and reused, so every test issues under the same keys
     * while subjects and extensions vary.
     */
    private static final KeyPair ROOT_KEY = newKey();
    private static final KeyPair CA_KEY = newKey();
    private static final KeyPair LEAF_KEY = newKey();

    private static KeyPair newKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // A certificate of subject for key, signed by issuer's key; extensions come in pairs of OID and value.
    private static X509Certificate cert(String subject, KeyPair key, String issuer, KeyPair issuerKey, long endsIn,
            Object... extensions) throws Exception {
        // The current time serves as the serial number, and validity runs from two days back to
        // endsIn from now; a negative endsIn gives a certificate that has already expired.
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer),
                BigInteger.valueOf(now), new Date(now - 2 * DAY), new Date(now + endsIn), new X500Name("CN=" + subject),
                key.getPublic());
        for (int i = 0; i < extensions.length; i += 2) {
            // Every extension is marked critical, so the refusal for an unknown OID below concerns
            // a critical extension.
            builder.addExtension((org.bouncycastle.asn1.ASN1ObjectIdentifier) extensions[i], true,
                    (ASN1Encodable) extensions[i + 1]);
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey.getPrivate())));
    }

    private static X509Certificate ca(String subject, KeyPair key, String issuer, KeyPair issuerKey, Object... more)
            throws Exception {
        // Basic constraints with CA true go first, and the pairs in more follow.
        Object[] extensions = new Object[more.length + 2];
        extensions[0] = Extension.basicConstraints;
        extensions[1] = new BasicConstraints(true);
        System.arraycopy(more, 0, extensions, 2, more.length);
        return cert(subject, key, issuer, issuerKey, DAY, extensions);
    }

    private static X509Certificate leaf(String issuer, KeyPair issuerKey) throws Exception {
        return cert("leaf", LEAF_KEY, issuer, issuerKey, DAY);
    }

    private static X509Certificate[] validate(String variant, X509Certificate trusted, X509Certificate... chain)
            throws CertificateException {
        // Only the trusted certificate is given as an anchor; trustAnchors and param are passed as
        // null.
        return new CertChainValidator(variant, List.of(trusted)).validate(chain, null, null);
    }

    private static void assertRefused(String message, String variant, X509Certificate trusted,
            X509Certificate... chain) {
        CertificateException e = assertThrows(CertificateException.class, () -> validate(variant, trusted, chain));
        assertEquals(message, e.getMessage().split(":")[0]);
    }

    @Test
    void chainsUnderATrustedRootAreAccepted() throws Exception {
        X509Certificate root = ca("root", ROOT_KEY, "root", ROOT_KEY);
        X509Certificate inter = ca("ca", CA_KEY, "root", ROOT_KEY);
        X509Certificate leaf = leaf("ca", CA_KEY);
        X509Certificate[] chain = {leaf, inter, root};
        // A chain that already ends in the trusted root comes back unchanged.
        assertArrayEquals(chain, validate("tls server", root, chain));
        X509Certificate leafOfRoot = leaf("root", ROOT_KEY);
        // Given only the leaf, the validator adds the trusted root that issued it and returns two
        // certificates.
        assertArrayEquals(new X509Certificate[] {leafOfRoot, root}, validate("tls client", root, leafOfRoot));
    }

    @Test
    void untrustedAndExpiredChainsAreRefused() throws Exception {
        X509Certificate root = ca("root", ROOT_KEY, "root", ROOT_KEY);
        X509Certificate other = ca("other", CA_KEY, "other", CA_KEY);
        // The leaf is signed by root, but only other is trusted, so no path to an anchor exists.
        assertRefused(CertPathValidatorException.NO_CHAIN, "generic", other, leaf("root", ROOT_KEY));
        // An endsIn of minus one day puts notAfter a day in the past, after a notBefore two days
        // back.
        X509Certificate expired = cert("leaf", LEAF_KEY, "root", ROOT_KEY, -DAY);
        assertRefused(CertPathValidatorException.EXPIRED, "generic", root, expired);
    }

    @Test
    void caConstraintsAreEnforced() throws Exception {
        // A root whose key usage allows only digital signatures may not sign the leaf.
        X509Certificate noCertSign = ca("root", ROOT_KEY, "root", ROOT_KEY,
                Extension.keyUsage, new KeyUsage(KeyUsage.digitalSignature));
        assertRefused("CA key usage does not allow certificate signing", "generic", noCertSign,
                leaf("root", ROOT_KEY));

        X509Certificate root = ca("root", ROOT_KEY, "root", ROOT_KEY);
        // Built without basic constraints, this issuer is not a CA, yet it signs the leaf.
        X509Certificate notCa = cert("ca", CA_KEY, "root", ROOT_KEY, DAY);
        assertRefused("Certificate is not a CA", "generic", root, leaf("ca", CA_KEY), notCa);

        // BasicConstraints(0) makes a CA with path length 0, which allows no CA below it, and this
        // chain has one.
        X509Certificate noPath = cert("root", ROOT_KEY, "root", ROOT_KEY, DAY,
                Extension.basicConstraints, new BasicConstraints(0));
        assertRefused("Certificate path too long for its CA", "generic", noPath, leaf("ca", CA_KEY),
                ca("ca", CA_KEY, "root", ROOT_KEY));

        // The extension body reuses a basic constraints value; what matters is the OID, which the
        // validator does not recognise.
        X509Certificate unknownCritical = ca("ca", CA_KEY, "root", ROOT_KEY,
                new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.3.4"), new BasicConstraints(true));
        assertRefused(CertPathValidatorException.UNRECOGNIZED_CRITICAL_EXTENSION, "generic", root,
                leaf("ca", CA_KEY), unknownCritical);
    }

    @Test
    void variantsCheckTheNetscapeCertType() throws Exception {
        // Two roots that differ only in Netscape cert type: one may issue signing certificates,
        // the other TLS certificates.
        X509Certificate signingCa = ca("root", ROOT_KEY, "root", ROOT_KEY,
                MiscObjectIdentifiers.netscapeCertType, new NetscapeCertType(NetscapeCertType.objectSigningCA));
        X509Certificate sslCa = ca("root", ROOT_KEY, "root", ROOT_KEY,
                MiscObjectIdentifiers.netscapeCertType, new NetscapeCertType(NetscapeCertType.sslCA));
        X509Certificate leaf = leaf("root", ROOT_KEY);
        // tls server refuses the signing root and code signing refuses the SSL root, while generic
        // and jce signing accept the signing root.
        assertRefused("CA may not issue TLS certificates", "tls server", signingCa, leaf);
        assertRefused("CA may not issue signing certificates", "code signing", sslCa, leaf);
        assertEquals(2, validate("generic", signingCa, leaf).length);
        assertEquals(2, validate("jce signing", signingCa, leaf).length);
        // An unknown variant name and an empty chain are refused as CertificateException, like any
        // other failure.
        assertRefused("Unknown validator variant", "other", sslCa, leaf);
        assertRefused("Empty certificate chain", "generic", sslCa);
    }
}
