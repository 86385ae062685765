/*
 * Creates the Gist through the GitHub API on a background thread, then either opens its page in
 * the browser or, if the URL notice hasn't been dismissed, queues a GistPublishedNotifier on the
 * Swing event thread. Failures are logged and reported to the user, and in every case a
 * CursorResetTask is queued to undo the wait cursor.
 */
package com.xk72.charles.publish;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.GistIntegrationConfiguration;
import com.xk72.util.Desktop2;

import java.util.logging.Level;

import javax.swing.SwingUtilities;

import org.eclipse.egit.github.core.Gist;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.GistService;

/*
 * Creates the Gist; run on a background thread.
 */

final class GistUploader implements Runnable {

  private GitHubClient client;

  private Gist gist;

  private GistIntegrationConfiguration configuration;

  private GistPublisher publisher;

  /**
   * Read by GistPublishedNotifier: when true the notice is shown without the opt-out callback.
   */
  final boolean forceNotify;

  // --------------------------------------------------------------------------

  GistUploader(GistPublisher publisher, GitHubClient client, Gist gist, GistIntegrationConfiguration configuration, boolean forceNotify) {
    this.client = client;
    this.gist = gist;
    this.configuration = configuration;
    this.forceNotify = false;
  }

  // --------------------------------------------------------------------------

  @Override
  public final void run() {
    CharlesContext charlesContext = CharlesContext.getInstance();

    try {
      // Blocks on the network call; the returned Gist, not the local one, supplies the web URL
      // used below.
      Gist returnedGist = new GistService(client).createGist(gist);
      if (configuration.isOpenGist()) {
        Desktop2.browse(returnedGist.getHtmlUrl());
      } else {
        // Same key that GistUrlWarningCallback sets, so choosing the opt-out suppresses later
        // notices.
        if (forceNotify || !charlesContext.getConfiguration().getUserInterfaceConfiguration().alreadyWarned("publish.gist.url")) {
          // Swing components are touched only on the event thread, hence invokeLater.
          SwingUtilities.invokeLater(new GistPublishedNotifier(this, charlesContext, returnedGist));
        }
      }
    } catch (Exception e) {
      GistPublisher.LOG.log(Level.WARNING, "Failed to publish Gist", e);
      charlesContext.error("Failed to publish Gist.\nPlease check you are connected to the internet " +
              "and your Gist integration settings are correct.");
    } finally {
      // In finally so the cursor resets after success and failure alike.
      SwingUtilities.invokeLater(new CursorResetTask(this));
    }
  }

}
