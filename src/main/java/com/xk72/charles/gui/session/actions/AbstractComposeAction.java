package com.xk72.charles.gui.session.actions;

import com.proxy.http.HttpFields;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

import java.net.URL;

import javax.swing.AbstractAction;

/**
 * Base for actions that compose a new request in a session. The request is added as an editable
 * transaction under the host and path of its URL, and marked to be selected so the editor opens
 * on it.
 */
public abstract class AbstractComposeAction extends AbstractAction {

    private final Session session;

    /**
     * The session is the one every composed request is added to.
     */
    protected AbstractComposeAction(String name, Session session) {
        super(name);
        this.session = session;
    }

    protected void compose(URL url, String method, byte[] body, String protocolVersion) {
        EditableTransaction composed = new EditableTransaction(createTransaction(url, method, body, protocolVersion));
        // The "Select" property marks the new node to be selected.
        composed.putProperty("Select", Boolean.TRUE);

        // The session files a node under its host and path only when whole sessions are added, so
        // the new node is carried in one.
        Session carrier = new Session();
        carrier.addChild(composed);
        session.addSession(carrier);
    }

    /**
     * A request for the URL with a request line and Host header; a null protocol version gives
     * HTTP/1.1.
     */
    public static Transaction createTransaction(URL url, String method, byte[] body, String protocolVersion) {
        Transaction transaction = new Transaction();
        transaction.setURL(url);
        // -1 means the URL names no port, so the scheme's default is used, e.g. 443 for https.
        transaction.setActualPort(url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
        transaction.setMethod(method);
        transaction.setProtocolVersion(protocolVersion != null ? protocolVersion : "HTTP/1.1");

        HttpFields header = new HttpFields();
        String file = url.getFile();
        header.setRequestFields(method, url.getProtocol(), url.getHost(), url.getPort(), file.length() > 0 ? file : "/", transaction.getProtocolVersion(), false);
        header.addField("Host", url.getPort() != -1 ? url.getHost() + ":" + url.getPort() : url.getHost());
        transaction.setRequestHeader(header);
        transaction.setRequestBody(body);
        return transaction;
    }
}
