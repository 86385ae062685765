/*
 * Holds passwords in a map that lives only as long as this object, copying arrays in and out.
 */
package com.xk72.charles.store;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps passwords for as long as the program runs.
 */
public class MemoryPasswordStore implements PasswordStore {

	private final Map<String, char[]> passwords = new HashMap<>();

	@Override
	public synchronized char[] getPassword(String key) throws CharlesPasswordStoreException {
		char[] password = passwords.get(key);
		// A copy, so a caller clearing its array leaves the stored password intact.
		return password != null ? password.clone() : null;
	}

	@Override
	public synchronized void setPassword(String key, char[] password) throws CharlesPasswordStoreException {
		if (password == null) {
			passwords.remove(key);
		} else {
			passwords.put(key, password.clone());
		}
	}
}
