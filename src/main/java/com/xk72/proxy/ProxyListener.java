/*
 * Declares callbacks for a client connection's lifecycle and for each transaction's stages:
 * request address, URL, header and body; remote resolution and connection; response header and
 * body; WebSocket traffic; and the end states complete, blocked, exception or cancelled. Only
 * receivedRequest, receivedRequestAddress, receivedRequestHeader, receivedRequestURL and
 * receivedResponse declare checked exceptions, so no other callback can throw a ProxyException.
 */
package com.xk72.proxy;

import com.xk72.proxy.websocket.WebSocketMessage;

/**
 * Receives every stage of each client connection and transaction the proxy handles. Recorders,
 * tool filters and the GUI implement it; the request callbacks may veto or abort a transaction by
 * throwing.
 */
public interface ProxyListener {

	void connectionEstablished(Connection connection);

	void connectionTerminated(Connection connection);

	void transactionComplete(ProxyEvent transaction);

	void transactionConnect(ProxyEvent transaction);

	void cancelTransaction(ProxyEvent transaction);

	void receivedRequest(ProxyEvent transaction) throws ProxyException;

	void receivedRequestAddress(ProxyEvent transaction) throws ProxyException;

	/**
	 * ProxyAbortException closes the client connection with no response, while ProxyDenyException
	 * answers 403.
	 */
	void receivedRequestHeader(ProxyEvent transaction) throws ProxyAbortException, ProxyDenyException;

	void receivedRequestURL(ProxyEvent transaction) throws ProxyException;

	void receivedResponse(ProxyEvent transaction) throws ProxyException;

	void receivedResponseHeader(ProxyEvent transaction);

	void receivingRequestBody(ProxyEvent transaction, byte[] buffer, int count);

	void receivingResponseBody(ProxyEvent transaction, byte[] buffer, int count);

	void webSocketEstablished(ProxyEvent transaction);

	void receivingRequestWebSocketMessage(ProxyEvent transaction, WebSocketMessage message);

	void receivingResponseWebSocketMessage(ProxyEvent transaction, WebSocketMessage message);

	void requestWebSocketMessageParsingAborted(ProxyEvent transaction);

	void responseWebSocketMessageParsingAborted(ProxyEvent transaction);

	void transactionException(ProxyEvent transaction);

	void transactionBlocked(ProxyEvent transaction);

	void resolvingRemote(ProxyEvent transaction);

	void connectingToRemote(ProxyEvent transaction);

	void connectedToRemote(ProxyEvent transaction);

}
