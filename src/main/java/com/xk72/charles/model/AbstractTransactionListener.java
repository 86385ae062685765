/*
 * Turns the proxy's event callbacks into Transaction records inside the Session returned by
 * getSession. Each ProxyEvent carries its Transaction as an attribute. beginTransaction creates
 * and attaches it, and the stage callbacks look it up with getTransaction and pass the event to
 * the matching TransactionCopier method. cancelTransaction swaps the attribute for a marker, so
 * later lookups return null. Creation and cancellation both lock the event, so a check followed by
 * a set in one cannot interleave with the other. Referer links on the session are updated when the
 * request header arrives, when the request is complete, when the response header arrives and at
 * completion.
 */
package com.xk72.charles.model;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyListener;
import com.xk72.proxy.websocket.WebSocketMessage;
import com.xk72.util.BackgroundExecutor;

public abstract class AbstractTransactionListener implements ProxyListener {
  /**
   * Attribute key for the event's transaction. The setAttribute calls below repeat the same text
   * as a literal, so a change here must be made there as well.
   */
  private static final String TRANSACTION_ATTRIBUTE;
  private static final Object CANCELLED_MARKER;
  /**
   * Wait before the background task for a CONNECT event runs: 2500 milliseconds.
   */
  private static final long CONNECT_DELAY_MILLIS;

  static {
    // Stored in place of a transaction once the event has been cancelled
    CANCELLED_MARKER = new Object();
    TRANSACTION_ATTRIBUTE = "com.xk72.charles.model.Transaction";
    CONNECT_DELAY_MILLIS = 2500L;
  }

  /**
   * Returns null when nothing is attached or the event was cancelled. For tunnel events it also
   * finds the session that holds the transaction by walking up the parents to the first Session
   * ancestor. That walk yields null if it reaches the root without finding one.
   */
  private Transaction getTransaction(ProxyEvent event) {
    Object attribute = event.getAttribute(TRANSACTION_ATTRIBUTE);
    if(attribute == CANCELLED_MARKER) {
      return null;
    }

    Transaction transaction = (Transaction)attribute;
    if(transaction != null) {
      if(event.isTunnel()) {
        Session currentSession = this.getSession();
        ModelNode parent;
        for(parent = transaction.getParent(); parent != null; parent = parent.getParent()) {
          if((parent instanceof Session)) {
            break;
          }
        }

        Session owningSession = (Session)parent;
        // A long-lived tunnel that outlived its session gets a fresh transaction in the current one
        if(owningSession != currentSession) {
          transaction = new Transaction(event.getConnection());
          event.setAttribute("com.xk72.charles.model.Transaction", transaction);
          // A null owner means the walk found no Session above the transaction, so it had been
          // detached from the model. A non-null owner means some other session holds it.
          String note = owningSession == null ? "Transaction began prior to session being cleared, body content transmitted before the session clear has not been captured" : "Transaction began in another session, body content transmitted prior to this session starting has not been captured";
          event.addToListAttribute("com.xk72.charles.NOTES", note);
          TransactionCopier.initialize(transaction, event);
          currentSession.addToModel(transaction);
        }
      }
    }

    return transaction;
  }

  /**
   * Does the same upward walk as getTransaction, returning the nearest Session ancestor, or null
   * when the transaction has none.
   */
  private static Session findSessionOf(Transaction transaction) {
    ModelNode parent;
    for(parent = transaction.getParent(); parent != null; parent = parent.getParent()) {
      if((parent instanceof Session)) {
        return (Session)parent;
      }
    }

    return null;
  }

  /**
   * May return null. In that case beginTransaction creates nothing and returns false.
   */
  protected abstract Session getSession();

  /**
   * Returns true only if this call attached a new transaction. It returns false when the attribute
   * already holds a transaction or the cancelled marker, which keeps a cancelled event from being
   * recorded again. Locking the event makes the check and the set a single step with respect to
   * cancelTransaction.
   */
  final boolean beginTransaction(ProxyEvent event) {
    Session session = this.getSession();
    if(session != null) {
      synchronized(event) {
        if(event.getAttribute(TRANSACTION_ATTRIBUTE) != null) {
          return false;
        }

        Transaction transaction = new Transaction(event.getConnection());
        event.setAttribute("com.xk72.charles.model.Transaction", transaction);
        TransactionCopier.initialize(transaction, event);
        session.addToModel(transaction);
      }

      return true;
    }

    return false;
  }

  public void connectionEstablished(Connection connection) {
  }

  public void connectionTerminated(Connection connection) {
  }

  public void transactionConnect(ProxyEvent event) {
  }

  public void receivedRequestAddress(ProxyEvent event) {
    // Only events that carry the test attribute begin a transaction here. Other CONNECT events get
    // a ProxyEventTask scheduled after the delay. Other methods wait for receivedRequestURL.
    if(event.getAttribute("SSLHttpProxyHandler.TEST_EVENT") == null) {
      if("CONNECT".equals(event.getMethod())) {
        BackgroundExecutor.schedule(new ProxyEventTask(this, event), AbstractTransactionListener.CONNECT_DELAY_MILLIS);
      }

      return;
    }

    this.beginTransaction(event);
  }

  public void receivedRequestURL(ProxyEvent event) {
    this.beginTransaction(event);
  }

