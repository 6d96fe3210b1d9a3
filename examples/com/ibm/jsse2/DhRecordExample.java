/*
 * Runs a Diffie-Hellman agreement between two DHKeyExchange instances in one process, passing each
 * public value along the path a peer would see it. send wraps the value in a DhPublicValue message
 * behind a five-byte record header. receive parses that record with InputRecord and reads the
 * value back. main gives each party the other's value and compares the two secrets. Each key pair
 * must be generated before its public value is sent, and both parties are built with false, which
 * gives them the same default prime.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Two parties agree on a Diffie-Hellman secret, each sending its public
 * value to the other in a TLS 1.2 handshake record.
 */
public class DhRecordExample {

    // Writes the public value as a DH public value message in a handshake record.
    static byte[] send(DHKeyExchange party) throws IOException {
        HandshakeOutput message = new HandshakeOutput();
        new DhPublicValue(party.getPublicValue()).encodeTo(message);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Header bytes are content type 22 (handshake), version 3.3 (TLSv1.2 in ProtocolVersion),
        // then the message length in two big-endian bytes; a 300-byte message gives 01 2c.
        record.write(new byte[] {22, 3, 3, (byte) (message.size() >>> 8), (byte) message.size()});
        message.writeTo(record);
        return record.toByteArray();
    }

    // Reads the record and the public value in it.
    static BigInteger receive(byte[] bytes) throws IOException {
        InputRecord record = new InputRecord();
        // decodeRecord's second argument gets a stream that discards everything written to it.
        record.decodeRecord(new ByteArrayInputStream(bytes), OutputStream.nullOutputStream());
        byte[] data = record.readAllBytes();
        System.out.println("received " + InputRecord.contentTypeName(record.getContentType())
                + " record, length " + data.length);
        return new DhPublicValue(new HandshakeInput(data)).getPublicValue();
    }

    public static void main(String[] args) throws IOException {
        SecureRandom random = new SecureRandom();
        DHKeyExchange client = new DHKeyExchange(false);
        DHKeyExchange server = new DHKeyExchange(false);
        client.generateKeyPair(random, client.getPrime().bitLength());
        server.generateKeyPair(random, server.getPrime().bitLength());

        // Each secret is computed from the other party's value after that value has been through a
        // record; false keeps the range check that the DH test shows refusing 1 and p-1.
        byte[] clientSecret = client.computeSecret(receive(send(server)), false);
        byte[] serverSecret = server.computeSecret(receive(send(client)), false);
        System.out.println(Arrays.equals(clientSecret, serverSecret)
                ? "the secrets match (" + clientSecret.length + " bytes)" : "the secrets differ");
    }
}
