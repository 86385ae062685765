/*
 * Reads TLS handshake data from an HttpMessageParser and decodes ClientHello, ServerHello and
 * Certificate message bodies into value objects. readRecords marks the reader, drives an
 * SSLRecordParser over 1 KB reads until the StopCondition reports done or input ends, then resets
 * to the mark so the same bytes can be read again; readClientHello builds on it with a
 * ClientHelloHolder. The parse methods each take a byte array and walk it with one index, reading
 * big-endian length prefixes.
 */
package com.proxy.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import com.xk72.proxy.io.HttpMessageParser;

public class SSLSnooper {
    private static int HANDSHAKE_CLIENT_HELLO = 1;
    private static int HANDSHAKE_SERVER_HELLO = 2;
    private static int HANDSHAKE_CERTIFICATE = 11;
    
    /**
     * The condition is also the parser's listener, so its own callbacks decide when isDone becomes
     * true; the finally block rewinds the reader even when a read throws.
     */
    public static void readRecords(final HttpMessageParser reader, final StopCondition condition) throws IOException {
        reader.setMarkHere();
        try {
            final SSLRecordParser parser = new SSLRecordParser(condition);
            final byte[] buf = new byte[1024];
            int len;
            // isDone is checked before each read so reading stops as soon as enough records were
            // seen; a read returning -1 ends the loop.
            while (!condition.isDone() && (len = reader.read(buf)) >= 0) {
                parser.feed(buf, 0, len);
            }
        }
        finally {
            reader.reset();
        }
    }
    
    /**
     * Throws IOException when the input ended or the condition stopped before the holder captured
     * a ClientHello.
     */
    public static ClientHello readClientHello(final HttpMessageParser reader) throws IOException {
        final ClientHelloHolder holder = new ClientHelloHolder();
        readRecords(reader, holder);
        if (holder.clientHello != null) {
            return holder.clientHello;
        }
        throw new IOException("No client hello");
    }
    
    /**
     * Walks 2 version bytes, 32 random bytes, a 1-byte session id length and the id, a 2-byte
     * cipher suite byte length with 2 bytes per suite, a 1-byte compression list length and list,
     * then an optional 2-byte extensions length and extensions. An empty session id becomes null;
     * alpnProtocols and serverName stay null when their extensions are absent.
     */
    public static ClientHello parseClientHello(final byte[] data) {
        int p2 = 0;
        final SslProtocolVersion version = SslProtocolVersion.of(data[p2++] & 0xFF, data[p2++] & 0xFF);
        // skip the 32-byte random
        p2 += 32;
        final byte[] sessionId = new byte[data[p2++] & 0xFF];
        System.arraycopy(data, p2, sessionId, 0, sessionId.length);
        p2 += sessionId.length;
        final int cipherSuitesByteLength = ((data[p2++] & 0xFF) << 8) + (data[p2++] & 0xFF);
        // Each suite takes two bytes, so a length of 0x00 0x06 gives three suites.
        final CipherSuite[] cipherSuites = new CipherSuite[cipherSuitesByteLength / 2];
        for (int k = 0; k < cipherSuites.length; ++k) {
            cipherSuites[k] = CipherSuite.of(data[p2++] & 0xFF, data[p2++] & 0xFF);
        }
        final int compByteLength = data[p2++] & 0xFF;
        p2 += compByteLength;
        List<String> alpnProtocols = null;
        String serverName = null;
        final List<SSLExtension> extensions = new ArrayList<SSLExtension>();
        // Extensions are optional: when the compression list ends the data, none are read.
        if (p2 != data.length) {
            final int extensionsByteLength = ((data[p2++] & 0xFF) << 8) + (data[p2++] & 0xFF);
            final int exensionsEnd = p2 + extensionsByteLength;
            // The extensions block must end exactly at the end of data, otherwise
            // IllegalStateException.
            if (exensionsEnd != data.length) {
                throw new IllegalStateException();
            }
            while (p2 < exensionsEnd) {
                final int extType = ((data[p2++] & 0xFF) << 8) + (data[p2++] & 0xFF);
                final int dataLength = ((data[p2++] & 0xFF) << 8) + (data[p2++] & 0xFF);
                // Every extension's raw bytes are copied into the list, including those also
                // decoded below.
                final byte[] extData = new byte[dataLength];
                System.arraycopy(data, p2, extData, 0, extData.length);
                extensions.add(new SSLExtension(extType, extData));
                // Type 16 is decoded from data itself: a 2-byte list length, then protocols each
                // prefixed by a 1-byte length and read as US-ASCII; p2 advances while reading the
                // list, so no separate skip follows.
                if (extType == 16) {
                    alpnProtocols = new ArrayList<String>();
                    final int protocolListByteLength = ((data[p2++] & 0xFF) << 8) + (data[p2++] & 0xFF);
                    final int protocolListEnd = p2 + protocolListByteLength;
                    while (p2 < protocolListEnd) {
                        final int alpnProtocolStringLength = data[p2++] & 0xFF;
                        final String alpnProtocol = new String(data, p2, alpnProtocolStringLength, StandardCharsets.US_ASCII);
                        p2 += alpnProtocolStringLength;
                        alpnProtocols.add(alpnProtocol);
                    }
                }
                else if (extType == 0) {
                    if (extData.length > 0) {
                        int dataPointer = 0;
                        final int snDataLength = ((extData[dataPointer++] & 0xFF) << 8) + (extData[dataPointer++] & 0xFF);
                        final int snEnd = dataPointer + snDataLength;
                        while (dataPointer < snEnd) {
                            final byte nameType = extData[dataPointer++];
                            final int nameLength = ((extData[dataPointer++] & 0xFF) << 8) + (extData[dataPointer++] & 0xFF);
                            if (nameType == 0) {
                                serverName = new String(extData, dataPointer, nameLength, StandardCharsets.US_ASCII);
                            }
                            dataPointer += nameLength;
                        }
                    }
                    p2 += dataLength;
                }
                else {
                    p2 += dataLength;
                }
            }
        }
        return new ClientHello(version, (sessionId.length == 0) ? null : sessionId, cipherSuites, alpnProtocols, extensions, serverName);
    }
    
