package com.ibm.jsse2;

import javax.crypto.BadPaddingException;

/**
 * A record cipher; handed in by the record layer's caller.
 */
interface BlockCipher {

    /**
     * Decrypts length bytes of buf from offset in place and returns the plaintext length.
     */
    int decrypt(byte[] buf, int offset, int length) throws BadPaddingException;
}
