package com.proxy.ssl;

/**
 * Handshake parser for SSLSnooper.readRecords. It is done once a client hello has been seen, or once nothing more can
 * be parsed: the stream turned out not to be TLS, or the handshake became encrypted.
 */
public abstract class ClientHelloListener extends SSLHandshakeParser implements StopCondition {

    /**
     * Set by every callback that ends parsing and never cleared, so one listener serves one
     * stream.
     */
    private boolean done = false;

    public ClientHelloListener() {
    }

    @Override
    public final boolean isDone() {
        return done;
    }

    @Override
    protected final void onClientHello(final ClientHello clientHello) {
        // Set before setClientHello runs, so a subclass already sees isDone as true there.
        done = true;
        setClientHello(clientHello);
    }

    /**
     * Called with the client hello when one is parsed.
     */
    protected void setClientHello(final ClientHello clientHello) {
    }

    /** Change cipher spec: the rest of the handshake is encrypted. */
    @Override
    public void onStart() {
        // The parent's handling runs before parsing is marked done.
        super.onStart();
        done = true;
    }

    /** Application data: the handshake is over. */
    @Override
    public void onSessionId() {
        done = true;
    }

    /** The stream is not TLS. */
    @Override
    public void onExtensions() {
        done = true;
    }
}
