/*
 * All durations are millisecond differences of Date.getTime values. Each duration method returns
 * the caller's default when a timestamp it needs is missing. For a transaction still in progress,
 * getEffectiveEndTime uses the current time, so its durations grow between calls. Total and
 * response times leave out setup time, which is the gap from start to request begin minus any DNS,
 * connect and SSL durations.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;

import java.util.Date;

/**
 * Static helpers derive durations and throughput from a transaction's timestamps.
 */
public class TransactionTimings {
  public TransactionTimings() {
  }

  public static Long getTotalTime(Transaction transaction, Long defaultVal) {
    Date endTime = getEffectiveEndTime(transaction);
    if (transaction.getStartTime() != null && endTime != null) {
      // Example: start 0, request begin 300, DNS 50, connect 100, SSL 100 gives a setup of 50.
      // With an end of 1000, the total is 1000 - 0 - 50 = 950.
      return endTime.getTime() - transaction.getStartTime().getTime() - getSetupDuration(transaction, 0L);
    }
    return defaultVal;
  }

  public static Long getResponseTime(Transaction transaction, Long defaultVal) {
    if (transaction.getResponseBeginTime() != null) {
      if (transaction.getRequestCompleteTime() != null) {
        // Measured from request complete to response begin. If the request has no completion time,
        // it falls back to start time plus setup, as in getTotalTime.
        return transaction.getResponseBeginTime().getTime() - transaction.getRequestCompleteTime().getTime();
      } else if (transaction.getStartTime() != null) {
        return transaction.getResponseBeginTime().getTime() - transaction.getStartTime().getTime() - getSetupDuration(transaction, 0L);
      }
    }
    return defaultVal;
  }

  public static Long getRequestTime(Transaction transaction, Long defaultVal) {
    if (transaction.getRequestBeginTime() != null) {
      if (transaction.getRequestCompleteTime() != null) {
        return transaction.getRequestCompleteTime().getTime() - transaction.getRequestBeginTime().getTime();
      } else {
        // A request that has not completed is measured up to the effective end.
        Date endTime = getEffectiveEndTime(transaction);
        if (endTime != null) {
          return endTime.getTime() - transaction.getRequestBeginTime().getTime();
        }
      }
    }
    return defaultVal;
  }

  public static Long getDownloadTime(Transaction transaction, Long defaultVal) {
    Date endTime = getEffectiveEndTime(transaction);
    if (transaction.getResponseBeginTime() != null && endTime != null) {
      return endTime.getTime() - transaction.getResponseBeginTime().getTime();
    }
    return defaultVal;

  }

  /**
   * An explicit end time wins. Otherwise, finished states (complete, exception or blocked) give
   * null, and any other state gives the current time.
   */
  public static Date getEffectiveEndTime(Transaction transaction) {
    if (transaction.getEndTime() != null) {
      return transaction.getEndTime();
    }

    ProxyEventStatus status = transaction.getStatus();
    if (status == ProxyEventStatus.COMPLETE
      || status == ProxyEventStatus.EXCEPTION
      || status == ProxyEventStatus.BLOCKED) {
      return null;
    } else {
      return new Date();
    }
  }

  public static Long getBytesPerSecond(Transaction txn, Long defaultValue) {
    Long time = getTotalTime(txn, null);
    if (time == null) {
      return null;
    } else {
      long timeMillis = time;
      long bytes = txn.getTotalSize();
      // Integer bytes per second: 5000 bytes over 250 ms gives 5000 * 1000 / 250 = 20000. A time
      // of zero or less gives 0, and no total time gives null.
      return timeMillis > 0 ? (bytes * 1000) / timeMillis : 0;
    }
  }

  public static Long getResponseBytesPerSecond(Transaction txn, Long defaultValue) {
    Long time = getDownloadTime(txn, null);
    if (time == null) {
      return null;
    } else {
      long timeMillis = time;
      long bytes = txn.getTotalResponseSize();
      // Uses the response size over the download time, which runs from response begin to the
      // effective end.
      return timeMillis > 0 ? bytes * 1000 / timeMillis : 0;
    }
  }

  public static Long getRequestBytesPerSecond(Transaction txn, Long defaultValue) {
    Long time = getRequestTime(txn, null);
    if (time == null) {
      return null;
    } else {
      long timeMillis = time;
      long bytes = txn.getTotalRequestSize();
      // Uses the request size over the request time.
      return timeMillis > 0 ? bytes * 1000 / timeMillis : 0;
    }
  }

  private static Long getSetupDuration(Transaction transaction, Long defaultValue) {
    if (transaction.getRequestBeginTime() != null) {
      // Every caller checks that start time is non-null before calling, and this line relies on
      // that.
      long duration = transaction.getRequestBeginTime().getTime() - transaction.getStartTime().getTime();
      if (transaction.getDnsDuration() != null) {
        // Subtracts only the phase durations that were recorded, and each one reduces the setup
        // gap.
        duration -= transaction.getDnsDuration();
      }
      if (transaction.getConnectDuration() != null) {
        duration -= transaction.getConnectDuration();
      }
      if (transaction.getSslDuration() != null) {
        duration -= transaction.getSslDuration();
      }
      return duration;
    }
    return defaultValue;
  }
}
