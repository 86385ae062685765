/*
 * Fans each ProxyListener callback out to every registered listener in registration order, passing
 * the same arguments through unchanged. The listener list is copy-on-write: addListener and
 * removeListener build a new ArrayList under the object lock and swap it in, while each dispatch
 * method reads the field once and iterates that list without locking. A registration change made
 * during a dispatch therefore takes effect from the next callback, not the one in progress. A
 * listener that throws ends that callback's loop, so later listeners never see that event.
 */
package com.xk72.proxy;

import com.xk72.proxy.websocket.WebSocketMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CompositeProxyListener implements ProxyListenerSource {

	/**
	 * Replaced wholesale by addListener and removeListener rather than edited in place, so an
	 * iterator already obtained from it is not disturbed by a registration change made through
	 * those methods.
	 */
	protected List<ProxyListener> listeners;

	public CompositeProxyListener() {
		// Starts empty; until a listener is added every dispatch method loops zero times and does
		// nothing.
		listeners = new ArrayList<ProxyListener>();
	}

	/**
	 * Add listener.
	 *
	 * @param listener
	 */
	public synchronized void addListener(ProxyListener listener) {
		// Copies the current list, appends to the copy and then publishes it, so a dispatch loop
		// already iterating the old list finishes over the old listeners. Adding the same listener
		// twice keeps both entries, and it is then notified twice per event.
		List<ProxyListener> list = new ArrayList<ProxyListener>(listeners);
		list.add(listener);
		listeners = list;
	}

	/**
	 * Remove listener.
	 *
	 * @param listener
	 */
	public final synchronized void removeListener(ProxyListener listener) {
		// ArrayList.remove drops only the first entry equal to the listener, so a listener added
		// twice stays registered once; removing an absent listener publishes an identical copy.
		List<ProxyListener> list = new ArrayList<ProxyListener>(listeners);
		list.remove(listener);
		listeners = list;
	}

	/**
	 * Contains listener.
	 *
	 * @param listener
	 * @return true, if the listener is registered
	 */
	private boolean containsListener(ProxyListener listener) {
		// Reads the current list without taking the lock, so the answer may be out of date by the
		// time a caller acts on it.
		return listeners.contains(listener);
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#connectionEstablished(com.xk72.proxy.Connection)
	 */
	@Override
	public void connectionEstablished(Connection connection) {
		// Takes one iterator over the list as it stands now; listeners run in list order on the
		// calling thread, and an unchecked exception from one skips all those after it.
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.connectionEstablished(connection);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#connectionTerminated(com.xk72.proxy.Connection)
	 */
	@Override
	public void connectionTerminated(Connection connection) {
		// Same dispatch pattern as connectionEstablished: one snapshot of the list, listeners
		// called in order until one throws.
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.connectionTerminated(connection);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#transactionComplete(com.xk72.proxy.ProxyEvent)
	 */
	@Override
	public void transactionComplete(ProxyEvent transaction) {
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.transactionComplete(transaction);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#transactionConnect(com.xk72.proxy.ProxyEvent)
	 */
	@Override
	public void transactionConnect(ProxyEvent transaction) {
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.transactionConnect(transaction);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#cancelTransaction(com.xk72.proxy.ProxyEvent)
	 */
	@Override
	public void cancelTransaction(ProxyEvent transaction) {
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.cancelTransaction(transaction);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#receivedRequest(com.xk72.proxy.ProxyEvent)
	 */
	@Override
	public void receivedRequest(ProxyEvent transaction) throws ProxyException {
		// receivedRequest declares ProxyException; if a listener throws it, the loop ends there
		// and the exception reaches the caller without the remaining listeners being called.
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.receivedRequest(transaction);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#receivedRequestAddress(com.xk72.proxy.ProxyEvent)
	 */
	@Override
	public void receivedRequestAddress(ProxyEvent transaction) throws ProxyException {
		// A ProxyException from one listener likewise stops the address event from reaching the
		// listeners after it.
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.receivedRequestAddress(transaction);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#receivedRequestHeader(com.xk72.proxy.ProxyEvent)
	 */
	@Override
	public void receivedRequestHeader(ProxyEvent transaction) throws ProxyAbortException, ProxyDenyException {
		// A ProxyAbortException or ProxyDenyException from one listener leaves the later listeners
		// unnotified of this header event.
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.receivedRequestHeader(transaction);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#receivedRequestURL(com.xk72.proxy.ProxyEvent)
	 */
	@Override
	public void receivedRequestURL(ProxyEvent transaction) throws ProxyException {
		// As in receivedRequest, the first listener that throws ProxyException ends the
		// notification for this URL event.
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.receivedRequestURL(transaction);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#receivedResponse(com.xk72.proxy.ProxyEvent)
	 */
	@Override
	public void receivedResponse(ProxyEvent transaction) throws ProxyException {
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.receivedResponse(transaction);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#receivedResponseHeader(com.xk72.proxy.ProxyEvent)
	 */
	@Override
	public void receivedResponseHeader(ProxyEvent transaction) {
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.receivedResponseHeader(transaction);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#receivingRequestBody(com.xk72.proxy.ProxyEvent, byte[], int)
	 */
	@Override
	public void receivingRequestBody(ProxyEvent transaction, byte[] buffer, int count) {
		// Every listener receives the same buffer array, so any change one listener makes to its
		// bytes is visible to the listeners called after it.
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.receivingRequestBody(transaction, buffer, count);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#receivingResponseBody(com.xk72.proxy.ProxyEvent, byte[], int)
	 */
	@Override
	public void receivingResponseBody(ProxyEvent transaction, byte[] buffer, int count) {
		// The response body buffer is shared across listeners in the same way as the request body
		// buffer.
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.receivingResponseBody(transaction, buffer, count);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#webSocketEstablished(com.xk72.proxy.ProxyEvent)
	 */
	@Override
	public void webSocketEstablished(ProxyEvent transaction) {
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.webSocketEstablished(transaction);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#receivingRequestWebSocketMessage(com.xk72.proxy.ProxyEvent,
	 *      com.xk72.proxy.websocket.WebSocketMessage)
	 */
	@Override
	public void receivingRequestWebSocketMessage(ProxyEvent transaction, WebSocketMessage message) {
		// The same WebSocketMessage object is passed to each listener in turn, so state one
		// listener sets on it is seen by the next.
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.receivingRequestWebSocketMessage(transaction, message);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#receivingResponseWebSocketMessage(com.xk72.proxy.ProxyEvent,
	 *      com.xk72.proxy.websocket.WebSocketMessage)
	 */
	@Override
	public void receivingResponseWebSocketMessage(ProxyEvent transaction, WebSocketMessage message) {
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.receivingResponseWebSocketMessage(transaction, message);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#requestWebSocketMessageParsingAborted(com.xk72.proxy.ProxyEvent)
	 */
	@Override
	public void requestWebSocketMessageParsingAborted(ProxyEvent transaction) {
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.requestWebSocketMessageParsingAborted(transaction);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#responseWebSocketMessageParsingAborted(com.xk72.proxy.ProxyEvent)
	 */
	@Override
	public void responseWebSocketMessageParsingAborted(ProxyEvent transaction) {
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.responseWebSocketMessageParsingAborted(transaction);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#transactionException(com.xk72.proxy.ProxyEvent)
	 */
	@Override
	public void transactionException(ProxyEvent transaction) {
		// No exception handling surrounds the calls, so a listener that throws an unchecked
		// exception while this exception event is reported stops the rest.
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.transactionException(transaction);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#transactionBlocked(com.xk72.proxy.ProxyEvent)
	 */
	@Override
	public void transactionBlocked(ProxyEvent transaction) {
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.transactionBlocked(transaction);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#resolvingRemote(com.xk72.proxy.ProxyEvent)
	 */
	@Override
	public void resolvingRemote(ProxyEvent transaction) {
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.resolvingRemote(transaction);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#connectingToRemote(com.xk72.proxy.ProxyEvent)
	 */
	@Override
	public void connectingToRemote(ProxyEvent transaction) {
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.connectingToRemote(transaction);
		}
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.ProxyListener#connectedToRemote(com.xk72.proxy.ProxyEvent)
	 */
	@Override
	public void connectedToRemote(ProxyEvent transaction) {
		for (Iterator<ProxyListener> itt = listeners.iterator(); itt.hasNext();) {
			ProxyListener listener = itt.next();
			listener.connectedToRemote(transaction);
		}
	}

}
