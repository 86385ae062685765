package com.xk72.charles.store;

/**
 * Remembers passwords, such as those of certificate files, each under a key (the file's path).
 */
public interface PasswordStore {

	/**
	 * The password stored under the key, or null if there is none.
	 */
	char[] getPassword(String key) throws CharlesPasswordStoreException;

	/**
	 * Stores the password under the key; null removes it.
	 */
	void setPassword(String key, char[] password) throws CharlesPasswordStoreException;
}
