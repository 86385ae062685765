/*
 * Contract for reading a file into a Session, returning the Session holding the result.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;

public interface SessionImporter {
	public Session importSession(File file, Session session) throws IOException;
}
