package com.xk72.charles.ssl;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.transaction.general.CertificateInfo;
import com.xk72.charles.store.CharlesPasswordStoreException;
import com.xk72.charles.store.MemoryPasswordStore;
import com.xk72.charles.store.PasswordStore;

import java.awt.Dialog;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads certificates with private keys from a file. The password comes from a per-instance memory
 * cache, then the shared password store, then a prompt that subclasses supply by overriding
 * promptForPassword.
 */
public class BrowserFactory
{
  private static final Logger logger = Logger.getLogger("com.xk72.charles.ssl.PKCS12CertificateLoader");

  private final PasswordStore passwordStore;
  private transient MemoryPasswordStore memoryCache = new MemoryPasswordStore();

  public BrowserFactory()
  {
    this.passwordStore = CharlesContext.getInstance().getPasswordStore();
  }

  /**
   * Asks for the password of the given certificate file. The default
   * implementation cannot ask and returns null.
   * 
   * @param parent an optional parent dialog or null
   * @return the password, or null if none is given
   */
  protected char[] promptForPassword(String itemName, File certificateFile, String keyAlias, boolean retry, boolean clear, boolean canStorePassword, Dialog parent)
  {
    logger.warning("Cannot ask for passwords");
    return null;
  }

  /**
   * Remembers a password for this keyBundle in the memory cache and, if
   * asked, also in the password store.
   *
   * @param keyBundle the keyBundle to store the password for
   * @param password the password to store
   * @param persist whether the password also goes into the password store
   */
  protected final void storePassword(File keyBundle, char[] password, boolean persist)
  {
    // The absolute path is the key in both stores, so one file reached through different relative
    // paths shares one entry.
    String keyBundleFile = keyBundle.getAbsolutePath();
    try
    {
      memoryCache.setPassword(keyBundleFile, password);
    }
    catch (CharlesPasswordStoreException ex)
    {
      logger.log(Level.WARNING, "Failed to remember password", ex);
    }
    // A failure in either store is only logged, and the caller is not told whether the password
    // was kept.
    if (persist)
    {
      try
      {
        passwordStore.setPassword(keyBundleFile, password);
      }
      catch (CharlesPasswordStoreException ex)
      {
        logger.log(Level.WARNING, "Failed to store password", ex);
      }
    }
  }

  /**
   * Loads the certificates with keys from the given file, asking for the
   * password again as long as it is rejected.
   *
   * @param certificateFile the certificate to load from
   * @param fileAlias the fileAlias - can be null if we're manually loading
   * @param certificateAlias a certificateAlias passed on when asking for the password
   * @return the loaded certificates, or null if none could be loaded
   */
  public final Collection<CertificateInfo> loadCertificates(File certificateFile, String fileAlias, String certificateAlias, boolean canStorePassword, Dialog parent)
  {
    if (!certificateFile.exists())
    {
      CharlesContext.getInstance().error("Certificate Loader", "The certificate file doesn't exist: " + certificateFile);
      return null;
    }

    try
    {
      // The first ask passes retry as false; asks made inside the loop pass true.
      char[] password = findPassword(fileAlias, certificateFile, certificateAlias, canStorePassword, parent);
      if (password == null)
      {
        // no password was given
        return null;
      }
      while (true)
      {
        try
        {
          // An empty password is passed on as null, so a file without a password is opened with no
          // password rather than an empty one.
          if (password.length == 0)
          {
            password = null;
          }
          List<CertificateInfo> certificates = SSLCertificateStore.loadKeyEntries(certificateFile, password);

          if (certificates.isEmpty())
          {
            CharlesContext.getInstance().error("Certificate Loader", "No appropriate certificates with keys were found in file: " + certificateFile);
            return null;
          }
          else
          {
            return certificates;
          }
        }
        catch (IOException ex)
        {
          // An IOException with no cause or another cause goes to the outer IOException handler,
          // which reports it and ends the loop.
          if (ex.getCause() == null ||
              !(ex.getCause() instanceof GeneralSecurityException) &&
              !(ex.getCause() instanceof ArithmeticException))
          {
            // only failures caused by a wrong password lead to asking again
            throw ex;
          }
        }
        catch (UnrecoverableKeyException ex)
        {
        }

        // Reached only after a rejected password, either an UnrecoverableKeyException or an
        // IOException caused by a security or arithmetic error. The loop ends on success, an empty
        // result, a rethrown error or a declined prompt.
        password = promptForPassword(fileAlias, certificateFile, certificateAlias, true, false, canStorePassword, parent);
        if (password == null)
        {
          // no further password was given
          break;
        }
      }
    }
    catch (NoSuchAlgorithmException ex)
    {
      reportLoadFailure(certificateFile, ex);
    }
    catch (CertificateException ex)
    {
      reportLoadFailure(certificateFile, ex);
    }
    catch (IOException ex)
    {
      reportLoadFailure(certificateFile, ex);
    }
    catch (KeyStoreException ex)
    {
      reportLoadFailure(certificateFile, ex);
    }
    // Null also follows a reported failure or a declined retry, so callers cannot tell these cases
    // apart.
    return null;
  }

  /**
   * Information that the load operation failed.
   * 
   * @param certificateFile a certificate for which we couldn't load the file
   * @param t the associated error
   */
  private static void reportLoadFailure(final File certificateFile, Throwable t)
  {
    CharlesContext.getInstance().error("Certificate Loader", "Failed to load certificate from file: " + certificateFile, t);
  }

  /**
   * Finds the password for the key bundle: first from the memory cache, then
   * from the password store and finally by asking.
   *
   * @param keyBundle the bundle file to load the password for
   * @return the password, or null if none was found
   */
  private char[] findPassword(String fileAlias, File keyBundle, String serverAlias, boolean canStorePassword, Dialog parent)
  {
    String keyBundleFile = keyBundle.getAbsolutePath();
    char[] password;
    try
    {
      // A failing memory cache is ignored without logging, unlike the password store below.
      password = memoryCache.getPassword(keyBundleFile);
    }
    catch (CharlesPasswordStoreException ex)
    {
      password = null;
    }

    if (password == null)
    {
      try
      {
        password = passwordStore.getPassword(keyBundleFile);
      }
      catch (CharlesPasswordStoreException ex)
      {
        logger.log(Level.WARNING, "Failed to access password store", ex);
      }
    }
    if (password == null)
    {
      // A prompted password is not stored here; storePassword keeps it only when called.
      password = promptForPassword(fileAlias, keyBundle, serverAlias, false, false, canStorePassword, parent);
    }
    return password;
  }
}
