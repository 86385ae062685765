package com.xk72.charles.store;

import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

/**
 * Keeps passwords in a PKCS12 keystore file, each as a secret entry under its key. The file is
 * rewritten after every change. Its own password is fixed, so the file only keeps the passwords out
 * of plain sight; it does not protect them from anyone who can run this program.
 */
public class KeystorePasswordStore implements PasswordStore {

	private static final String KEYSTORE_TYPE = "PKCS12";
	/**
	 * This password is used for the file and for every entry, so changing it makes existing files
	 * unreadable.
	 */
	private static final char[] STORE_PASSWORD = "password-store".toCharArray();
	/** Algorithm name the password bytes are stored under; the bytes are never used as a key. */
	private static final String ENTRY_ALGORITHM = "AES";

	private final File file;
	private final KeyStore keyStore;

	/**
	 * Opens the keystore file, or starts a new one if there is no file yet.
	 *
	 * @throws CharlesPasswordStoreException if the file exists but cannot be read as a keystore
	 */
	public KeystorePasswordStore(File file) throws CharlesPasswordStoreException {
		this.file = file;
		try {
			keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					keyStore.load(in, STORE_PASSWORD);
				}
			} else {
				// A null stream gives an empty keystore, which must be loaded before any entry can
				// be set.
				keyStore.load(null, STORE_PASSWORD);
			}
		} catch (IOException | GeneralSecurityException e) {
			throw new CharlesPasswordStoreException("Failed to open password store " + file, e);
		}
	}

	@Override
	public synchronized char[] getPassword(String key) throws CharlesPasswordStoreException {
		try {
			// Null when no key entry exists under the alias.
			Key entry = keyStore.getKey(key, STORE_PASSWORD);
			if (entry == null) {
				return null;
			}
			byte[] bytes = entry.getEncoded();
			// The bytes are the UTF-8 form of the password; "é" is two bytes here and one char
			// after decoding.
			CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
			Arrays.fill(bytes, (byte) 0);
			char[] password = new char[chars.remaining()];
			chars.get(password);
			return password;
		} catch (GeneralSecurityException e) {
			throw new CharlesPasswordStoreException("Failed to read password from password store " + file, e);
		}
	}

	@Override
	public synchronized void setPassword(String key, char[] password) throws CharlesPasswordStoreException {
		try {
			if (password == null) {
				// Null removes the entry, and the file is rewritten either way.
				keyStore.deleteEntry(key);
			} else {
				ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
				byte[] bytes = new byte[buffer.remaining()];
				buffer.get(bytes);
				// SecretKeySpec rejects an empty byte array, so an empty password ends up as the
				// IllegalArgumentException caught below.
				keyStore.setEntry(key, new KeyStore.SecretKeyEntry(new SecretKeySpec(bytes, ENTRY_ALGORITHM)),
						new KeyStore.PasswordProtection(STORE_PASSWORD));
				// SecretKeySpec keeps its own copy, so clearing these bytes leaves the stored
				// entry intact.
				Arrays.fill(bytes, (byte) 0);
			}
			save();
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CharlesPasswordStoreException("Failed to store password in password store " + file, e);
		}
	}

	private void save() throws CharlesPasswordStoreException {
		// A bare file name has no parent and goes in the working directory.
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		// Writes the whole keystore, every entry, on each change.
		try (OutputStream out = new FileOutputStream(file)) {
			keyStore.store(out, STORE_PASSWORD);
		} catch (IOException | GeneralSecurityException e) {
			throw new CharlesPasswordStoreException("Failed to save password store " + file, e);
		}
	}
}
