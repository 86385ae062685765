/*
 * Decides whether a destination should be reached through the upstream proxy configured for its
 * protocol, opens sockets either directly or to that proxy, and relays connection and transaction
 * lifecycle events to registered listeners. configure must supply a ProxyConfig before selectProxy
 * or either connect method is used; isAllowed treats a null config as a bypass and returns false.
 * connectExternal goes through connectThrough and then openSocket, so a subclass that overrides
 * openSocket shapes both direct sockets and sockets to the proxy. Most notifier methods stamp a
 * status on the event and then call one listener method on each listener in registration order.
 */
package com.xk72.proxy.server;

import com.xk72.net.CategoryMatcher;
import com.xk72.net.Location;
import com.xk72.proxy.AddressFilter;
import com.xk72.proxy.Connection;
import com.xk72.proxy.EventSource;
import com.xk72.proxy.LocalBindingSocket;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyConfig;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ProxyListener;
import com.xk72.proxy.ProxyListenerSource;
import com.xk72.proxy.ConfigurableProxy;
import com.xk72.proxy.ProxyServer;
import com.xk72.proxy.socks.SocksClient;
import com.xk72.proxy.util.Extractor;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class AbstractProxyRouter implements EventSource, ConfigurableProxy {

    /**
     * Marked transient. add, remove and setListeners change it under the instance lock, and every
     * notifier below walks it by index, calling listeners in the order they were added.
     */
    private transient ArrayList<ProxyListener> listeners = new ArrayList<ProxyListener>();

    /**
     * Set only by configure; read by isAllowed, selectProxy and the connect methods.
     */
    private ProxyConfig config;

    /**
     * Exposed through getOptions and setOptions; nothing else in this class reads it.
     */
    protected AddressFilter proxyContext;

    @Override
    public void reset() {
        // override if necessary
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs reset when the router is collected, so a subclass override, such as the throttle
        // reset in ThrottledProxyRouter, also runs then.
        reset();
        super.finalize();
    }

    /**
     * Whether a connection to the given destination should go through the
     * external proxy configured for the protocol.
     */
    @Override
    public final boolean isAllowed(String dest, InetAddress remoteAddress, String protocol) {
        // Returns true only when the config names an active proxy for the protocol, no bypass rule
        // applies, and no configured filter matches the destination.
        return isAllowedByConfig(dest, remoteAddress, protocol, config);
    }

    private static boolean isAllowedByConfig(String dest, InetAddress remoteAddress, String protocol, ProxyConfig config) {
        if (isBypassedByConfig(dest, remoteAddress, protocol, config)) {
            return false;
        }

        // A null filter list skips matching, so every destination that is not bypassed goes
        // through the proxy.
        if (config.getFilters() != null) {
            String host;
            if (remoteAddress != null) {
                // With a resolved address the filters see its host name, bracketed when Extractor
                // accepts the bracketed form; otherwise they see the raw dest string. Example:
                // remoteAddress null, dest "example.com", protocol "http" builds Location("http",
                // "example.com"), and a filter match returns false, so the connection skips the
                // proxy.
                final String attemptHost = "[" + remoteAddress.getHostName() + "]";
                if (Extractor.isValidAddress(attemptHost)) {
                    host = attemptHost;
                } else {
                    host = remoteAddress.getHostName();
                }
            } else {
                host = dest;
            }
            if (CategoryMatcher.matches(new Location(protocol, host), config.getFilters())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches, ignoring case, "localhost" with an optional trailing dot, 127.0.0.n with one to
     * three digits for n, and bracketed IPv6 loopback such as "[::1]", "[0::1]" or
     * "[0:0:0:0:0:0:0:1]". Other 127.x.y.z addresses do not match.
     */
    private static final Pattern LOCAL_HOST_PATTERN = Pattern.compile("^(localhost\\.?|127\\.0\\.0\\.[0-9]{1,3}|\\[(((0\\:){7})|((0\\:){1,6}\\:)|(\\:\\:))1\\])$", Pattern.CASE_INSENSITIVE);

    private static boolean isBypassedByConfig(String dest, InetAddress remoteAddress, String protocol, ProxyConfig config) {
        // No config means no proxy, so every destination bypasses.
        if (config == null) {
            return true;
        }
        final ProxyServer proxy = config.getProxy(protocol);
        if (proxy == null || !proxy.isActive()) {
            return true;
        }
        // A resolved loopback destination bypasses a proxy that is not itself on loopback.
        if (remoteAddress != null && remoteAddress.isLoopbackAddress() && !isLoopbackProxy(proxy)) {
            return true;
        }
        // With always-bypass-localhost, local destinations bypass even a loopback proxy. The host
        // name is checked against the pattern only when no address was resolved.
        if (config.isAlwaysBypassLocalhost() && ((remoteAddress == null && matchesLocalHost(dest)) || (remoteAddress != null && remoteAddress.isLoopbackAddress()))) {
            return true;
        }
        return false;
    }

    private static boolean matchesLocalHost(String host) {
        return LOCAL_HOST_PATTERN.matcher(host).matches();
    }

    private static boolean isLoopbackProxy(ProxyServer proxy) {
        try {
            return proxy.getInetAddress().isLoopbackAddress();
        } catch (UnknownHostException e) {
            // An unresolvable proxy host counts as non-loopback instead of raising, so loopback
            // destinations bypass it.
            return false;
        }
    }

    /**
     * Connects to the destination through the configured "socks" proxy, handing this router to
     * DelegatingSocksProxy. Requires a config with a socks entry; with no entry,
     * proxy.getInetAddress throws NullPointerException. Credentials are set only when the proxy
     * requires authentication.
     */
    public final LocalBindingSocket connectViaSocks(String destProtocol, final InetAddress destAddress, String destHostName, int destPort) throws IOException {
        final ProxyServer proxy = config.getProxy("socks");
        final SocksClient client = new DelegatingSocksProxy(this, proxy.getInetAddress(), proxy.getPort());
        if (proxy.isRequiresAuthentication()) {
            client.setUsername(proxy.getUsername());
            client.setPassword(proxy.getPassword());
        }
        return client.connect(destProtocol, destAddress, destHostName, destPort);
    }

    /**
     * Connector method. Creates a Socket connection connected to the external
     * proxy configured for the given protocol.
     */
    public final LocalBindingSocket connectExternal(String protocol, String hostname, int port)
                                                                                               throws IOException {
        // Unlike isAllowed, a missing or inactive proxy here is an error, reported as an
        // IOException that names the protocol.
        final ProxyServer proxy = this.config.getProxy(protocol);
        final LocalBindingSocket result;
        if (proxy != null && proxy.isActive()) {
            result = connectThrough(protocol, hostname, port, proxy);
        } else {
            throw new IOException("Attempted to connect to external proxy for protocol \"" + protocol + "\" but no external proxy configured");
        }
        return result;
    }

    protected LocalBindingSocket connectThrough(String protocol, String hostname, int port, ProxyServer proxy) throws IOException {
        // Opens to the proxy's own address and port rather than the final destination; hostname
        // and port are not used here, and the proxy's host name is passed as destName.
        return openSocket(protocol, proxy.getInetAddress(), proxy.getHost(), proxy.getPort());
    }

    public LocalBindingSocket openSocket(String protocol, InetAddress destAddr, String destName, int destPort)
            throws IOException {
        // The default ignores protocol and destName; they are passed so overrides such as
        // ThrottledProxyRouter can decide per destination.
        return new LocalBindingSocket(destAddr, destPort);
    }

    @Override
    public final ProxyServer selectProxy(String protocol) {
        // Returns null when the config has no proxy for the protocol, and does not check isActive.
        return config.getProxy(protocol);
    }

    @Override
    public final void configure(ProxyConfig c) {
        // Takes effect for every later isAllowed, selectProxy and connect call.
        this.config = c;
    }

    @Override
    public final AddressFilter getOptions() {
        return this.proxyContext;
    }

    @Override
    public final void setOptions(AddressFilter c) {
        this.proxyContext = c;
    }

    /**
     * Adds an event listener for proxy events
     */
    @Override
    public final synchronized void addListener(ProxyListener listener) {
        // Duplicates are allowed, so a listener added twice is notified twice; remove drops only
        // the first occurrence.
        this.listeners.add(listener);
    }

    @Override
    public final synchronized void removeListener(ProxyListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public final synchronized void setListeners(ProxyListenerSource source) {
        this.listeners.clear();
        // Replaces every registered listener with the single source.
        this.listeners.add(source);
    }

    @Override
    public final void setConnection(com.xk72.proxy.Connection connection) {
        // Any exception from a listener stops the loop, so later listeners are not notified.
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = (ProxyListener) this.listeners.get(i);
            listener.connectionEstablished(connection);
        }
    }

    @Override
    public final void detachConnection(com.xk72.proxy.Connection connection) {
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.connectionTerminated(connection);
        }
    }

    @Override
    public final void fireStart(ProxyEvent e) {
        // The status is set before the loop so each listener already sees BEFORE inside
        // transactionConnect.
        e.setStatus(ProxyEventStatus.BEFORE);
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.transactionConnect(e);
        }
    }

    @Override
    public final void onRequest(ProxyEvent e)
            throws ProxyException {
        e.setStatus(ProxyEventStatus.RECEIVED_REQUEST_FIRST_LINE);
        // A ProxyException from a listener propagates to the caller and the remaining listeners
        // are skipped.
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.receivedRequestAddress(e);
        }
    }

    @Override
    public final void onRequestUrl(ProxyEvent e)
            throws ProxyException {
        e.setStatus(ProxyEventStatus.RECEIVED_REQUEST_URL);
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.receivedRequestURL(e);
        }
    }

    @Override
    public final void beforeRequest(ProxyEvent e)
            throws ProxyAbortException, ProxyDenyException {
        // A listener can reject the request at the header stage by throwing ProxyAbortException or
        // ProxyDenyException, which ends notification and reaches the caller.
        e.setStatus(ProxyEventStatus.RECEIVED_REQUEST_HEADER);
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.receivedRequestHeader(e);
        }
    }

    @Override
    public final void afterResponse(ProxyEvent e)
            throws ProxyException {
        e.setStatus(ProxyEventStatus.RECEIVED_REQUEST_BODY);
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.receivedRequest(e);
        }
    }

    @Override
    public final void onRequestBody(ProxyEvent e, byte[] bstore, int b) {
        // bstore and b are forwarded as given, so every listener receives the same array.
        e.setStatus(ProxyEventStatus.RECEIVING_REQUEST_BODY);
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.receivingRequestBody(e, bstore, b);
        }
    }

    @Override
    public final void onComplete(ProxyEvent e) {
        e.setStatus(ProxyEventStatus.RECEIVED_RESPONSE_HEADER);
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.receivedResponseHeader(e);
        }
    }

    @Override
    public final void onResponseBody(ProxyEvent e, byte[] bstore, int b) {
        e.setStatus(ProxyEventStatus.RECEIVING_RESPONSE_BODY);
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.receivingResponseBody(e, bstore, b);
        }
    }

    @Override
    public final void onRedirect(ProxyEvent e)
            throws ProxyException {
        e.setStatus(ProxyEventStatus.RECEIVED_RESPONSE_BODY);
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.receivedResponse(e);
        }
    }

    @Override
    public final void onSslConnected(ProxyEvent e) {
        e.setStatus(ProxyEventStatus.RECEIVING_REQUEST_BODY);
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.webSocketEstablished(e);
        }
    }

    @Override
    public final void onWebSocketClientMessage(ProxyEvent proxyEvent, WebSocketMessage message) {
        proxyEvent.setStatus(ProxyEventStatus.RECEIVING_REQUEST_BODY);
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.receivingRequestWebSocketMessage(proxyEvent, message);
        }
    }

    @Override
    public final void onWebSocketServerMessage(ProxyEvent proxyEvent, WebSocketMessage message) {
        proxyEvent.setStatus(ProxyEventStatus.RECEIVING_RESPONSE_BODY);
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.receivingResponseWebSocketMessage(proxyEvent, message);
        }
    }

    @Override
    public final void onRequestStart(ProxyEvent proxyEvent) {
        // Unlike the other ProxyEvent notifiers, this one leaves the event's status as it was.
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.requestWebSocketMessageParsingAborted(proxyEvent);
        }
    }

    @Override
    public final void onResponseStart(ProxyEvent proxyEvent) {
        proxyEvent.setStatus(ProxyEventStatus.RECEIVING_RESPONSE_BODY);
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.responseWebSocketMessageParsingAborted(proxyEvent);
        }
    }

    @Override
    public final void onDataSent(ProxyEvent e) {
        e.setStatus(ProxyEventStatus.COMPLETE);
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.transactionComplete(e);
        }
    }

    @Override
    public final void onDataReceived(ProxyEvent e) {
        // Shares the EXCEPTION status with onCancel; listeners tell the two apart only by which
        // method is called.
        e.setStatus(ProxyEventStatus.EXCEPTION);
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.transactionException(e);
        }
    }

    @Override
    public final void onSslProxying(ProxyEvent e) {
        e.setStatus(ProxyEventStatus.BLOCKED);
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.transactionBlocked(e);
        }
    }

    @Override
    public final void onCancel(ProxyEvent e) {
        e.setStatus(ProxyEventStatus.EXCEPTION);
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.cancelTransaction(e);
        }
    }

    @Override
    public final void onTimeout(ProxyEvent e) {
        e.setStatus(ProxyEventStatus.RESOLVING);
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.resolvingRemote(e);
        }
    }

    @Override
    public final void onClose(ProxyEvent e) {
        e.setStatus(ProxyEventStatus.CONNECTING);
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.connectingToRemote(e);
        }
    }

    @Override
    public final void onFinished(ProxyEvent e) {
        // Sets CONNECTED before notifying, so a listener reading the status sees this stage rather
        // than the CONNECTING stage set by onClose.
        e.setStatus(ProxyEventStatus.CONNECTED);
        for (int i = 0; i < this.listeners.size(); i++) {
            ProxyListener listener = this.listeners.get(i);
            listener.connectedToRemote(e);
        }
    }

}
