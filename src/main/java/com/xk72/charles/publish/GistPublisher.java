/*
 * Entry point for publishing selected transactions as a GitHub Gist. The public constructor
 * collects transactions from model nodes and sorts them. publish then checks, on the calling
 * thread, that there is something to send, that an auth token is configured and that the total
 * size fits the configured limit. It builds a client and the Gist through GistContentBuilder,
 * shows a wait cursor and hands the upload to a GistUploader on a background executor. putContent
 * and combineHeadersAndBody are helpers shared with GistContentBuilder.
 */
package com.xk72.charles.publish;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.GistIntegrationConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.model.TransactionSummaryComparator;
import com.xk72.proxy.Fields;
import com.xk72.util.BackgroundExecutor;

import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.eclipse.egit.github.core.Gist;
import org.eclipse.egit.github.core.GistFile;
import org.eclipse.egit.github.core.client.GitHubClient;

public final class GistPublisher {

  final static Logger LOG = Logger.getLogger("com.xk72.charles.publish.Publisher");

  /**
   * Being a long, it makes the limit times this value long arithmetic, so large megabyte limits do
   * not overflow int.
   */
  private static final long BYTES_PER_MB = 1024 * 1024;

  private static final String GIST_URL_WARNING_KEY = "publish.gist.url";

  private List<Transaction> transactions;

  // --------------------------------------------------------------------------

  private GistPublisher(Transaction transaction) {
    this(java.util.Collections.singletonList(transaction));
  }

  // --------------------------------------------------------------------------

  private GistPublisher(List<Transaction> transactions) {
    this.transactions = transactions;
  }

  // --------------------------------------------------------------------------

  public GistPublisher(ModelNode[] modelNodes) {
    TransactionCollector collector = new TransactionCollector();
    collector.collect(modelNodes);

    List<Transaction> transactions = collector.getTransactions();
    // This order becomes the 001, 002, ... numbering of the Gist files.
    Collections.sort(transactions, new TransactionSummaryComparator());

    this.transactions = transactions;
  }

  // --------------------------------------------------------------------------

  public final void publish() {
    // Nothing selected: return without any dialog.
    if (transactions.isEmpty()) {
      return;
    }

    GistIntegrationConfiguration configuration = CharlesContext.getInstance().getConfiguration().getGistIntegrationConfiguration();

    // Without a token nothing is sent; the user is told where to authorise instead.
    if (configuration.getAuthToken() == null) {
      ExtendedJOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
              "You must authorize Charles to publish Gists using your GitHub account in the Publish Gist Settings in the Tools menu.",
              "Publish Gist", JOptionPane.INFORMATION_MESSAGE);
      return;
    }

    // The running total is checked after each transaction; e.g. a limit of 5 allows 5,242,880
    // bytes, and request plus response sizes summing one byte more abort with an info notice.
    long size = 0;
    for (Transaction transaction : transactions) {
      size = size + transaction.getRequestSize() + transaction.getResponseSize();
      if (size > configuration.getPublishLimit() * BYTES_PER_MB) {
        CharlesContext.getInstance().info("Gist publish aborted",
                "The size of the selected transaction(s) was greater than the configured maximum publish size");
        return;
      }
    }

    GitHubClient client;
    if (configuration.isEnterpriseGitHub()) {
      URI uri = configuration.getEnterpriseURI();
      // A URI without a scheme falls back to https; getPort gives -1 when the URI names no port.
      client = new GitHubClient(uri.getHost(), uri.getPort(), uri.getScheme() == null ? "https" : uri.getScheme());
    } else {
      // A system property can redirect the endpoint; by default the public GitHub API is used.
      URI uri = URI.create(System.getProperty("charles.gist.url", "https://api.github.com"));
      client = new GitHubClient(uri.getHost(), uri.getPort(), uri.getScheme());
    }

    if (configuration.getAuthToken() != null) {
      client.setOAuth2Token(configuration.getAuthToken());
    }
    client.setUserAgent("Charles Proxy");

    Gist gist = new Gist();
    // The configuration's secret setting maps to a non-public Gist.
    gist.setPublic(!configuration.isSecret());

    GistContentBuilder builder = new GistContentBuilder(transactions);
    gist.setDescription(builder.describe());
    gist.setFiles(builder.buildFiles());

    // CursorResetTask clears this cursor once the upload ends, whether it succeeded or failed.
    CharlesFrame.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    // The network work runs off the calling thread, so publish returns before the Gist exists.
    BackgroundExecutor.execute(new GistUploader(this, client, gist, configuration, false));
  }

  // --------------------------------------------------------------------------

  static void putContent(Map<String, GistFile> outFiles, String fileName, String content) {
    // Null or empty content adds no file, so a part with neither headers nor body leaves no empty
    // Gist file.
    if (content == null || content.length() <= 0) {
      return;
    }
    GistFile file = new GistFile();
    file.setContent(content);
    outFiles.put(fileName, file);
  }

  // --------------------------------------------------------------------------

  static String combineHeadersAndBody(Fields headers, String contentBody) {
    StringBuilder builder = new StringBuilder();
    if (headers != null) {
      builder.append(headers.toString());
    }
    if (contentBody != null) {
      builder.append(contentBody);
    }
    return builder.toString();
  }

  // --------------------------------------------------------------------------

}
