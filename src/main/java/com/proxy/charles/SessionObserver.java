package com.proxy.charles;

import com.xk72.charles.model.Session;

import java.io.File;

/**
 * Callbacks for a session's lifecycle: started, saved to a given file, and stopped.
 */
public interface SessionObserver
{
	public void sessionStarted(Session session);

	public void sessionSaved(Session session, File sessionFile);

	public void sessionStopped(Session session);
}
