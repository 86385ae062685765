package com.xk72.charles.model;

import com.xk72.proxy.ProxyEventStatus;

import java.util.Date;

public final class TransactionTimings {

    /** Total time for this transaction (including DNS/Connect/SSL). */
    public static Long getTotalTime(final Transaction t, final Long defaultObj) {
        // Null only when the transaction finished without an end time; while still running, totals
        // are measured up to now.
        final Date end = getEndTimeOrNow(t);
        if (t.getStartTime() != null && end != null) {
            // Setup time is subtracted so that a gap before the request began, not covered by DNS,
            // connect or SSL, is not counted as transfer time.
            return end.getTime() - t.getStartTime().getTime() - getSetupTime(t, 0L);
        } else {
            return defaultObj;
        }
    }

    /** Time before any response received. */
    public static Long getResponseTime(final Transaction t, final Long defaultObj) {
        if (t.getResponseBeginTime() != null) {
            if (t.getRequestCompleteTime() != null) {
                // Prefers the gap after the request completed; the fallback below measures from
                // start minus setup, which also counts time spent sending.
                return t.getResponseBeginTime().getTime() - t.getRequestCompleteTime().getTime();
            } else if (t.getStartTime() != null) {
                return t.getResponseBeginTime().getTime() - t.getStartTime().getTime() - getSetupTime(t, 0L);
            }
        }
        return defaultObj;
    }

    /** Time spent sending request. */
    public static Long getRequestTime(final Transaction t, final Long defaultObj) {
        if (t.getRequestBeginTime() != null) {
            if (t.getRequestCompleteTime() != null) {
                return t.getRequestCompleteTime().getTime() - t.getRequestBeginTime().getTime();
            } else {
                // A request still being sent is measured up to the end time or now;
                // a finished transaction without an end time falls back to the default.
                final Date end = getEndTimeOrNow(t);
                if (end != null) {
                    return end.getTime() - t.getRequestBeginTime().getTime();
                }
            }
        }
        return defaultObj;
    }

    /** Time after first response is received. */
    public static Long getDownloadTime(final Transaction t, final Long defaultObj) {
        final Date end = getEndTimeOrNow(t);
        if (t.getResponseBeginTime() != null && end != null) {
            return end.getTime() - t.getResponseBeginTime().getTime();
        }
        return defaultObj;
    }

    /**
     * The end time, or the current time while the transaction is still in progress;
     * null if it has finished without an end time.
     */
    public static Date getEndTimeOrNow(final Transaction t) {
        if (t.getEndTime() != null) {
            return t.getEndTime();
        } else {
            final ProxyEventStatus status = t.getStatus();
            // A finished transaction with no end time has no meaningful end, so callers fall back
            // to their default instead of using the current time.
            if (status == ProxyEventStatus.COMPLETE || status == ProxyEventStatus.EXCEPTION || status == ProxyEventStatus.BLOCKED) {
                return null;
            } else {
                return new Date();
            }
        }
    }

    /** Bytes per second over the total time. */
    public static Long getTotalRate(final Transaction t, final Long defaultObj) {
        // defaultObj is not used; a missing total time always gives null.
        final Long elapsed = getTotalTime(t, null);
        if (elapsed == null) {
            return null;
        }
        final long time = elapsed;
        final long bytes = t.getTotalSize();
        // Rate is scaled from milliseconds to seconds, e.g. 5000 bytes over 250 ms gives 20000
        // bytes per second; zero or negative time gives 0.
        return time > 0 ? (bytes * 1000) / time : 0L;
    }

    /** Response bytes per second over the download time. */
    public static Long getResponseRate(final Transaction t, final Long defaultObj) {
        final Long elapsed = getDownloadTime(t, null);
        if (elapsed == null) {
            return null;
        }
        final long time = elapsed;
        final long bytes = t.getTotalResponseSize();
        // Same scaling as the total rate, over download time only.
        return time > 0 ? (bytes * 1000) / time : 0L;
    }

    /** Request bytes per second over the request time. */
    public static Long getRequestRate(final Transaction t, final Long defaultObj) {
        final Long elapsed = getRequestTime(t, null);
        if (elapsed == null) {
            return null;
        }
        final long time = elapsed;
        final long bytes = t.getTotalRequestSize();
        // Same scaling as the total rate, over request time only.
        return time > 0 ? (bytes * 1000) / time : 0L;
    }

    /*
        Time between the start and the beginning of the request that is not
        accounted for by the DNS, connect and SSL durations.
     */
    private static Long getSetupTime(final Transaction t, final Long defaultObj) {
        if (t.getRequestBeginTime() != null) {
            // Assumes a start time whenever a request begin time exists; a null start time throws
            // here.
            long time = t.getRequestBeginTime().getTime() - t.getStartTime().getTime();
            if (t.getDnsDuration() != null) {
                time -= t.getDnsDuration();
            }
            if (t.getConnectDuration() != null) {
                time -= t.getConnectDuration();
            }
            if (t.getSslDuration() != null) {
                time -= t.getSslDuration();
            }
            return time;
        } else {
            return defaultObj;
        }
    }

}
