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
    strings = new String[] { decodeXor(xorChars("")), decodeXor(xorChars("")), decodeXor(xorChars("")),
      decodeXor(xorChars("")), decodeXor(xorChars("")), decodeXor(xorChars("")), decodeXor(xorChars("")),
      decodeXor(xorChars("")), decodeXor(xorChars("")), decodeXor(xorChars("")), decodeXor(xorChars("")),
      decodeXor(xorChars("")), decodeXor(xorChars("")), decodeXor(xorChars("")), decodeXor(xorChars("")),
      decodeXor(xorChars("")), decodeXor(xorChars("")), decodeXor(xorChars("")), decodeXor(xorChars("")) };
    maxRetries = 2;
    debug = Debug.getInstance(decodeXor(xorChars("")));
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
