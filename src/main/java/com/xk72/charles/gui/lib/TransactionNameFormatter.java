/*
 * Holds two separate parts: static helpers that turn a transaction's file name into a display
 * label, and a pool of outbound proxy connections. The pool keeps idle handlers in a list that
 * also serves as its lock and wait/notify monitor. activeConnections counts every open connection,
 * idle or checked out, against maxConnections. obtainConnection reuses a handler or reserves a
 * slot, openConnection connects outside the lock, release returns or closes a handler, and
 * shutdown closes the idle handlers and stops further pooling.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.session.TransactionDescriber;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.server.AbstractProxyRouter;
import com.proxy.http.HttpMessageInfo;
import com.proxy.http.HttpProxyHandler;
import com.proxy.http.HttpUtils;
import com.proxy.ssl.CertificateSource;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TransactionNameFormatter {
	
	public static String getDisplayName(Transaction transaction, boolean showParentDir) {
		// Uses the label without the parent directory, then appends any description in
		// parentheses: label "a.js" with description D gives "a.js (D)".
		String name = getFileLabel(transaction, false);
		Object description = TransactionDescriber.describe(transaction);
		if (description != null) {
			name += " (" + description + ")";
		}
		return name;
	}
	
	public static String getFileLabel(Transaction transaction, boolean showParentDir) {
		String fileName = transaction.getFileName();
		if (fileName == null) {
			fileName = "<unknown>";
		} else if (fileName.length() == 0) {
			if (showParentDir) {
				ModelNode parent = transaction.getParent();
				if (parent instanceof Host) {
					fileName = "/";
				} else if (parent instanceof Path) {
					fileName = ((Path) parent).getPathName() + "/";
				} else {
					fileName = "/";
				}
			} else {
				fileName = "/";
			}
		}
		return fileName;
	}

    private AbstractProxyRouter proxyConfig;
    private int socketTimeout;  
    /**
     * Zero means there is no limit on open connections.
     */
    private int maxConnections;
    /**
     * Idle handlers ready for reuse; this list is also the monitor that guards every read and
     * write of activeConnections and closed.
     */
    private List<HttpProxyHandler> idleConnections;
    /**
     * Counts open connections, idle or in use; it is raised before a connect and lowered when a
     * connection is closed or a connect fails.
     */
    private int activeConnections;
    /**
     * Set by shutdown; after that, released handlers are closed instead of pooled.
     */
    private boolean closed;

    public TransactionNameFormatter() {
        
    }
    
    public TransactionNameFormatter(AbstractProxyRouter proxyConfig, int maxConnections, int socketTimeout) {
        this.idleConnections = new LinkedList<HttpProxyHandler>();
        this.activeConnections = 0;
        this.closed = false;
        this.proxyConfig = proxyConfig;
        this.socketTimeout = socketTimeout;
        this.maxConnections = maxConnections;
    }
    
    public void shutdown() {
        synchronized (idleConnections) {
            // Because this runs under the lock, release cannot add a handler after the list is
            // cleared; handlers still checked out stay open until they are released.
            closed = true;
        
            for (HttpProxyHandler conn : idleConnections) {
                closeConnection(conn);
            }
            idleConnections.clear();
        }
    }
    
    // Reuses an idle connection that fits the request, otherwise waits for a free slot or opens a new connection
    public HttpProxyHandler obtainConnection(ProxyEvent req) throws IOException {
    	while (true) {
    		boolean connect = false;
            synchronized (idleConnections) {
                for (Iterator<HttpProxyHandler> iter = idleConnections.iterator(); iter.hasNext();) {
                    HttpProxyHandler conn = iter.next();
                    
                    // Only an idle handler that needs no reconnect for this request is taken; one
                    // that then cannot handle it is closed, which also frees its slot and wakes
                    // waiters.
                    if (!conn.needsReconnect(req)) {
                        iter.remove();
                        
                        if (conn.canHandle()) {
                            req.setKeptAlive(true);
                            req.setClientKeptAlive(true);
                            conn.updateEvent(req);
                            return conn;
                        } else {
                            closeConnection(conn);
                        }
                    } 
                }
                // if we reach here, we have no free connection
                if (maxConnections == 0 || activeConnections < maxConnections) {
                    connect = true;
                    ++activeConnections;
                } else {
                    if (idleConnections.isEmpty()) {
                        try {
                            // The pool is full and nothing is idle: wait until a close or a failed
                            // connect notifies, then rescan; an interrupt becomes an
                            // InterruptedIOException.
                            idleConnections.wait();
                        } catch (InterruptedException e) {
                            throw new InterruptedIOException();
                        }
                    } else {
                        // The pool is full and only unmatched idle handlers remain: rather than
                        // wait, hand over the first one in the list with keep-alive turned off for
                        // this request.
                        HttpProxyHandler conn = idleConnections.remove(0);
                        req.setKeptAlive(false);
                        req.setClientKeptAlive(false);
                        conn.updateEvent(req);
                    	return conn;
                    }
                }
            }
            if (connect) { // break out if we have to connect outside the synchronized section
            	break;
            }
        }
                
        try {
            return openConnection(req);
        } catch (IOException e) {
            // Gives back the slot reserved above and wakes waiting callers before rethrowing.
            synchronized (idleConnections) {
                --activeConnections;
                idleConnections.notifyAll();
            }
            throw e;
        }
    }
    
    private HttpProxyHandler openConnection(ProxyEvent req) throws IOException {
        // HTTPS requests get a CertificateSource and others a plain HttpProxyHandler; both are
        // marked not kept alive, connected, and given the read timeout only when it is positive,
        // so 0 leaves the socket's default.
        if (req.getProtocol() != null && HttpUtils.isHttpsScheme(req.getProtocol())) {
            CertificateSource sc = new CertificateSource(proxyConfig);
            req.setKeptAlive(false);
            req.setClientKeptAlive(false);
            sc.connect(req);
            Socket newScs = sc.getSocket();
            if (socketTimeout > 0) {
            	newScs.setSoTimeout(socketTimeout);
            }
            sc.setExternalProxy(req, new HttpMessageInfo());
            return sc;
        } else {
            HttpProxyHandler httpProxy = new HttpProxyHandler(proxyConfig);
            req.setKeptAlive(false);
            req.setClientKeptAlive(false);
            httpProxy.connect(req);
            Socket newScs = httpProxy.getSocket();
            if (socketTimeout > 0) {
            	newScs.setSoTimeout(socketTimeout);
            }
            return httpProxy;
        }
    }
    
    private void closeConnection(HttpProxyHandler conn) {
        try {
            // The finally block lowers the count and notifies even if close throws, so waiters
            // still learn that a slot is free.
            conn.close();
        } finally {
            synchronized (idleConnections) {
                --activeConnections;
                idleConnections.notifyAll();
            }
        }
    }
    
    public void release(HttpProxyHandler conn, boolean reusable) {
        // A handler is pooled only when it is reusable and the pool is still open, checked under
        // the same lock shutdown uses; otherwise it is closed and its slot freed.
        if (reusable) {
            synchronized (idleConnections) {
            	if (!closed) {
                    idleConnections.add(conn);
                    return;
            	}
            }
        }
        closeConnection(conn);
    }
    
}
