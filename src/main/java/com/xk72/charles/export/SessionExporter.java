package com.xk72.charles.export;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Exports a Session to a file format.
 */
public interface SessionExporter {
	/** Exports a session to a file. */
	void exportSession(Session session, File targetFile) throws IOException;

	/** Exports a session to a stream. */
	void exportSession(Session session, OutputStream outputStream) throws IOException;

	/** The file extension for exported files. */
	String getFileExtension();

	/** A human-readable description of the exported records. */
	String getDescription();

	/** A human-readable name to identify the exporter. */
	String getName();
}
