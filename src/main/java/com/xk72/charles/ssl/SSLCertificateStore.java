package com.xk72.charles.ssl;

import com.xk72.charles.gui.transaction.general.CertificateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.util.encoders.Hex;

/**
 * The secure store: a password protected PKCS#12 file holding the private certificates the user
 * imports (a root certificate, certificates for servers and client certificates), each with its key
 * and chain. The password is asked for through the PasswordPrompter when the store is created or
 * unlocked.
 */
public class SSLCertificateStore
{
  /**
   * UNLOCKED means the key store is held in memory. LOCKED means the file exists but has not been
   * opened. UNINITIALISED means there is no file.
   */
  public enum State
  {
    LOCKED, UNLOCKED, UNINITIALISED
  }

  static final Logger logger = Logger.getLogger("com.xk72.charles.ssl.SSLCertificateStore");

  private static final String KEYSTORE_TYPE = "PKCS12";

  private final File file;
  private final PasswordPrompter prompter;
  private final List<StoreStateListener> listeners = new CopyOnWriteArrayList<StoreStateListener>();

  /** null while the store is locked or not yet created */
  private KeyStore keyStore;
  private char[] password;

  SSLCertificateStore(File file, PasswordPrompter prompter)
  {
    this.file = file;
    this.prompter = prompter;
  }

  /**
   * Loads the entries that have a private key from a PKCS#12 file. A wrong password gives an
   * IOException caused by a GeneralSecurityException, or an UnrecoverableKeyException.
   */
  public static List<CertificateInfo> loadKeyEntries(File file, char[] password) throws IOException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException
  {
    // Loads a separate key store each time, so nothing is shared with an open secure store.
    KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
    try (InputStream in = new FileInputStream(file))
    {
      ks.load(in, password);
    }
    return keyEntries(ks, password);
  }

