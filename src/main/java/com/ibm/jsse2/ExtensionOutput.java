package com.ibm.jsse2;

/**
 * Extension bytes to send, written as handshake bytes are.
 */
final class ExtensionOutput extends HandshakeOutput {
}
