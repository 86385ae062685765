/*
 * Runs update checks off the UI thread and queues any resulting dialog on the Swing event thread.
 * A per-version "already warned" entry in the user interface configuration suppresses repeat
 * notices unless showing is forced.
 */
package com.proxy.charles;

import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import com.xk72.util.BackgroundExecutor;

public final class UpdateChecker {

  static final Logger LOG = Logger.getLogger("com.xk72.charles.gui.UpdateChecker");

  private static final String DOWNLOAD_URL = "https://www.updates.example/download/";
  private static final String BETA_DOWNLOAD_URL = "https://www.updates.example/download/beta/";
  private static final String LATEST_AUTO_URL = "https://www.updates.example/latest-auto.do";
  private static final String LATEST_URL = "https://www.updates.example/latest.do";

  /**
   * The positional placeholders {0} to {5} are filled by index.
   */
  static final String QUERY_FORMAT = "v={0}&jv={1}&jvn={2}&os={3}&osv={4}&int={5}";
  private static final String UPDATE_PREFIX = "charles.update.";

  /**
   * The address of the latest-version check; the system property charles.update.url replaces
   * both the manual and the automatic address.
   */
  static String getLatestUrl(boolean manual) {
    return System.getProperty("charles.update.url", manual ? LATEST_URL : LATEST_AUTO_URL);
  }

  public static void checkForUpdates(boolean manual) {
    // Returns at once; the check itself runs on the background executor.
    BackgroundExecutor.execute(new CheckUpdateTask(manual));
  }

  static void maybeShowUpdate(String version, boolean forceShowVersion) {
    // The key is UPDATE_PREFIX plus the version. If that version was already warned about, no
    // dialog appears unless forceShowVersion is true.
    if (forceShowVersion ||
        !CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().alreadyWarned(UPDATE_PREFIX + version)) {
      SwingUtilities.invokeLater(new UpdateAvailableDialog(version));
    }
  }

  static void showBetaPrompt(boolean forceShowVersion) {
    // The beta prompt appears only when forced; otherwise this does nothing.
    if (forceShowVersion) {
      SwingUtilities.invokeLater(new BetaPromptDialog());
    }
  }
}