    /**
     * Same walk as parseClientHello up to the session id, then one cipher suite and one
     * compression byte. Only a type 16 extension listing exactly one protocol sets application,
     * and the last such extension wins.
     */
    public static SslHelloMessage parseServerHello(final byte[] data) {
        int p2 = 0;
        final SslProtocolVersion version = SslProtocolVersion.of(data[p2++] & 0xFF, data[p2++] & 0xFF);
        // skip the 32-byte random
        p2 += 32;
        final byte[] sessionId = new byte[data[p2++] & 0xFF];
        System.arraycopy(data, p2, sessionId, 0, sessionId.length);
        p2 += sessionId.length;
        final CipherSuite cs = CipherSuite.of(data[p2++] & 0xFF, data[p2++] & 0xFF);
        final String cipherSuite = cs.getName();
        // skip the compression method
        ++p2;
        final List<SSLExtension> extensions = new ArrayList<SSLExtension>();
        String application = null;
        if (p2 != data.length) {
            final int extensionsByteLength = ((data[p2++] & 0xFF) << 8) + (data[p2++] & 0xFF);
            final int exensionsEnd = p2 + extensionsByteLength;
            if (exensionsEnd != data.length) {
                throw new IllegalStateException();
            }
            while (p2 < exensionsEnd) {
                final int extType = ((data[p2++] & 0xFF) << 8) + (data[p2++] & 0xFF);
                final int dataLength = ((data[p2++] & 0xFF) << 8) + (data[p2++] & 0xFF);
                final byte[] extData = new byte[dataLength];
                System.arraycopy(data, p2, extData, 0, extData.length);
                extensions.add(new SSLExtension(extType, extData));
                if (extType == 16) {
                    final int alpnByteLength = ((data[p2++] & 0xFF) << 8) + (data[p2++] & 0xFF);
                    final int alpnEnd = p2 + alpnByteLength;
                    final List<String> alpnProtocols = new ArrayList<String>();
                    while (p2 < alpnEnd) {
                        final int alpnProtocolStringLength = data[p2++] & 0xFF;
                        final String alpnProtocol = new String(data, p2, alpnProtocolStringLength, StandardCharsets.US_ASCII);
                        p2 += alpnProtocolStringLength;
                        alpnProtocols.add(alpnProtocol);
                    }
                    // With zero or several protocols application is left as it was; p2 is already
                    // past the list, so continue just moves to the next extension.
                    if (alpnProtocols.size() != 1) {
                        continue;
                    }
                    application = alpnProtocols.get(0);
                }
                else {
                    p2 += dataLength;
                }
            }
        }
        return new SslHelloMessage(version, (sessionId.length == 0) ? null : sessionId, cipherSuite, application, extensions);
    }
    
