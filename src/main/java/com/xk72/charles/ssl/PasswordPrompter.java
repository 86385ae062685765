package com.xk72.charles.ssl;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.store.CharlesPasswordStoreException;
import com.xk72.charles.store.PasswordStore;

import java.io.File;
import java.util.logging.Level;

/**
 * Gets key bundle passwords from the shared password store and asks only when none is stored.
 * There is no memory cache in front of the store.
 */
public class PasswordPrompter
{
  private final PasswordStore passwordStore;

  public PasswordPrompter()
  {
    this.passwordStore = CharlesContext.getInstance().getPasswordStore();
  }

  /**
   * Asks for the password of the given key bundle. The default implementation
   * cannot ask and returns null.
   * 
   * @param keyBundle the keyBundle that needs a password
   * @return the password, or null if none is given
   */
  protected char[] promptForPassword(File keyBundle, boolean retry, boolean clear)
  {
    return null;
  }

  protected final void storePassword(File keyBundle, char[] password)
  {
    // The absolute path is the key, so different relative paths to one file share an entry. A
    // failure to store is only logged.
    String keyBundleFile = keyBundle.getAbsolutePath();
    try
    {
      passwordStore.setPassword(keyBundleFile, password);
    }
    catch (CharlesPasswordStoreException ex)
    {
      SSLCertificateStore.logger.log(Level.WARNING, "Failed to store password", ex);
    }
  }

  public final char[] getPassword(File keyBundle)
  {
    String keyBundleFile = keyBundle.getAbsolutePath();
    char[] password = null;
    try
    {
      password = passwordStore.getPassword(keyBundleFile);
    }
    catch (CharlesPasswordStoreException ex)
    {
      SSLCertificateStore.logger.log(Level.WARNING, "Failed to access password store", ex);
    }
    if (password == null)
    {
      // A prompted password is not stored here; storePassword must be called to keep it.
      password = promptForPassword(keyBundle, false, false);
    }
    return password;
  }
}