  private static List<CertificateInfo> keyEntries(KeyStore ks, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
  {
    List<CertificateInfo> entries = new ArrayList<CertificateInfo>();
    for (String alias : Collections.list(ks.aliases()))
    {
      // Trusted-certificate entries are skipped. So are key entries whose key or certificate is
      // missing.
      if (ks.isKeyEntry(alias))
      {
        Key key = ks.getKey(alias, password);
        Certificate certificate = ks.getCertificate(alias);
        if (key != null && certificate != null)
        {
          entries.add(new CertificateInfo(alias, certificate, key, ks.getCertificateChain(alias)));
        }
      }
    }
    return entries;
  }

  public synchronized State getState()
  {
    // The in-memory key store is checked before the file, so a store whose file is deleted while
    // open still counts as unlocked.
    if (keyStore != null)
    {
      return State.UNLOCKED;
    }
    return file.exists() ? State.LOCKED : State.UNINITIALISED;
  }

  public void addStoreStateListener(StoreStateListener listener)
  {
    listeners.add(listener);
  }

  public void removeStoreStateListener(StoreStateListener listener)
  {
    listeners.remove(listener);
  }

  private void fireStateChanged()
  {
    State state = getState();
    // A CopyOnWriteArrayList lets a listener remove itself while the listeners are being called.
    for (StoreStateListener listener : listeners)
    {
      listener.stateChanged(state);
    }
  }

  /**
   * Unlocks the store with the remembered password or by asking for it, asking again while the
   * password is wrong.
   *
   * @return true if the store is unlocked
   */
  public boolean unlock()
  {
    State state = getState();
    if (state != State.LOCKED)
    {
      return state == State.UNLOCKED;
    }

    // The first password comes from getPassword. Each retry after a wrong password comes from
    // promptForPassword. A null from either stops the loop with false.
    char[] pw = prompter.getPassword(file);
    while (pw != null)
    {
      try
      {
        KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
        try (InputStream in = new FileInputStream(file))
        {
          ks.load(in, pw);
        }
        // The key store and the password are set together under the lock, so the synchronized
        // readers never see one without the other.
        synchronized (this)
        {
          keyStore = ks;
          password = pw;
        }
        // Listeners are called after the lock is released. The SSLManager listener calls back into
        // this store.
        fireStateChanged();
        return true;
      }
      catch (IOException ex)
      {
        // Only an IOException caused by a GeneralSecurityException counts as a wrong password. Any
        // other read failure ends the unlock attempt.
        if (!(ex.getCause() instanceof GeneralSecurityException))
        {
          logger.log(Level.WARNING, "Failed to read the secure store " + file, ex);
          return false;
        }
        // a wrong password: ask again
      }
      catch (GeneralSecurityException ex)
      {
        logger.log(Level.WARNING, "Failed to read the secure store " + file, ex);
        return false;
      }
      pw = prompter.promptForPassword(file, true, false);
    }
    return false;
  }

  /**
   * Creates an empty store protected with a password asked for from the user.
   *
   * @return true if the store was created
   */
  public boolean create() throws GeneralSecurityException, IOException
  {
    if (getState() != State.UNINITIALISED)
    {
      return false;
    }
    char[] pw = prompter.promptForPassword(file, false, true);
    if (pw == null)
    {
      return false;
    }
    KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
    // Loading from null makes an empty key store. It is written to the file at once, so the store
    // then reads as UNLOCKED and the file exists.
    ks.load(null, pw);
    synchronized (this)
    {
      keyStore = ks;
      password = pw;
      // save() runs inside the lock because it reads keyStore and password.
      save();
    }
    fireStateChanged();
    return true;
  }

  private void save() throws GeneralSecurityException, IOException
  {
    // Missing directories are made so that the first save can create the file.
    File parent = file.getParentFile();
    if (parent != null)
    {
      parent.mkdirs();
    }
    try (OutputStream out = new FileOutputStream(file))
    {
      keyStore.store(out, password);
    }
  }

  private KeyStore unlockedKeyStore() throws KeyStoreException
  {
    if (keyStore == null)
    {
      throw new KeyStoreException("The secure store is not unlocked");
    }
    return keyStore;
  }

  /**
   * The entries with a key, each named by its alias.
   */
  public synchronized List<CertificateInfo> getCertificates() throws GeneralSecurityException
  {
    return keyEntries(unlockedKeyStore(), password);
  }

  public synchronized CertificateInfo getCertificate(String alias) throws GeneralSecurityException, IOException
  {
    KeyStore ks = unlockedKeyStore();
    if (!ks.isKeyEntry(alias))
    {
      throw new KeyStoreException("No certificate " + alias + " in the secure store");
    }
    return new CertificateInfo(alias, ks.getCertificate(alias), ks.getKey(alias, password), ks.getCertificateChain(alias));
  }

  /**
   * Adds the certificate with its key and chain to the store. The alias is the certificate's SHA-1
   * fingerprint, so importing the same certificate again finds the entry already there.
   *
   * @return the stored entry, named by its alias
   */
  public synchronized CertificateInfo importCertificate(CertificateInfo certificate) throws GeneralSecurityException, IOException
  {
    KeyStore ks = unlockedKeyStore();
    // Example: the same certificate imported twice gives the same 40-character hex alias, so the
    // second import writes nothing.
    String alias = Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(certificate.getCertificate().getEncoded()));
    Certificate[] chain = certificate.getChain();
    if (chain == null || chain.length == 0)
    {
      // A private key entry needs a chain of at least one certificate, so a missing chain becomes
      // the certificate alone.
      chain = new Certificate[] { certificate.getCertificate() };
    }
    if (!ks.containsAlias(alias))
    {
      ks.setKeyEntry(alias, certificate.getKey(), password, chain);
      save();
    }
    // The returned entry carries the given key and chain, whether or not the store already held
    // the alias.
    return new CertificateInfo(alias, certificate.getCertificate(), certificate.getKey(), chain);
  }

  public synchronized void removeCertificate(String alias) throws GeneralSecurityException, IOException
  {
    KeyStore ks = unlockedKeyStore();
    // Removing an alias that is not there is a no-op and does not rewrite the file.
    if (ks.containsAlias(alias))
    {
      ks.deleteEntry(alias);
      save();
    }
  }
}
