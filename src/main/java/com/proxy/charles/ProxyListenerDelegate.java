/*
 * Forwards each transaction callback from the proxy to one listener chosen afresh per event, so
 * recording can be switched without the proxy knowing which recorder is active. Event attributes
 * decide first and the owning manager's current session second. Connection open and close are not
 * forwarded. The URL callback is where the record and ignore host lists apply, marking excluded
 * transactions so their later callbacks skip the recorder.
 */
package com.proxy.charles;

import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.CategoryMatcher;
import com.xk72.net.Location;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ProxyListener;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.util.List;

final class ProxyListenerDelegate implements ProxyListener {
    private final ProxyAdapter defaultListener;
    private ProxyManager owner;

    ProxyListenerDelegate(ProxyManager owner) {
        this.owner = owner;
        this.defaultListener = new ProxyAdapter();
    }

    /**
     * A DONT_RECORD attribute sends the event to the default ProxyAdapter even when a recording
     * listener is attached; next comes a RECORDING_LISTENER attribute; then the owner's
     * sessionHandler while owner.session is non-null; otherwise the default adapter.
     */
    private ProxyListener selectListener(ProxyEvent pe) {
        if (pe.getAttribute("com.xk72.charles.ProxyManager.DONT_RECORD") != null) {
            return this.defaultListener;
        }
        ProxyListener recordingListener;
        if ((recordingListener = (ProxyListener)pe.getAttribute("com.xk72.charles.ProxyManager.RECORDING_LISTENER")) != null) {
            return recordingListener;
        }
        if (this.owner.session != null) {
            return this.owner.sessionHandler;
        }
        return this.defaultListener;
    }

    @Override
    public final void connectionEstablished(Connection connection) {
    }

    @Override
    public final void connectionTerminated(Connection connection) {
    }

    @Override
    public final void cancelTransaction(ProxyEvent evt) {
        this.selectListener(evt).cancelTransaction(evt);
    }

    @Override
    public final void receivedRequest(ProxyEvent evt) throws ProxyException {
        this.selectListener(evt).receivedRequest(evt);
    }

    @Override
    public final void receivedRequestAddress(ProxyEvent evt) throws ProxyException {
        this.selectListener(evt).receivedRequestAddress(evt);
    }

    @Override
    public final void receivedRequestHeader(ProxyEvent evt) throws ProxyAbortException, ProxyDenyException {
        this.selectListener(evt).receivedRequestHeader(evt);
    }

    @Override
    public final void receivedRequestURL(ProxyEvent evt) throws ProxyException {
        // Once the URL is known, a location the recording settings leave out is dropped from the
        // session and the rest of its events go nowhere.
        RecordingConfiguration recording = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration();
        List<DefaultLocationMatch> include = recording.getRecordHosts().getLocationPatterns();
        Location location = evt.toLocation();
        // A host on the ignore list is dropped even if it is also on the record list, and an empty
        // record list admits every host not ignored. For example, with no ignored hosts and one
        // record pattern, a request whose location fails that pattern is dropped.
        if (CategoryMatcher.matches(location, recording.getIgnoreHosts().getLocationPatterns())
                || !include.isEmpty() && !CategoryMatcher.matches(location, include)) {
            // The cancel goes out before the flag is set, so it reaches the listener that got this
            // transaction's earlier callbacks; swapping the two lines would send it to the default
            // adapter instead.
            this.selectListener(evt).cancelTransaction(evt);
            evt.setAttribute("com.xk72.charles.ProxyManager.DONT_RECORD", Boolean.TRUE);
        }
        // Runs after the check either way, so an excluded transaction's URL callback already goes
        // to the default adapter.
        this.selectListener(evt).receivedRequestURL(evt);
    }

    @Override
    public final void resolvingRemote(ProxyEvent evt) {
        this.selectListener(evt).resolvingRemote(evt);
    }

    @Override
    public final void connectingToRemote(ProxyEvent evt) {
        this.selectListener(evt).connectingToRemote(evt);
    }

    @Override
    public final void connectedToRemote(ProxyEvent evt) {
        this.selectListener(evt).connectedToRemote(evt);
    }

    @Override
    public final void receivedResponse(ProxyEvent evt) throws ProxyException {
        this.selectListener(evt).receivedResponse(evt);
    }

    @Override
    public final void receivedResponseHeader(ProxyEvent evt) {
        this.selectListener(evt).receivedResponseHeader(evt);
    }

    @Override
    public final void receivingRequestBody(ProxyEvent evt, byte[] data, int length) {
        this.selectListener(evt).receivingRequestBody(evt, data, length);
    }

    @Override
    public final void receivingResponseBody(ProxyEvent evt, byte[] data, int length) {
        this.selectListener(evt).receivingResponseBody(evt, data, length);
    }

    @Override
    public final void webSocketEstablished(ProxyEvent pe) {
        this.selectListener(pe).webSocketEstablished(pe);
    }

    @Override
    public final void receivingRequestWebSocketMessage(ProxyEvent evt, WebSocketMessage data) {
        this.selectListener(evt).receivingRequestWebSocketMessage(evt, data);
    }

    @Override
    public final void receivingResponseWebSocketMessage(ProxyEvent evt, WebSocketMessage data) {
        this.selectListener(evt).receivingResponseWebSocketMessage(evt, data);
    }

    @Override
    public final void requestWebSocketMessageParsingAborted(ProxyEvent pe) {
        this.selectListener(pe).requestWebSocketMessageParsingAborted(pe);
    }

    @Override
    public final void responseWebSocketMessageParsingAborted(ProxyEvent pe) {
        this.selectListener(pe).responseWebSocketMessageParsingAborted(pe);
    }

    @Override
    public final void transactionComplete(ProxyEvent evt) {
        this.selectListener(evt).transactionComplete(evt);
    }

    @Override
    public final void transactionConnect(ProxyEvent evt) {
        this.selectListener(evt).transactionConnect(evt);
    }

    @Override
    public final void transactionException(ProxyEvent evt) {
        this.selectListener(evt).transactionException(evt);
    }

    @Override
    public final void transactionBlocked(ProxyEvent evt) {
        this.selectListener(evt).transactionBlocked(evt);
    }

    /**
     * The byte argument is ignored; this only calls the one-argument constructor.
     */
    ProxyListenerDelegate(ProxyManager proxyManager, byte b) {
        this(proxyManager);
    }
}
