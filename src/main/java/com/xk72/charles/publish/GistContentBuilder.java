/*
 * Turns a list of transactions into the text of a Gist: a one-line description and one file per
 * non-empty request and response. The constructor gathers each transaction's origin into a sorted
 * set of distinct hosts. describe names either the single transaction or the count plus that host
 * list. buildFiles numbers the transactions in list order and names files by path alone when only
 * one origin is involved.
 */
package com.xk72.charles.publish;

import com.xk72.charles.model.Transaction;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.egit.github.core.GistFile;

/**
 * Encapsulates the logic for generating Gist description text and file content from a
 * collection of Transactions.
 */
final class GistContentBuilder {

  final List<Transaction> transactions;

  /**
   * Sorted and de-duplicated, so the description lists origins alphabetically with each appearing
   * once.
   */
  final SortedSet<String> hosts = new TreeSet<String>();

  // --------------------------------------------------------------------------

  public GistContentBuilder(List<Transaction> transactions) {
    this.transactions = transactions;
    for (Transaction transaction : transactions) {
      hosts.add(originOf(transaction));
    }
  }

  // --------------------------------------------------------------------------

  private static String originOf(Transaction transaction) {
    // Joins protocol, "://", host and ":" plus port, dropping the scheme part when the protocol is
    // null and the port part when it is -1.
    StringBuffer sb = new StringBuffer();
    if (transaction.getProtocol() != null) {
      sb.append(transaction.getProtocol());
      sb.append("://");
    }
    sb.append(transaction.getHost());
    if (transaction.getPort() != -1) {
      sb.append(":");
      sb.append(transaction.getPort());
    }
    return sb.toString();
  }

  // --------------------------------------------------------------------------

  private boolean isSingleTarget() {
    // True for a single transaction or when every transaction shares one origin; file names then
    // omit the host.
    return transactions.size() == 1 || hosts.size() == 1;
  }

  // --------------------------------------------------------------------------

  public final String describe() {
    StringBuilder sb;
    // One transaction uses its own toString; otherwise three transactions over origins B and A
    // give "3 transactions to A and B".
    if (transactions.size() == 1) {
      Transaction transaction = transactions.get(0);
      sb = new StringBuilder("Transaction to " + transaction.toString());
    } else {
      sb = new StringBuilder(transactions.size() + " transactions to ");
      appendHosts(sb, hosts);
    }

    return sb.toString();
  }

  // --------------------------------------------------------------------------

  private static void appendHosts(StringBuilder sb, SortedSet<String> hosts) {
    // With hosts A, B, C the loop appends "A, " and "B, ", then on the last host trims the
    // trailing ", " and appends " and C", giving "A, B and C"; an empty set appends nothing.
    if (hosts.size() == 1) {
      sb.append(hosts.first());
    } else {
      Iterator<String> i = hosts.iterator();
      while (i.hasNext()) {
        String host = i.next();
        if (i.hasNext()) {
          sb.append(host).append(',').append(' ');
        } else {
          // Only reached with at least two hosts, so a ", " from the previous host is always there
          // to trim.
          sb.setLength(sb.length() - 2); // Remove trailing ', '
          sb.append(" and ").append(host);
        }
      }
    }
  }

  // --------------------------------------------------------------------------

  Map<String, GistFile> buildFiles() {
    Map<String, GistFile> files = new LinkedHashMap<String, GistFile>();
    int index = 0;
    for (Transaction transaction : transactions) {
      // Three-digit, one-based prefix (001, 002, ...) keeps names unique and in transaction order;
      // beyond 999 it simply grows wider.
      String prefix = String.format("%03d", ++index);
      // With a single origin the path alone is enough; otherwise the transaction's toString is
      // used.
      String file = isSingleTarget() ? transaction.getFile() : transaction.toString();
      // Slashes are replaced by backslashes before the text becomes part of a Gist file name.
      String name = String.format("%s - %s", prefix, file.replace('/', '\\'));
      // putContent skips empty text, so a transaction can contribute zero, one or two files.
      GistPublisher.putContent(files, name + " - request.http", GistPublisher.combineHeadersAndBody(transaction.getRequestHeader(), transaction.getDecodedRequestBodyAsString()));
      GistPublisher.putContent(files, name + " - response.http", GistPublisher.combineHeadersAndBody(transaction.getResponseHeader(), transaction.getDecodedResponseBodyAsString()));
    }
    return files;
  }

}
