package com.xk72.charles.extension;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.ProxyManager;
import com.xk72.charles.model.Session;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyAdapter;

/**
 * Default handler added to the proxy's listeners ahead of the extension points. When the first
 * client connects and no session is recording yet, execute() chooses the session to record into;
 * afterwards recording is left to the user.
 */
public class ExtensionPointFactory extends ProxyAdapter {

    private boolean started;

    @Override
    public void connectionEstablished(Connection connection) {
        // Only the first connection ever gets past this check, even when connections arrive on
        // several threads at once. The session check and execute() run outside the lock.
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
        }
        // If a session is already recording, nothing is created, and later connections will not
        // try again.
        if (getSession() == null) {
            execute();
        }
    }

    /**
     * Starts recording into a new session.
     */
    protected void execute() {
        CharlesContext context = CharlesContext.getInstance();
        context.getProxyManager().setSession(context.getFileManager().createSession());
    }

    /**
     * The session the proxy is recording into, or null when recording is off.
     */
    protected Session getSession() {
        ProxyManager proxyManager = CharlesContext.getInstance().getProxyManager();
        return proxyManager.getSession();
    }
}
