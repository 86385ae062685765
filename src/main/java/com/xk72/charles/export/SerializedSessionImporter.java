package com.xk72.charles.export;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Imports a Java-serialized session file.  Serial version mismatches with the local classes are corrected by
 * {@link SessionObjectInputStream}.
 */
public final class SerializedSessionImporter implements SessionImporter {
	public SerializedSessionImporter() {
	}
	
    /** {@inheritDoc} */
	@Override
	public final Session importSession(File file, Session rootSession) throws IOException {
		// Only a fresh import is supported, so a non-null root session is rejected before the file
		// is opened.
		if (rootSession != null)
			throw new IllegalArgumentException("SerializedSessionImporter doesn't support import into an existing session");
		
		try (SessionObjectInputStream sessionObjectInputStream = new SessionObjectInputStream(
				new FileInputStream(file))) {
			return (Session) sessionObjectInputStream.readObject();
		} catch (ClassNotFoundException e) {
			// The missing class is reported as an IOException to match the interface;
			// try-with-resources still closes the stream.
			throw new IOException("Failed to load session file: " + e);
		}
	}
}
