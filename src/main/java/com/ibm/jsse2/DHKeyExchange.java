package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SSLHandshakeException;

import com.ibm.jsse2.util.KeyValidator;

final class DHKeyExchange {
  private static String[] strings;
  
  static final BigInteger DEFAULT_PRIME, DEFAULT_GENERATOR, PRIME_3, PRIME_4, PRIME_5, PRIME_6, ALT_PRIME,
    ALT_GENERATOR, PRIME_7;
  
  private static final Debug debug;
  
  private static int maxRetries;
  
  private BigInteger prime;
  
  private BigInteger generator;
  
  private BigInteger publicValue;
  
  private PrivateKey privateKey;
  
  private SecureRandom random;
  
  private DHParameterSpec paramSpec;

  static {
    strings = new String[] { decodeXor(xorChars(".iYsX8")), decodeXor(xorChars("9T\u0017r~\u0004ZVZo\u0012nN\u0019}\u000fsZ\u0003;")), decodeXor(xorChars("9T\u0017r~\u0004]PK~\u0018qRWo]zEVvG<")),
      decodeXor(xorChars(">sBU\u007f]rXM;\u001esZIn\ty\u0017Ms\u0018<sq;\u000eyTK~\t")), decodeXor(xorChars("9T")), decodeXor(xorChars("\u0016yN^~\u0013")), decodeXor(xorChars("9T\u0017r~\u0004]PK~\u0018qRWo]uYPo\u0014}[Pa\u0018x\r\u0019")),
      decodeXor(xorChars("9T\u0017r~\u0004LVPi:yY\\i\u001chXK;\u0014r^Mr\u001cp^C~\u0019&\u0017")), decodeXor(xorChars("9T\u0017r~\u0004LVPi:yY\\i\u001chXK;\u001bnXT!]")), decodeXor(xorChars(">sBU\u007f]rXM;\u001ayY\\i\u001chR\u0019z]X\u007f\u0019p\u0018e\u0017Iz\u0014n")), decodeXor(xorChars(";Zq\u007f];Zq\u007f];Zq\u007f];_\u000e\t]9]v\u000b)L*\u000fz)N(t\rXK*\u0005\u0001YE,sz*>X\u0006\u000b\"M.\u0003|+E$v\u000f,>_\u0000\r+O,u{^<*\u0004{*N%u\u000b)H-\u0003x+E+\u000e\u0001^N(\u0007\r_9Yq\u0000.L%u\nX9/v\r(L^\u0004\t)?,v\u000f_;.\u0002\u007f*I/\u0000\r]8-\u0004\f-9*s\f*>.\u0003\f^I$\u0002{.J*\u0001\u000b.8+rz-;(\u0003z/OY\u000ex-N+r}-?,u\u007f]H_u\u000f]I,\u0001{,8Xr|(E*u\u007fYH]\u000f\u0000\";]\u0002x^DZ\u0005\r*L+t\rYLZr\u000f/D.\u000f\u000f-H-rz^I)u\n_>.\u0007\t,>^\u000fx*K/u\u007f+H%\u000f}ZI$\u0004\u000f*>)\u0002}(D]\u0001\u0000*K/qx#;X\u0005\rX;)q\u0001(K)\u0002})NXtx(<X\u000e\u000f*>*\u0005\u007f(H*\u0005\t#H)\u0005{YDYs\f)D,\u0000\u000e+D*\u000e\u000f-9*\u0000\tXN)\u0003|/<^t\u0000#M(q\b,I*t\t#>]\u0006\u0001)L+t\n)D,\u0002|/K.r\n->Y\u0004{^N%r\u000e,O_\u0006\u0001+8$\u0001\t(D^\u0005\u000e#N]\u0005|XM+v\u000b#;^\u0002z.HXq\t-;(t\f)>%s|)?_u\u007f-D)\u0002\u0001*J-\u000f\n\"D)\u0003\u0000,>Yv\u0000.K]r\f*HX\u0005\u000b-L$\u000e\u0001]<,\u0002\b+L)\u0000\u000b#8)v\u0001Z<]t\r)9]s\n(L+\u0007}+I)\u0007\u000eZN/v\u0001.H.\u0006xY9Z\u0006zY<*\u0003|X;^\u000f\f+I)\u000f}Y8Z\u0007x#<Yv\u000e*H+\u0002}+K,t\u000e_?/\u000e\u000e+;$\u0002x-8-r\rXJ]u\u007f.<Y\u000fz_?,\u000e\n(9+\u0006|#>%\u0003|+I]\u0005\f-L%sz^8/s\u000b)K-v})8Y\u0001{]L.q\u007fZM*s\u0000#<,\u000f\u000f/9$\u0000\u000f+O+\u0004\n^>$\u0001x-I)\u0005\b]O^\u0006\u0001*J+u\u000b+M_u{^L-\u0000\f,J]\u0001\b.9*t\u000e,M%\u000f\u0001XM^v}\"I*r\u000b+EY\u0005\r]<,\u0000\r^H]u\n*I/s{.?Zt|+;X\u0006\t#8(u\u0001)9-\u0005\tZD.\u0006\t#M-\u0006x,O/t\b)<+\u000f\u000e^KX\u0000\u0001#J-\u000ex*M^s{ZH^\u0005\u000f\"D_\u0004\u000b,L$\u0001x]IY\u0005\nXL]\u000e\r-E/\u0003{-L)\u0007{_<.\u0002\u0001(8%tx)<X\u0003\rX8$s{Y?_\u0005}YM(s|#8Z\u000e\u000b^EYqz*I-q{^>]v\u000f)E+t\f\"I+\u0003|-?_\u0007\f_D%u\u000b\"K(qx+D,t\nZO.\u0004\nY<-\u000f\u000f.L)u|,8X\u0006\u007f-L.\u000e\u000e+>Yr\u000b_J]q{#L^s},K.\u0006\u000e+I$\u0006z_M,\u0001\u0000*O+s\fYM)vx\"D/u\r^<%\u000f\u0001_EZs}XL$\u0001\u007f]?+sz\"M]\u0001z+EZ\u0003}]I/\u0002z\"N(\u0007\u000f(L%\u000e\u007f];Zq\u007f];Zq\u007f];Zq\u007f")),
      decodeXor(xorChars("T")), decodeXor(xorChars(";Zq\u007f];Zq\u007f];Zq\u007f];$u\r,D^\u0004x-8$s|#K_\u0005\u0000/L$\u000f\u007f+?Z\u0005z_E*t}YD)\u0007x_?/\u0001}+;*\u0006\u007f_H-r\r-;*\u000ez\"DYs\u0000.<^r\fZJ^u{)N,v\u000f^9-s\tYI)\u0007\u000fYH/\u0006\u000e)E(q\u007f];Zq\u007f];Zq\u007f];Zq")), decodeXor(xorChars(";Zq\u007f];Zq\u007f];Zq\u007f];_\u000e\t]9]v\u000b)L*\u000fz)N(t\rXK*\u0005\u0001YE,sz*>X\u0006\u000b\"M.\u0003|+E$v\u000f,>_\u0000\r+O,u{^<*\u0004{*N%u\u000b)H-\u0003x+E+\u000e\u0001^N(\u0007\r_9Yq\u0000.L%u\nX9/v\r(L^\u0004\t)?,v\u000f_;.\u0002\u007f*I/\u0000\r]8-\u0004\f-9*s\f*>.\u0003\f^I$\u0002{.J*\u0001\u000b.8+rz-;(\u0003z/OY\u000ex-N+r}-?,u\u007f]H_u\u000f]I,\u0001{,8Xr|(E*u\u007fYH]\u000f\u0000\";]\u0002x^DZ\u0005\r*L+t\rYLZr\u000f/D.\u000f\u000f-H-rz^I)u\n_>.\u0007\t,>^\u000fx*K/u\u007f+H%\u000f}ZI$\u0004\u000f*>)\u0002}(D]\u0001\u0000*K/qx#;X\u0005\rX;)q\u0001(K)\u0002})NXtx(<X\u000e\u000f*>*\u0005\u007f(H*\u0005\t#H)\u0005{YDYs\f)D,\u0000\u000e+D*\u000e\u000f-9*\u0000\tXN)\u0003|/<^t\u0000#M(q\b,I*t\t#>]\u0006\u0001)L+t\n)D,\u0002|/K.r\n->Y\u0004{^N%r\u000e,O_\u0006\u0001+8$\u0001\t(D^\u0005\u000e#N]\u0005|XM+v\u000b#;^\u0002z.HXq\t-;(t\f)>%s|)?_u\u007f-D)\u0002\u0001*J-\u000f\n\"D)\u0003\u0000,>Yv\u0000.K]r\f*HX\u0005\u000b-L$\u000e\u0001]<,\u0002\b+L)\u0000\u000b#8)v\u0001Z<]t\r)9]s\n(L+\u0007}+I)\u0007\u000eZN/v\u0001.H.\u0006xY9Z\u0006zY<*\u0003|X;^\u000f\f+I)\u000f}Y8Z\u0007x#<Yv\u000e*H+\u0002}+K,t\u000e_?/\u000e\u000e+;$\u0002x-8-r\rXJ]u\u007f.<Y\u000fz_?,\u000e\n(9+\u0006|#>%\u0003|+I]\u0005\f-L%sz^8/s\u000b)K-v})8Y\u0001{]L.q\u007fZM*s\u0000#<,\u000f\u000f/9$\u0000\u000f+O+\u0004\n^>$\u0001x-I)\u0005\b]O^\u0006\u0001*J+u\u000b+M_u{^L-\u0000\f,J]\u0001\b.9*t\u000e,M%\u000f\u0001XM^v}\"I*r\u000b+EY\u0005\r]<,\u0000\r^H]u\n*I/s{.?Zt|+;X\u0006\t#8(u\u0001)9-\u0005\tZD/v})>]q\u007f];Zq\u007f];Zq\u007f];Zq")), decodeXor(xorChars(";Zq\u007f];Zq\u007f];Zq\u007f];_\u000e\t]9]v\u000b)L*\u000fz)N(t\rXK*\u0005\u0001YE,sz*>X\u0006\u000b\"M.\u0003|+E$v\u000f,>_\u0000\r+O,u{^<*\u0004{*N%u\u000b)H-\u0003x+E+\u000e\u0001^N(\u0007\r_9Yq\u0000.L%u\nX9/v\r(L^\u0004\t)?,v\u000f_;.\u0002\u007f*I/\u0000\r]8-\u0004\f-9*s\f*>.\u0003\f^I$\u0002{.J*\u0001\u000b.8+rz-;(\u0003z/OY\u000ex-N+r}-?,u\u007f]H_u\u000f]I,\u0001{,8Xr|(E*u\u007fYH]\u000f\u0000\";]\u0002x^DZ\u0005\r*L+t\rYLZr\u000f/D.\u000f\u000f-H-rz^I)u\n_>.\u0007\t,>^\u000fx*K/u\u007f+H%\u000f}ZI$\u0004\u000f*>)\u0002}(D]\u0001\u0000*K/qx#;X\u0005\rX;)q\u0001(K)\u0002})NXtx(<X\u000e\u000f*>*\u0005\u007f(H*\u0005\t#H)\u0005{YDYs\f)D,\u0000\u000e+D*\u000e\u000f-9*\u0000\tXN)\u0003|/<^t\u0000#M(q\b,I*t\t#>]\u0006\u0001)L+t\n)D,\u0002|/K.r\n->Y\u0004{^N%r\u000e,O_\u0006\u0001+8$\u0001\t(D^\u0005\u000e#N]\u0005|XM+v\u000b#;^\u0002z.HXq\t-;(t\f)>%s|)?_u\u007f-D)\u0002\u0001*J-\u000f\n\"D)\u0003\u0000,>Yv\u0000.K]r\f*HX\u0005\u000b-L$\u000e\u0001]<,\u0002\b+L)\u0000\u000b#8)v\u0001Z<_vx-EZq\u007f];Zq\u007f];Zq\u007f];Z")),
      decodeXor(xorChars(";Zq\u007f];Zq\u007f];Zq\u007f];_\u000e\t]9]v\u000b)L*\u000fz)N(t\rXK*\u0005\u0001YE,sz*>X\u0006\u000b\"M.\u0003|+E$v\u000f,>_\u0000\r+O,u{^<*\u0004{*N%u\u000b)H-\u0003x+E+\u000e\u0001^N(\u0007\r_9Yq\u0000.L%u\nX9/v\r(L^\u0004\t)?,v\u000f_;.\u0002\u007f*I/\u0000\r]8-\u0004\f-9*s\f*>.\u0003\f^I$\u0002{.J*\u0001\u000b.8+rz-;(\u0003z/OY\u000ex-N+r}-?,u\u007f]H_u\u000f]I,\u0001{,8Xr|(E*u\u007fYH]\u000f\u0000\";]\u0002x^DZ\u0005\r*L+t\rYLZr\u000f/D.\u000f\u000f-H-rz^I)u\n_>.\u0007\t,>^\u000fx*K/u\u007f+H%\u000f}ZI$\u0004\u000f*>)\u0002}(D]\u0001\u0000*K/qx#;X\u0005\rX;)q\u0001(K)\u0002})NXtx(<X\u000e\u000f*>*\u0005\u007f(H*\u0005\t#H)\u0005{YDYs\f)D,\u0000\u000e+D*\u000e\u000f-9*\u0000\tXN)\u0003|/<^t\u0000#M(q\b,I*t\t#>]\u0005\n,N.\u0000\u007f];Zq\u007f];Zq\u007f];Zq\u007f")), decodeXor(xorChars(";Zq\u007f];Zq\u007f];Zq\u007f];_\u000e\t]9]v\u000b)L*\u000fz)N(t\rXK*\u0005\u0001YE,sz*>X\u0006\u000b\"M.\u0003|+E$v\u000f,>_\u0000\r+O,u{^<*\u0004{*N%u\u000b)H-\u0003x+E+\u000e\u0001^N(\u0007\r_9Yq\u0000.L%u\nX9/v\r(L^\u0004\t)?,v\u000f_;.\u0002\u007f*I/\u0000\r]8-\u0004\f-9*s\f*>.\u0003\f^I$\u0002{.J*\u0001\u000b.8+rz-;(\u0003z/OY\u000ex-N]\u0004\u000f)MZq\u007f];Zq\u007f];Zq\u007f];Z")), decodeXor(xorChars("T")), decodeXor(xorChars(";Zq\u007f];Zq\u007f];Zq\u007f];_\u000e\t]9]v\u000b)L*\u000fz)N(t\rXK*\u0005\u0001YE,sz*>X\u0006\u000b\"M.\u0003|+E$v\u000f,>_\u0000\r+O,u{^<*\u0004{*N%u\u000b)H-\u0003x+E+\u000e\u0001^N(\u0007\r_9Yq\u0000.L%u\nX9/v\r(L^\u0004\t)?,v\u000f_;.\u0002\u007f*I/\u0000\r]8-\u0004\f-9*s\f*>.\u0003\f^I$\u0002{.J*\u0001\u000b.8+rz-;(\u0003z/OY\u000ex-N+r}-?,u\u007f]H_u\u000f]I,\u0001{,8Xr|(E*u\u007fYH]\u000f\u0000\";]\u0002x^DZ\u0005\r*L+t\rYLZr\u000f/D.\u000f\u000f-H-rz^K)\u0004\u0001*;Zq\u007f];Zq\u007f];Zq\u007f];")) };
    maxRetries = 2;
    debug = Debug.getInstance(decodeXor(xorChars("\u000eo[")));
    DEFAULT_PRIME = new BigInteger(strings[18], 16);
    DEFAULT_GENERATOR = new BigInteger(strings[17], 16);
    PRIME_3 = new BigInteger(strings[16], 16);
    PRIME_4 = new BigInteger(strings[15], 16);
    PRIME_5 = new BigInteger(strings[14], 16);
    PRIME_6 = new BigInteger(strings[13], 16);
    ALT_PRIME = new BigInteger(strings[12], 16);
    ALT_GENERATOR = new BigInteger(strings[11], 16);
    PRIME_7 = new BigInteger(strings[10], 16);
  }
  
