/*
 * Declares session persistence: saving a Session to a file, creating and loading sessions,
 * importing several files at once, and registering or removing SessionObserver instances.
 */
package com.proxy.charles;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

public interface SessionStore {
    boolean saveSession(Session session, File sessionFile) throws IOException;
    Session createSession();
    Session loadSession(File sessionFile) throws IOException;
    Collection<Session> importSessions(List<File> files) throws IOException;
    void addObserver(SessionObserver observer);
    void removeObserver(SessionObserver observer);
}
