package com.xk72.charles.gui.session.actions;

import com.xk72.charles.model.Session;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Composes a blank GET request in the session, for the user to fill in.
 */
public class ComposeNewAction extends AbstractComposeAction {

    public ComposeNewAction(Session session) {
        super("Compose New…", session);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // A null body and a null version give a request with no body, and createTransaction
            // picks HTTP/1.1.
            compose(new URL("http://localhost/"), "GET", null, null);
        } catch (MalformedURLException e) {
            // a constant URL, always well formed
            throw new IllegalStateException(e);
        }
    }
}
