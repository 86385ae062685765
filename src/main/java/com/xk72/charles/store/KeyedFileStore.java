package com.xk72.charles.store;

import java.io.File;

/**
 * Files kept by the program, such as imported certificates, each known by an alias.
 */
public interface KeyedFileStore {

	/**
	 * The file kept under the alias; it need not exist yet.
	 */
	File getFile(String alias);

	/**
	 * Deletes the file kept under the alias, if there is one.
	 */
	void removeFile(String alias);
}
