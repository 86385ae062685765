/*
 * Maps each alias to a same-named file in one directory; the file system itself is the only record
 * of stored files.
 */
package com.xk72.charles.store;

import java.io.File;
import java.util.logging.Logger;

/**
 * Keeps each file in one directory under its alias as the file name.
 */
public class DirectoryFileStore implements KeyedFileStore {

	private static final Logger LOG = Logger.getLogger("com.xk72.charles.store.DirectoryFileStore");

	private final File directory;

	public DirectoryFileStore(File directory) {
		this.directory = directory;
	}

	@Override
	public File getFile(String alias) {
		// Created here so callers can write the returned file at once.
		directory.mkdirs();
		return new File(directory, alias);
	}

	@Override
	public void removeFile(String alias) {
		File file = new File(directory, alias);
		if (file.exists() && !file.delete()) {
			LOG.warning("Failed to delete stored file " + file);
		}
	}
}
