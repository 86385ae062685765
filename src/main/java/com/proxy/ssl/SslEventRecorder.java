package com.proxy.ssl;

import com.xk72.proxy.ProxyEvent;

import java.util.ArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Records details of a parsed SSL handshake on a proxy event.
 */
final class SslEventRecorder extends SSLHandshakeParser {

    private ProxyEvent event;
    private CertificateSource certificateSource;

    SslEventRecorder(final CertificateSource certificateSource, final ProxyEvent event) {
        super();
        this.event = event;
    }

    @Override
    protected final void onClientHello(final ClientHello hello) {
        // Record interesting data for the client hello.
        event.setProposedSslProtocol(hello.getVersion().getName());
        event.setProposedSslSessionID(hello.getSessionId());
        // Copy the ALPN protocols into a list.
        event.setProposedAlpnProtocols(hello.getAlpnProtocols() == null ? null : new ArrayList<String>(hello.getAlpnProtocols()));
        event.setProposedCipherSuites(Stream.of(hello.getCipherSuites()).map(suite -> suite.getName()).collect(Collectors.toList()));
        event.setProposedExtensions(hello.getExtensions());
    }

    @Override
    protected final void onHandshakeSize(final long size) {
        event.setRequestHandshakeSize((int) size);
    }

    @Override
    protected final void onDuration(final long duration) {
        if (event.getSslDuration() == null || duration > event.getSslDuration()) {
            event.setSslDuration(duration);
        }
    }

    @Override
    public final void onAlert(final byte level, final byte type) {
        final int sslAlert = event.getSslAlert();
        if (sslAlert == 0) { // no alert received earlier
            if (level == 2 && type != 0) { // set the alert on fatal alerts - not on closes
                event.setSslAlert(type);
            }
        }
    }

}