  DHKeyExchange(boolean alternate) {
    if (alternate) {
      this.prime = ALT_PRIME;
      this.generator = ALT_GENERATOR;
    } else {
      this.prime = DEFAULT_PRIME;
      this.generator = DEFAULT_GENERATOR;
    } 
  }
  
  DHKeyExchange(BigInteger prime, BigInteger generator) {
    this.prime = prime;
    this.generator = generator;
  }
  
  static DHPublicKeySpec getKeySpec(PublicKey publicKey, KeyPairGenerator keyPairGenerator) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
    if (publicKey instanceof DHPublicKey) {
      DHPublicKey dhKey = (DHPublicKey)publicKey;
      DHParameterSpec params = dhKey.getParams();
      return new DHPublicKeySpec(dhKey.getY(), params.getP(), params.getG());
    } 
    KeyFactory keyFactory = null;
    if (ProviderPolicy.useNamedProvider()) {
      keyFactory = KeyFactory.getInstance(strings[4], strings[0]);
    } else {
      keyFactory = KeyFactory.getInstance(strings[4], keyPairGenerator.getProvider());
    } 
    if (debug != null && Debug.isOn(strings[5]))
      System.out.println(strings[1] + keyFactory.getProvider()); 
    return keyFactory.getKeySpec(publicKey, DHPublicKeySpec.class);
  }
  
  BigInteger getPrime() {
    return this.prime;
  }
  
  BigInteger getGenerator() {
    return this.generator;
  }
  
  void generateKeyPair(SecureRandom random, int exponentSize) {
    try {
      if (exponentSize != 512)
        exponentSize = this.prime.bitLength(); 
      DHParameterSpec spec = new DHParameterSpec(this.prime, this.generator, exponentSize);
      KeyPairGenerator keyPairGenerator = null;
      if (ProviderPolicy.useNamedProvider()) {
        keyPairGenerator = KeyPairGenerator.getInstance(strings[4], strings[0]);
      } else {
        keyPairGenerator = KeyPairGenerator.getInstance(strings[4]);
      } 
      if (debug != null && Debug.isOn(strings[5]))
        System.out.println(strings[8] + keyPairGenerator.getProvider()); 
      keyPairGenerator.initialize(spec);
      if (debug != null && Debug.isOn(strings[5]))
        System.out.println(strings[7] + keyPairGenerator.getProvider()); 
      DHPublicKeySpec dhPublicKeySpec = generateValidKeySpec(keyPairGenerator);
      if (dhPublicKeySpec == null)
        throw new RuntimeException(strings[9]); 
      this.publicValue = dhPublicKeySpec.getY();
    } catch (GeneralSecurityException generalSecurityException) {
      throw new RuntimeException(strings[9], generalSecurityException);
    } 
  }
  
  BigInteger getPublicValue() {
    return this.publicValue;
  }
  
  byte[] computeSecret(BigInteger peerPublicValue, boolean skipValidation) throws IOException {
    try {
      KeyFactory keyFactory = null;
      if (ProviderPolicy.useNamedProvider()) {
        keyFactory = KeyFactory.getInstance(strings[4], strings[0]);
      } else {
        keyFactory = KeyFactory.getInstance(strings[4]);
      } 
      if (debug != null && Debug.isOn(strings[5]))
        System.out.println(strings[1] + keyFactory.getProvider()); 
      DHPublicKeySpec dhPublicKeySpec = new DHPublicKeySpec(peerPublicValue, this.prime, this.generator);
      if (!skipValidation)
        try {
          KeyValidator.validate(dhPublicKeySpec);
        } catch (InvalidKeyException invalidKeyException) {
          throw new SSLHandshakeException(invalidKeyException.getMessage());
        }  
      PublicKey publicKey = keyFactory.generatePublic(dhPublicKeySpec);
      KeyAgreement keyAgreement = null;
      if (ProviderPolicy.useNamedProvider()) {
        keyAgreement = KeyAgreement.getInstance(strings[4], strings[0]);
      } else {
        keyAgreement = KeyAgreement.getInstance(strings[4]);
      } 
      if (debug != null && Debug.isOn(strings[5]))
        System.out.println(strings[2] + keyAgreement.getProvider()); 
      keyAgreement.init(this.privateKey);
      if (debug != null && Debug.isOn(strings[5]))
        System.out.println(strings[6] + keyAgreement.getProvider()); 
      keyAgreement.doPhase(publicKey, true);
      return keyAgreement.generateSecret();
    } catch (GeneralSecurityException generalSecurityException) {
      throw new RuntimeException(strings[3], generalSecurityException);
    } 
  }
  
  private DHPublicKeySpec generateValidKeySpec(KeyPairGenerator keyPairGenerator) throws GeneralSecurityException {
    for (int attempt = 0; attempt <= maxRetries; attempt++) {
      KeyPair keyPair = keyPairGenerator.generateKeyPair();
      this.privateKey = keyPair.getPrivate();
      DHPublicKeySpec dhPublicKeySpec = getKeySpec(keyPair.getPublic(), keyPairGenerator);
      try {
        KeyValidator.validate(dhPublicKeySpec);
        return dhPublicKeySpec;
      } catch (InvalidKeyException invalidKeyException) {
        if (attempt == maxRetries)
          throw invalidKeyException; 
      } 
    } 
    return null;
  }
  
  // First decoding stage: a single-character entry gets its character unmasked.
  private static char[] xorChars(String value) {
    char[] chars = value.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length >= 2)
        return chars;
    } while (length == 0);
    chars[0] = (char)(chars[0] ^ 0x1B);
    return chars;
  }
  
  // Second decoding stage: each character is unmasked with a five-value rotating key.
  private static String decodeXor(char[] chars) {
    int length = chars.length;
    int index = 0;
    do {
      int key;
      switch (index % 5) {
        case 0:
          key = 125;
          break;
        case 1:
          key = 28;
          break;
        case 2:
          key = 55;
          break;
        case 3:
          key = 57;
          break;
        default:
          key = 27;
          break;
      } 
      chars[index] = (char) (chars[index] ^ key);
      index++;
    } while (index < length);
    return (new String(chars)).intern();
  }
}
