/*
 * Takes bytes as buffer, offset and length, so a ByteArrayOutputStream's write method fits it, as
 * the tests use.
 */
package com.ibm.jsse2;

/**
 * Where InputRecord delivers handshake bytes; handed in by its caller.
 */
interface RecordSink {

    void write(byte[] buf, int offset, int length);
}