    /**
     * Data starts with the 24-bit length of the whole certificate list, followed by entries of a
     * 24-bit length and certificate bytes given to an X.509 CertificateFactory. Any exception
     * stops parsing, and the certificates decoded so far are returned, possibly none.
     */
    public static final List<Certificate> parseCertificates(final byte[] data) {
        final List<Certificate> certificates = new ArrayList<Certificate>();
        try {
            final CertificateFactory fact = CertificateFactory.getInstance("X.509");
            int p2 = 0;
            // 24-bit length of the certificate list
            ++p2;
            final int hi = (data[0] & 0xFF) << 16;
            ++p2;
            final int mid = hi + ((data[1] & 0xFF) << 8);
            ++p2;
            final int low = mid + (data[2] & 0xFF);
            // Adds 3 because the list length does not count its own three bytes: bytes 00 01 00
            // give 256 and an end offset of 259.
            final int serverCertsEnd = low + 3;
            while (p2 < serverCertsEnd) {
                final int innerHi = (data[p2++] & 0xFF) << 16;
                final int innerMid = (data[p2++] & 0xFF) << 8;
                final int innerLow = data[p2++] & 0xFF;
                final int innerLength = innerHi + innerMid + innerLow;
                final byte[] certData = new byte[innerLength];
                System.arraycopy(data, p2, certData, 0, certData.length);
                p2 += innerLength;
                certificates.add(fact.generateCertificate(new ByteArrayInputStream(certData)));
            }
        }
        catch (Exception ex) {}
        return certificates;
    }
    
    /**
     * Reads one handshake message of the given type straight from the stream, consuming it, and
     * joins a body that spans several records, with header tracking the bytes left in the current
     * record. A non-handshake first record is read whole and reported through
     * SSLSnooper$NotHelloRecordException; a wrong message type skips the rest of the record and
     * throws IllegalStateException.
     */
    private static byte[] readHandshakeMessage(final HttpMessageParser in, final SslRecordHeader header, final int handshakeMessageType) throws IOException {
        header.readHeader(in);
        if (header.contentType != 22) {
            final byte[] recordData = new byte[header.length];
            in.readFully(recordData, 0, recordData.length);
            throw new SSLSnooper$NotHelloRecordException(header.contentType, recordData);
        }
        final int messageType = in.read();
        --header.remaining;
        if (messageType != handshakeMessageType) {
            in.skip(header.length - 1);
            header.remaining = 0;
            throw new IllegalStateException("Stream did not contain correct hello message record - expected: " + handshakeMessageType + " actual: " + messageType);
        }
        // 24-bit big-endian message length after the type byte; together with the earlier
        // decrement, header.remaining drops by these 4 bytes.
        final int messageLength = ((in.read() & 0xFF) << 16) + ((in.read() & 0xFF) << 8) + (in.read() & 0xFF);
        header.remaining -= 3;
        int outputPointer = 0;
        int remainingMessageBytes = messageLength;
        // Grows by doubling but is capped at messageLength, so it ends exactly the message's size:
        // 3000 bytes arriving 1000 at a time give sizes 1000, 2000, then 3000.
        byte[] b = new byte[0];
        while (true) {
            // Records of other types found between parts of the message are skipped whole.
            if (header.contentType == 22) {
                final int bytesToRead = Math.min(header.remaining, remainingMessageBytes);
                if (outputPointer + bytesToRead > b.length) {
                    b = Arrays.copyOf(b, Math.min(messageLength, Math.max(b.length * 2, outputPointer + bytesToRead)));
                }
                in.readFully(b, outputPointer, bytesToRead);
                outputPointer += bytesToRead;
                remainingMessageBytes -= bytesToRead;
                header.remaining -= bytesToRead;
            }
            else {
                in.skip(header.remaining);
                header.remaining = 0;
            }
            if (remainingMessageBytes == 0) {
                break;
            }
            // the message continues in the next record
            header.readHeader(in);
        }
        return b;
    }
}
