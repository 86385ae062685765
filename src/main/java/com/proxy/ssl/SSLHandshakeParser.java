/*
 * Rebuilds TLS handshake messages from a byte stream that arrives in chunks through onData. A
 * small state machine reads a one-byte type, a three-byte big-endian length and then the body,
 * which may span several calls. Each complete message goes to handleMessage, which decodes
 * ClientHello (type 1) itself, hands ServerHello (2) and Certificate (11) bodies to SSLSnooper,
 * and passes each result to an overridable hook. The state, buffer and counters persist between
 * calls, so chunks must be fed in stream order; onSize forwards a running size and onStart reports
 * elapsed time at most once.
 */
package com.proxy.ssl;

import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SSLHandshakeParser implements SslHandshakeListener {
    /**
     * The current parse position, kept between onData calls so that a header or body split across
     * chunks resumes where it stopped.
     */
    private SSLHandshakeParser$State         state           = SSLHandshakeParser$State.READ_TYPE;
    private byte[]            buffer;
    /**
     * The type, length and count stay at -1 until the first header has been read.
     */
    private byte              messageType     = -1;
    private int               expectedLength  = -1;
    private int               bytesRead       = -1;
    /**
     * Taken at construction, so the duration sent by onStart is measured from when this parser was
     * created.
     */
    private final long        startTime       = System.currentTimeMillis();
    /**
     * Guards onStart so onDuration fires at most once.
     */
    private boolean           finished        = false;
    private long              handshakeSize   = 0L;
    
    public SSLHandshakeParser() {
    }
    
    @Override
    public final void onData(final byte[] data) {
        // p2 indexes the current chunk; each pass consumes at least one byte except READ_HELLO at
        // the chunk's end, where bytesToRead is zero and p2 already equals the length, so the loop
        // ends.
        int p2 = 0;
        while (p2 < data.length) {
            switch (this.state) {
            default: {
                break;
            }
            case READ_TYPE: {
                this.messageType = data[p2++];
                this.state = SSLHandshakeParser$State.READ_LENGTH_HI;
                break;
            }
            case READ_LENGTH_HI: {
                // Length is big-endian over three bytes: 0x00, 0x01, 0x2C gives 65536*0 + 256*1 +
                // 44 = 300.
                this.expectedLength = (data[p2++] & 0xFF) << 16;
                this.state = SSLHandshakeParser$State.READ_LENGTH_MID;
                break;
            }
            case READ_LENGTH_MID: {
                this.expectedLength |= (data[p2++] & 0xFF) << 8;
                this.state = SSLHandshakeParser$State.READ_LENGTH_LOW;
                break;
            }
            case READ_LENGTH_LOW: {
                this.expectedLength |= (data[p2++] & 0xFF);
                this.state = SSLHandshakeParser$State.READ_HELLO;
                // The buffer starts at the smaller of the message length and the bytes left in
                // this chunk: a 300-byte message with 100 bytes left gets a 100-byte buffer that
                // grows later.
                this.buffer = new byte[Math.min(this.expectedLength, data.length - p2)];
                this.bytesRead = 0;
                // fall through to read the message body
            }
            case READ_HELLO: {
                // Capped at what the message still needs, so bytes of the next message stay in the
                // chunk for READ_TYPE.
                final int bytesToRead = Math.min(data.length - p2, this.expectedLength - this.bytesRead);
                if (this.bytesRead + bytesToRead > this.buffer.length) {
                    // Growth doubles but never passes expectedLength: buffer 100, bytesRead 100,
                    // bytesToRead 200 gives min(300, max(200, 300)) = 300.
                    this.buffer = Arrays.copyOf(this.buffer, Math.min(this.expectedLength, Math.max(this.buffer.length * 2, this.bytesRead + bytesToRead)));
                }
                System.arraycopy(data, p2, this.buffer, this.bytesRead, bytesToRead);
                p2 += bytesToRead;
                this.bytesRead += bytesToRead;
                // A zero-length message completes at once and reaches handleMessage with an empty
                // array.
                if (this.bytesRead == this.expectedLength) {
                    this.handleMessage(this.messageType, this.buffer);
                    this.state = SSLHandshakeParser$State.READ_TYPE;
                    continue;
                }
                continue;
            }
            }
        }
    }
    
    protected void handleMessage(final byte type, final byte[] data) {
        if (type == 1) {
            int p2 = 0;
            // Version is two bytes; the random that follows is skipped unread.
            final SslProtocolVersion version = SslProtocolVersion.of(data[p2++] & 0xFF, data[p2++] & 0xFF);
            // skip the 32-byte random
            p2 += 32;
            // The session id has a one-byte length, so it holds 0 to 255 bytes.
            final byte[] sessionId = new byte[data[p2++] & 0xFF];
            System.arraycopy(data, p2, sessionId, 0, sessionId.length);
            p2 += sessionId.length;
            final int cipherSuitesByteLength = ((data[p2++] & 0xFF) << 8) + (data[p2++] & 0xFF);
            // Each suite is two bytes; an odd byte count drops the last byte.
            final CipherSuite[] cipherSuites = new CipherSuite[cipherSuitesByteLength / 2];
            for (int k = 0; k < cipherSuites.length; ++k) {
                cipherSuites[k] = CipherSuite.of(data[p2++] & 0xFF, data[p2++] & 0xFF);
            }
            final int compByteLength = data[p2++] & 0xFF;
            p2 += compByteLength;
            List<String> alpnProtocols = null;
            String serverName = null;
            final List<SSLExtension> extensions = new ArrayList<SSLExtension>();
            // Extensions are optional and parsed only when bytes remain after compression methods.
            if (p2 != data.length) {
                final int extensionsByteLength = ((data[p2++] & 0xFF) << 8) + (data[p2++] & 0xFF);
                final int exensionsEnd = p2 + extensionsByteLength;
                // The extension block must end exactly at the message end, or parsing stops with
                // an exception.
                if (exensionsEnd != data.length) {
                    throw new IllegalStateException();
                }
                while (p2 < exensionsEnd) {
                    final int extType = ((data[p2++] & 0xFF) << 8) + (data[p2++] & 0xFF);
                    final int dataLength = ((data[p2++] & 0xFF) << 8) + (data[p2++] & 0xFF);
                    final byte[] extData = new byte[dataLength];
                    // Every extension's raw bytes are stored, including the ALPN and server name
                    // ones parsed below.
                    System.arraycopy(data, p2, extData, 0, extData.length);
                    extensions.add(new SSLExtension(extType, extData));
                    // ALPN moves p2 through its own protocol list rather than by dataLength,
                    // reading a two-byte list length and one-byte-prefixed ASCII names.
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
                        // Server name is read from the copied extData; with several host names
                        // (type 0) the last one wins.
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
            // An empty session id is passed as null.
            this.onClientHello(new ClientHello(version, (sessionId.length == 0) ? null : sessionId, cipherSuites, alpnProtocols, extensions, serverName));
        }
        else if (type == 2) {
            // Other message types fall through both branches and are ignored.
            this.onServerHello(SSLSnooper.parseServerHello(data));
        }
        else if (type == 11) {
            this.onCertificates(SSLSnooper.parseCertificates(data));
        }
    }
    
    /**
     * The hooks do nothing by default; subclasses override the ones they need.
     */
    protected void onClientHello(final ClientHello clientHello) {
    }
    
    protected void onServerHello(final SslHelloMessage serverHello) {
    }
    
    protected void onCertificates(final List<Certificate> certificates) {
    }
    
    private long getHandshakeSize() {
        return this.handshakeSize;
    }
    
    @Override
    public final void onSize(final long size) {
        // the record parser reports the running total of handshake bytes
        this.handshakeSize = size;
        this.onHandshakeSize(this.handshakeSize);
    }
    
    protected void onHandshakeSize(final long size) {
    }
    
    @Override
    public void onStart() {
        // The first call reports time since construction; later calls do nothing.
        if (!this.finished) {
            final long currentTime = System.currentTimeMillis();
            this.onDuration(currentTime - this.startTime);
            this.finished = true;
        }
    }
    
    protected void onDuration(final long duration) {
    }
    
    /**
     * These listener callbacks are accepted and ignored.
     */
    @Override
    public void onAlert(final byte level, final byte description) {
    }
    
    @Override
    public void onSessionId() {
    }
    
    @Override
    public void onUnknownRecord() {
    }
    
    @Override
    public void onAlpnProtocols() {
    }
    
    @Override
    public void onExtensions() {
    }
}