  public void receivedRequestHeader(ProxyEvent event) {
    Transaction transaction = this.getTransaction(event);
    if(transaction != null) {
      TransactionCopier.copyRequestHeader(transaction, event);
      this.getSession().addAsReferer(transaction);
    }
  }

  public void resolvingRemote(ProxyEvent event) {
    Transaction transaction = this.getTransaction(event);
    if(transaction != null) {
      TransactionCopier.copyResolving(transaction, event);
    }
  }

  public void connectingToRemote(ProxyEvent event) {
    Transaction transaction = this.getTransaction(event);
    if(transaction != null) {
      TransactionCopier.copyConnecting(transaction, event);
    }
  }

  public void connectedToRemote(ProxyEvent event) {
    Transaction transaction = this.getTransaction(event);
    if(transaction != null) {
      TransactionCopier.copyConnected(transaction, event);
    }
  }

  public void receivingRequestBody(ProxyEvent event, byte[] data, int length) {
    Transaction transaction = this.getTransaction(event);
    if(transaction != null) {
      TransactionCopier.copyRequestBody(transaction, event, data, length);
    }
  }

  public void receivedRequest(ProxyEvent event) {
    Transaction transaction = this.getTransaction(event);
    if(transaction != null) {
      TransactionCopier.copyRequest(transaction, event);
      // Once the full request is copied, the session is asked for a referer transaction. If none
      // is found, no link is made.
      Transaction referer = this.getSession().findReferer(transaction);
      if(referer != null) {
        this.getSession().addToReferer(transaction, referer);
      }
    }
  }

  public void receivedResponseHeader(ProxyEvent event) {
    Transaction transaction = this.getTransaction(event);
    if(transaction != null) {
      // Referer state is released before the response header is copied, and again in
      // transactionComplete.
      this.getSession().maybeRemoveFromReferer(transaction);
      TransactionCopier.copyResponseHeader(transaction, event);
    }
  }

  public void receivingResponseBody(ProxyEvent event, byte[] data, int length) {
    Transaction transaction = this.getTransaction(event);
    // Unlike the other stage callbacks, a missing transaction here triggers beginTransaction. This
    // lets response bytes start a record for an event that skipped the earlier stages.
    if(transaction == null) {
      this.beginTransaction(event);
      transaction = this.getTransaction(event);
    }

    TransactionCopier.copyResponseBody(transaction, event, data, length);
  }

  public void receivedResponse(ProxyEvent event) {
    Transaction transaction = this.getTransaction(event);
    if(transaction != null) {
      TransactionCopier.copyResponse(transaction, event);
    }
  }

  public void webSocketEstablished(ProxyEvent event) {
    Transaction transaction = this.getTransaction(event);
    if(transaction != null) {
      TransactionCopier.webSocketEstablished(transaction, event);
    }
  }

  public void receivingRequestWebSocketMessage(ProxyEvent event, WebSocketMessage message) {
    Transaction transaction = this.getTransaction(event);
    if(transaction != null) {
      TransactionCopier.copyRequestWebSocketMessage(transaction, message);
    }
  }

  public void receivingResponseWebSocketMessage(ProxyEvent event, WebSocketMessage message) {
    Transaction transaction = this.getTransaction(event);
    if(transaction != null) {
      TransactionCopier.copyResponseWebSocketMessage(transaction, message);
    }
  }

  public void requestWebSocketMessageParsingAborted(ProxyEvent event) {
    Transaction transaction = this.getTransaction(event);
    if(transaction != null) {
      TransactionCopier.copyRequestParsingAborted(transaction, event);
    }
  }

  public void responseWebSocketMessageParsingAborted(ProxyEvent event) {
    Transaction transaction = this.getTransaction(event);
    if(transaction != null) {
      TransactionCopier.copyResponseParsingAborted(transaction, event);
    }
  }

  public void transactionComplete(ProxyEvent event) {
    Transaction transaction = this.getTransaction(event);
    if(transaction != null) {
      TransactionCopier.copyComplete(transaction, event);
      this.getSession().maybeRemoveFromReferer(transaction);
    }
  }

  public void transactionException(ProxyEvent event) {
    // If this call created the transaction, no earlier stage was copied, so the response stage is
    // copied first. The transaction is then completed in either case.
    if(this.beginTransaction(event)) {
      this.receivedResponse(event);
    }

    this.transactionComplete(event);
  }

  public void transactionBlocked(ProxyEvent event) {
    // A blocked event gets exactly the same handling as an exception.
    this.transactionException(event);
  }

  public void cancelTransaction(ProxyEvent event) {
    synchronized(event) {
      // There are three cases. With nothing attached, the marker is stored so a later
      // beginTransaction refuses the event. A live transaction is replaced by the marker and
      // removed from its model. An existing marker is left as it is.
      Object attribute = event.getAttribute(TRANSACTION_ATTRIBUTE);
      if(attribute == null) {
        event.setAttribute("com.xk72.charles.model.Transaction", AbstractTransactionListener.CANCELLED_MARKER);
      }
      else if(attribute != AbstractTransactionListener.CANCELLED_MARKER) {
        Transaction transaction = (Transaction)attribute;
        event.setAttribute("com.xk72.charles.model.Transaction", AbstractTransactionListener.CANCELLED_MARKER);
        transaction.remove();
      }
    }
  }
}
