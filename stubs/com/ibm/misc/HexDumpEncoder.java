/*
 * Stand-in for the runtime's internal hex dump encoder: hands on to commons-io's HexDump.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.commons.io.HexDump;

public class HexDumpEncoder {

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        dump(in.readAllBytes(), out);
    }

    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        dump(bytes, out);
    }

    // no bytes, no dump
    private static void dump(byte[] bytes, OutputStream out) throws IOException {
        if (bytes.length > 0) {
            HexDump.dump(bytes, 0, out, 0);
        }
    }
}
