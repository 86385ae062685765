/*
 * Accumulates summary statistics over a group of model nodes. It counts transactions by status and
 * tracks minimum, maximum and total sizes for each part of the request and response. It also
 * gathers durations, wait and transfer times, DNS/connect/SSL timings, byte rates, the overall
 * time span, and request/response phase intervals. The array constructor walks the nodes with
 * visitAll, and the visitNode hook passes each Transaction to addTransaction, which skips
 * duplicates and folds the transaction into the fields. The getters then expose the results and
 * return the internal arrays and set themselves, so changes a caller makes show up in the summary.
 */
package com.xk72.charles.gui.transaction.lib;

import com.xk72.charles.gui.transaction.viewers.TransactionTimings;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeVisitor;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class TransactionSummary extends ModelNodeVisitor {
  /**
   * Every transaction already folded in; only used to reject repeats, so the equals/hashCode of
   * Transaction decides what counts as a duplicate.
   */
  private final Set<Transaction> transactions = new HashSet<Transaction>();
  private Set<String> protocolVersions = new HashSet<String>();
  private int transactionCount = 0;
  private int completedCount = 0;
  private int incompleteCount = 0;
  private int exceptionCount = 0;
  private int blockedCount;
  private int keptAliveCount = 0;
  /**
   * Size statistics of each transaction's combined request plus response bytes, one slot per
   * Dimension and read by its ordinal.
   */
  private long[] sizeTotals = new long[TransactionSummary$Dimension.values().length];
  /**
   * Rows are indexed by Type ordinal (TOTAL, HANDSHAKE, HEADER, BODY) and columns by Dimension
   * ordinal, the same layout as sizeTotals.
   */
  private long[][] requestSizes = new long[TransactionSummary$Type.values().length][TransactionSummary$Dimension.values().length];
  private long[][] responseSizes = new long[TransactionSummary$Type.values().length][TransactionSummary$Dimension.values().length];
  private long totalDecodedRequestSize;
  private long totalDecodedResponseSize;
  private long totalDuration;
  private long totalWaitTime;
  private long totalTransferTime;
  private long totalResponseTime;
  /**
   * Minimums are seeded with Long.MAX_VALUE by the constructor, so a getter returns that value
   * when no transaction qualified.
   */
  private long minDuration;
  private long maxDuration;
  private long minWaitTime;
  private long maxWaitTime;
  private long totalDnsDuration;
  private long totalConnectDuration;
  private long totalSslDuration;
  private long minDnsDuration;
  private long minConnectDuration;
  private long minSslDuration;
  private long maxDnsDuration;
  private long maxConnectDuration;
  private long maxSslDuration;
  private int dnsCount;
  private int connectCount;
  private int sslCount;
  private Date earliestStart;
  private Date latestEnd;
  private Date earliestRequestBegin;
  private Date latestRequestComplete;
  private Date earliestResponseBegin;
  /**
   * Rates are bytes per second, computed as bytes divided by milliseconds over 1000; the minimums
   * start at Float.MAX_VALUE.
   */
  private float minRequestRate;
  private float maxRequestRate;
  private float minResponseRate;
  private float maxResponseRate;
  private float minOverallRate;
  private float maxOverallRate;
  /**
   * Fed with request begin/complete dates and request sizes; the request phase getters read its
   * duration and total added.
   */
  private IntervalTracker requestTimings;
  private IntervalTracker responseTimings;

  public TransactionSummary() {
    for (TransactionSummary$Dimension dimension : TransactionSummary$Dimension.values()) {
      // The MIN slot starts at Long.MAX_VALUE so the first qualifying value replaces it; every
      // other slot starts at 0 and only grows.
      sizeTotals[dimension.ordinal()] = dimension == TransactionSummary$Dimension.MIN ? Long.MAX_VALUE : 0;
    }

    for (int i = 0; i < requestSizes.length; i++) {
      for (TransactionSummary$Dimension dimension : TransactionSummary$Dimension.values()) {
        requestSizes[i][dimension.ordinal()] = dimension == TransactionSummary$Dimension.MIN ? Long.MAX_VALUE : 0;
      }
    }

    for (int i = 0; i < responseSizes.length; i++) {
      for (TransactionSummary$Dimension dimension : TransactionSummary$Dimension.values()) {
        responseSizes[i][dimension.ordinal()] = dimension == TransactionSummary$Dimension.MIN ? Long.MAX_VALUE : 0;
      }
    }

    totalDecodedRequestSize = 0;
    totalDecodedResponseSize = 0;
    totalDuration = 0;
    totalWaitTime = 0;
    totalTransferTime = 0;
    totalResponseTime = 0;
    minDuration = Long.MAX_VALUE;
    maxDuration = 0;
    minWaitTime = Long.MAX_VALUE;
    maxWaitTime = 0;

    earliestStart = null;
    latestEnd = null;

    minRequestRate = Float.MAX_VALUE;
    maxRequestRate = 0;
    minResponseRate = Float.MAX_VALUE;
    maxResponseRate = 0;
    minOverallRate = Float.MAX_VALUE;
    maxOverallRate = 0;

    minDnsDuration = Long.MAX_VALUE;
    minConnectDuration = Long.MAX_VALUE;
    minSslDuration = Long.MAX_VALUE;

    requestTimings = new IntervalTracker();
    responseTimings = new IntervalTracker();
  }

  /**
   * Builds a finished summary in one step; nothing else adds nodes afterwards.
   */
  public TransactionSummary(ModelNode[] nodes) {
    this();
    addNodes(nodes);
  }

  private void addNodes(ModelNode[] nodes) {
    visitAll(nodes);
  }

  @Override
  protected final void visitNode(ModelNode node) {
    // Nodes other than transactions are ignored here.
    if (node instanceof Transaction) {
      addTransaction((Transaction) node);
    }
  }

  private void addTransaction(Transaction transaction) {
    if (transactions.contains(transaction)) {
      return; // don't double count transactions
    }
    transactions.add(transaction);

    // Collects only distinct, non-null protocol versions.
    final String version = transaction.getProtocolVersion();
    if (version != null) {
      protocolVersions.add(version);
    }

    transactionCount++;

    if (Boolean.TRUE.equals(transaction.getKeptAlive())) {
      keptAliveCount++;
    }

    // A null earliestStart is replaced by this transaction's start time, which may itself be null.
    if (earliestStart == null || (transaction.getStartTime() != null && transaction.getStartTime().before(earliestStart))) {
      earliestStart = transaction.getStartTime();
    }

    if (latestEnd == null || (transaction.getEndTime() != null && transaction.getEndTime().after(latestEnd))) {
      latestEnd = transaction.getEndTime();
    }

    // These null-tolerant merges keep a side that is set over a null one, so a value stays null
    // only while every transaction so far lacked that time.
    earliestStart = earlierOf(earliestStart, transaction.getStartTime());
    earliestRequestBegin = earlierOf(earliestRequestBegin, transaction.getRequestBeginTime());
    earliestResponseBegin = earlierOf(earliestResponseBegin, transaction.getResponseBeginTime());
    latestEnd = laterOf(latestEnd, transaction.getEndTime());
    latestRequestComplete = laterOf(latestRequestComplete, transaction.getRequestCompleteTime());

    final ProxyEventStatus status = transaction.getStatus();

    // request sizes count towards the minimum for every transaction
    final long totalRequestSize = transaction.getTotalRequestSize();
    // Handshake and header sizes pass ignoreZero, so a transaction with zero bytes there leaves
    // their minimum unchanged; total and body sizes can set a minimum of 0.
    updateStats(totalRequestSize, requestSizes[TransactionSummary$Type.TOTAL.ordinal()], false, true);
    updateStats(transaction.getRequestHandshakeSize(), requestSizes[TransactionSummary$Type.HANDSHAKE.ordinal()], true, true);
    updateStats(transaction.getRequestHeaderSize(), requestSizes[TransactionSummary$Type.HEADER.ordinal()], true, true);
    updateStats(transaction.getRequestSize(), requestSizes[TransactionSummary$Type.BODY.ordinal()], false, true);
    totalDecodedRequestSize += transaction.getTotalDecodedRequestSize();

    // response sizes count towards the minimum only for completed transactions
    final long totalResponseSize = transaction.getTotalResponseSize();
    // Incomplete responses still raise MAX and add to TOTAL, but with completed false they touch
    // neither MIN nor COMPLETED.
    updateStats(totalResponseSize, responseSizes[TransactionSummary$Type.TOTAL.ordinal()], false, status == ProxyEventStatus.COMPLETE);
    updateStats(transaction.getResponseHandshakeSize(), responseSizes[TransactionSummary$Type.HANDSHAKE.ordinal()], true,
        status == ProxyEventStatus.COMPLETE);
    updateStats(transaction.getResponseHeaderSize(), responseSizes[TransactionSummary$Type.HEADER.ordinal()], true,
        status == ProxyEventStatus.COMPLETE);
    updateStats(transaction.getResponseSize(), responseSizes[TransactionSummary$Type.BODY.ordinal()], false,
        status == ProxyEventStatus.COMPLETE);

    // For example, 300 request bytes and 1200 response bytes give 1500, which counts toward MAX
    // and TOTAL, and also toward MIN and COMPLETED when the status is COMPLETE.
    updateStats(totalRequestSize + totalResponseSize, sizeTotals, false, status == ProxyEventStatus.COMPLETE);

    if (transaction.getDnsDuration() != null) {
      final long dnsDuration = transaction.getDnsDuration();
      // Short lookups are skipped completely, so dnsCount, the total, the minimum and the maximum
      // cover only values of 10 ms or more (9 is dropped, 10 counts).
      if (dnsDuration >= 10) { // ignore any durations of less than 10ms
        dnsCount++;
        totalDnsDuration += dnsDuration;
        minDnsDuration = Math.min(minDnsDuration, dnsDuration);
        maxDnsDuration = Math.max(maxDnsDuration, dnsDuration);
      }
    }

    // Unlike DNS, connect and SSL durations have no threshold; any non-null value, including 0, is
    // counted.
    if (transaction.getConnectDuration() != null) {
      connectCount++;
      final long connectDuration = transaction.getConnectDuration();
      totalConnectDuration += connectDuration;
      minConnectDuration = Math.min(minConnectDuration, connectDuration);
      maxConnectDuration = Math.max(maxConnectDuration, connectDuration);
    }

    if (transaction.getSslDuration() != null) {
      sslCount++;
      final long sslDuration = transaction.getSslDuration();
      totalSslDuration += sslDuration;
      minSslDuration = Math.min(minSslDuration, sslDuration);
      maxSslDuration = Math.max(maxSslDuration, sslDuration);
    }

    // Exception and blocked transactions stop here: they have added to counts, sizes and
    // DNS/connect/SSL figures, but not to durations, rates, decoded response size or the interval
    // trackers.
    if (status == ProxyEventStatus.EXCEPTION) {
      exceptionCount++;
      return;
    } else if (status == ProxyEventStatus.BLOCKED) {
      blockedCount++;
      return;
    } else if (status == ProxyEventStatus.COMPLETE) {
      // Decoded response bytes are only summed for complete transactions.
      totalDecodedResponseSize += transaction.getTotalDecodedResponseSize();
      completedCount++;
    } else {
      // Any other status counts as incomplete but still goes on to the timing and rate statistics
      // below.
      incompleteCount++;
    }

    // Read once, so every elapsed-time argument below is measured against the same instant.
    final long now = System.currentTimeMillis();

    if (transaction.getStartTime() != null) {
      final long duration = TransactionTimings.getTotalTime(transaction, now - transaction.getStartTime().getTime());
      totalDuration += duration;
      // Only completed transactions can lower the minimum, but an incomplete one can still raise
      // the maximum.
      if (status == ProxyEventStatus.COMPLETE && duration < minDuration) {
        minDuration = duration;
      }
      if (duration > maxDuration) {
        maxDuration = duration;
      }

      // For example, 1500 bytes over 500 ms gives 1500 / 0.5 = 3000 bytes/s. A duration of 0 gives
      // Infinity, or NaN when there are no bytes; neither passes the minimum test, and the
      // duration check keeps them out of the maximum.
      final float overallRate = ((float) (totalRequestSize + totalResponseSize)) / (duration / 1000.0f);
      if (overallRate < minOverallRate) {
        minOverallRate = overallRate;
      }
      if (duration > 0 && overallRate > maxOverallRate) {
        maxOverallRate = overallRate;
      }
    }

    // Wait, transfer and response times need both a start time and a response begin time. Only the
    // download call gets a non-zero second argument: the time elapsed since the response began.
    if (transaction.getStartTime() != null && transaction.getResponseBeginTime() != null) {
      final long waitTime = TransactionTimings.getResponseTime(transaction, 0L);
      final long transferTime = TransactionTimings.getRequestTime(transaction, 0L);
      final long responseTime = TransactionTimings.getDownloadTime(transaction, now - transaction.getResponseBeginTime().getTime());

      totalWaitTime += waitTime;
      totalTransferTime += transferTime;
      totalResponseTime += responseTime;

      if (waitTime < minWaitTime) {
        minWaitTime = waitTime;
      }
      if (waitTime > maxWaitTime) {
        maxWaitTime = waitTime;
      }

      // For example, 300 request bytes over 200 ms give 1500 bytes/s. A transferTime of 0 yields
      // Infinity or NaN, which the transferTime > 0 check keeps out of the maximum.
      final float requestRate = totalRequestSize / ((float) (transferTime / 1000.0f));
      if (requestRate < minRequestRate) {
        minRequestRate = requestRate;
      }
      if (transferTime > 0 && requestRate > maxRequestRate) {
        maxRequestRate = requestRate;
      }

      // Same scheme as the request rate, using the download time; responseTime > 0 guards the
      // maximum against division by zero.
      final float responseRate = totalResponseSize / ((float) (responseTime / 1000.0f));
      if (responseRate < minResponseRate) {
        minResponseRate = responseRate;
      }

      if (responseTime > 0 && responseRate > maxResponseRate) {
        maxResponseRate = responseRate;
      }
    }

    if (transaction.getRequestBeginTime() != null && transaction.getRequestCompleteTime() != null) {
      // Request intervals are added only when both ends are known.
      requestTimings.addInterval(transaction.getRequestBeginTime(), transaction.getRequestCompleteTime(), transaction.getTotalRequestSize());
    }

    // The end comes from getEffectiveEndTime rather than a recorded response end, so a response
    // with a begin time is tracked even when no end is stored.
    if (transaction.getResponseBeginTime() != null) {
      responseTimings.addInterval(transaction.getResponseBeginTime(), TransactionTimings.getEffectiveEndTime(transaction),
          transaction.getTotalResponseSize());
    }
  }

  // the minimum skips zero values when ignoreZero is set and is only updated for completed values
  private static void updateStats(long value, long[] totals, boolean ignoreZero, boolean completed) {
    // The minimum changes only when the value is smaller and is either positive or zeros are
    // allowed; for example, 0 with ignoreZero set leaves the minimum as it is.
    if (completed) {
      if (value < totals[TransactionSummary$Dimension.MIN.ordinal()] && (value > 0 || !ignoreZero)) {
        totals[TransactionSummary$Dimension.MIN.ordinal()] = value;
      }
    }
    // MAX and TOTAL take every value whether or not it completed; COMPLETED sums only completed
    // ones.
    if (value > totals[TransactionSummary$Dimension.MAX.ordinal()]) {
      totals[TransactionSummary$Dimension.MAX.ordinal()] = value;
    }
    totals[TransactionSummary$Dimension.TOTAL.ordinal()] += value;
    if (completed) {
      totals[TransactionSummary$Dimension.COMPLETED.ordinal()] += value;
    }
  }

  /**
   * Returns null only when both are null; with equal dates, before is false, so d2 is returned.
   */
  private static Date earlierOf(Date d1, Date d2) {
    if (d1 == null) {
      return d2;
    }
    if (d2 == null) {
      return d1;
    }
    return d1.before(d2) ? d1 : d2;
  }

  private static Date laterOf(Date d1, Date d2) {
    if (d1 == null) {
      return d2;
    }
    if (d2 == null) {
      return d1;
    }
    // With equal dates, after is false, so d2 is returned.
    return d1.after(d2) ? d1 : d2;
  }

  public final long getMaxDuration() {
    return maxDuration;
  }

  public final long getMaxWaitTime() {
    return maxWaitTime;
  }

  /**
   * Returns the live array, indexed by Dimension ordinal, so writing to it changes this summary.
   */
  public final long[] getSizeTotals() {
    return sizeTotals;
  }

  /**
   * Returns the live array: first index by Type ordinal, second by Dimension ordinal.
   */
  public final long[][] getRequestSizes() {
    return requestSizes;
  }

  public final long[][] getResponseSizes() {
    return responseSizes;
  }

  public final float getMaxResponseRate() {
    return maxResponseRate;
  }

  public final float getMaxOverallRate() {
    return maxOverallRate;
  }

  public final Date getLatestEndTime() {
    return latestEnd;
  }

  private Date getLatestRequestCompleteTime() {
    return latestRequestComplete;
  }

  /**
   * Stays Long.MAX_VALUE when no completed transaction had a start time.
   */
  public final long getMinDuration() {
    return minDuration;
  }

  /**
   * Stays Long.MAX_VALUE when no transaction had both a start time and a response begin time.
   */
  public final long getMinWaitTime() {
    return minWaitTime;
  }

  public final float getMinResponseRate() {
    return minResponseRate;
  }

  public final float getMinOverallRate() {
    return minOverallRate;
  }

  public final Date getEarliestStartTime() {
    return earliestStart;
  }

  private Date getEarliestRequestBeginTime() {
    return earliestRequestBegin;
  }

  private Date getEarliestResponseBeginTime() {
    return earliestResponseBegin;
  }

  public final int getTransactionCount() {
    return transactionCount;
  }

  public final int getCompletedCount() {
    return completedCount;
  }

  public final int getExceptionCount() {
    return exceptionCount;
  }

  public final int getBlockedCount() {
    return blockedCount;
  }

  public final int getKeptAliveCount() {
    return keptAliveCount;
  }

  public final int getIncompleteCount() {
    return incompleteCount;
  }

  public final long getTotalDuration() {
    return totalDuration;
  }

  public final long getTotalWaitTime() {
    return totalWaitTime;
  }

  /**
   * Taken from the request tracker's getDuration; the paired max getter reads its getTotalAdded.
   */
  public final long getRequestPhaseMin() {
    return requestTimings.getDuration();
  }

  public final long getRequestPhaseMax() {
    return requestTimings.getTotalAdded();
  }

  public final long getTotalResponseTime() {
    return totalResponseTime;
  }

  public final long getResponsePhaseMin() {
    return responseTimings.getDuration();
  }

  public final long getResponsePhaseMax() {
    return responseTimings.getTotalAdded();
  }

  public final long getTotalDecodedRequestSize() {
    return totalDecodedRequestSize;
  }

  public final long getTotalDecodedResponseSize() {
    return totalDecodedResponseSize;
  }

  public final long getTotalTransferTime() {
    return totalTransferTime;
  }

  public final float getMinRequestRate() {
    return minRequestRate;
  }

  public final float getMaxRequestRate() {
    return maxRequestRate;
  }

  public final long getTotalDnsDuration() {
    return totalDnsDuration;
  }

  public final long getTotalConnectDuration() {
    return totalConnectDuration;
  }

  /**
   * Stays Long.MAX_VALUE when no lookup of at least 10 ms was seen.
   */
  public final long getMinDnsDuration() {
    return minDnsDuration;
  }

  /**
   * Stays Long.MAX_VALUE when no transaction had a connect duration; the SSL minimum follows the
   * same rule.
   */
  public final long getMinConnectDuration() {
    return minConnectDuration;
  }

  public final long getMaxDnsDuration() {
    return maxDnsDuration;
  }

  public final long getMaxConnectDuration() {
    return maxConnectDuration;
  }

  public final int getDnsCount() {
    return dnsCount;
  }

  public final int getConnectCount() {
    return connectCount;
  }

  public final long getTotalSslDuration() {
    return totalSslDuration;
  }

  public final long getMinSslDuration() {
    return minSslDuration;
  }

  public final long getMaxSslDuration() {
    return maxSslDuration;
  }

  public final int getSslCount() {
    return sslCount;
  }

  /**
   * Returns the live set, so a caller adding or removing versions changes this summary.
   */
  public final Set<String> getProtocolVersions() {
    return protocolVersions;
  }
}
