/*
 * Supplies an empty body for every ProxyListener callback, so a subclass such as
 * AbstractReverseMappingFilter overrides only the stages it handles and inherits no-ops for the
 * rest.
 */
package com.xk72.proxy;

import com.xk72.proxy.websocket.WebSocketMessage;

/**
 * A listener that ignores every callback. Subclasses override only the stages they act on; an
 * instance on its own discards events.
 */
public class ProxyAdapter implements ProxyListener {

	/**
	 * Connection-level callbacks receive the Connection itself rather than a ProxyEvent, and these
	 * empty bodies keep no per-connection state.
	 */
	@Override
	public void connectionEstablished(Connection connection) {
	}

	@Override
	public void connectionTerminated(Connection connection) {
	}

	@Override
	public void transactionComplete(ProxyEvent transaction) {
	}

	@Override
	public void transactionConnect(ProxyEvent transaction) {
	}

	@Override
	public void cancelTransaction(ProxyEvent transaction) {
	}

	/**
	 * The empty request-side bodies throw nothing, so a transaction always gets past a listener
	 * that leaves them unoverridden.
	 */
	@Override
	public void receivedRequest(ProxyEvent transaction) throws ProxyException {
	}

	@Override
	public void receivedRequestAddress(ProxyEvent transaction) throws ProxyException {
	}

	/**
	 * Only ProxyAbortException and ProxyDenyException are declared here, so an override may abort
	 * or deny the request but cannot throw any other ProxyException.
	 */
	@Override
	public void receivedRequestHeader(ProxyEvent transaction) throws ProxyAbortException, ProxyDenyException {
	}

	@Override
	public void receivedRequestURL(ProxyEvent transaction) throws ProxyException {
	}

	@Override
	public void receivedResponse(ProxyEvent transaction) throws ProxyException {
	}

	/**
	 * Unlike receivedResponse, this declares no exception, so overrides such as the
	 * reverse-mapping filter that edits Location headers must handle their own failures.
	 */
	@Override
	public void receivedResponseHeader(ProxyEvent transaction) {
	}

	@Override
	public void receivingRequestBody(ProxyEvent transaction, byte[] buffer, int count) {
	}

	@Override
	public void receivingResponseBody(ProxyEvent transaction, byte[] buffer, int count) {
	}

	@Override
	public void webSocketEstablished(ProxyEvent transaction) {
	}

	@Override
	public void receivingRequestWebSocketMessage(ProxyEvent transaction, WebSocketMessage message) {
	}

	@Override
	public void receivingResponseWebSocketMessage(ProxyEvent transaction, WebSocketMessage message) {
	}

	@Override
	public void requestWebSocketMessageParsingAborted(ProxyEvent transaction) {
	}

	@Override
	public void responseWebSocketMessageParsingAborted(ProxyEvent transaction) {
	}

	@Override
	public void transactionException(ProxyEvent transaction) {
	}

	@Override
	public void transactionBlocked(ProxyEvent transaction) {
	}

	@Override
	public void resolvingRemote(ProxyEvent transaction) {
	}

	@Override
	public void connectingToRemote(ProxyEvent transaction) {
	}

	@Override
	public void connectedToRemote(ProxyEvent transaction) {
	}

}
