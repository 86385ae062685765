package com.xk72.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the most recently used resources fetched from URIs, parsed into values. A cached value is
 * used while fresh (Cache-Control max-age or Expires of the response, else the heuristic TTL the
 * caller gives); a stale one is revalidated with If-None-Match / If-Modified-Since, and kept when
 * the server answers 304 Not Modified.
 *
 * @param <V> the parsed value
 * @param <E> the exception the parser throws for content it cannot use
 */
public class LruCache<V, E extends Exception> {

    /** Turns the fetched bytes into the cached value. */
    public interface Parser<V, E extends Exception> {
        V parse(byte[] content) throws E;
    }

    private static final class Entry<V> {
        final V value;
        final String etag;
        final long lastModified;
        long expires;

        Entry(V value, String etag, long lastModified, long expires) {
            this.value = value;
            this.etag = etag;
            this.lastModified = lastModified;
            this.expires = expires;
        }
    }

    private final Parser<V, E> parser;
    private final Map<URI, Entry<V>> entries;
    private int hits;
    private int misses;
    private int notModifieds;

    public LruCache(final int maxSize, Parser<V, E> parser) {
        this.parser = parser;
        // Access order makes every get() move its entry to the end, so the eldest entry is the
        // least recently used. It is evicted once a put takes the size past maxSize.
        this.entries = new LinkedHashMap<URI, Entry<V>>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<URI, Entry<V>> eldest) {
                return size() > maxSize;
            }
        };
    }

    /**
     * Returns the value for the URI. Without useCache the resource is always fetched and nothing
     * is stored.
     *
     * @param heuristicTTL milliseconds a response without expiry information stays fresh
     */
    public V get(URI uri, boolean useCache, long heuristicTTL) throws IOException, E {
        if (!useCache) {
            URLConnection conn = uri.toURL().openConnection();
            return parser.parse(readContent(conn));
        }

        Entry<V> entry;
        // get() reorders the access-ordered map, so even lookups need the lock.
        synchronized (this) {
            entry = entries.get(uri);
            if (entry != null && entry.expires > System.currentTimeMillis()) {
                hits++;
                return entry.value;
            }
        }

        // The fetch runs outside the lock, so a slow server does not hold up other callers.
        URLConnection conn = uri.toURL().openConnection();
        if (entry != null) {
            if (entry.etag != null) {
                conn.setRequestProperty("If-None-Match", entry.etag);
            }
            if (entry.lastModified > 0) {
                conn.setIfModifiedSince(entry.lastModified);
            }
        }
        // getResponseCode() sends the request. Only an HTTP connection can answer 304.
        if (entry != null && conn instanceof HttpURLConnection
                && ((HttpURLConnection) conn).getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            synchronized (this) {
                notModifieds++;
                // Renews the stale entry's expiry and puts it back, in case it was evicted while
                // the request was out.
                entry.expires = expiryOf(conn, heuristicTTL);
                entries.put(uri, entry);
            }
            return entry.value;
        }

        // A parser failure is thrown before anything is stored, so any older entry stays as it
        // was.
        V value = parser.parse(readContent(conn));
        synchronized (this) {
            misses++;
            // getLastModified() gives 0 without the header, and the next revalidation then skips
            // If-Modified-Since.
            entries.put(uri, new Entry<>(value, conn.getHeaderField("ETag"), conn.getLastModified(), expiryOf(conn, heuristicTTL)));
        }
        return value;
    }

    public synchronized int size() {
        return entries.size();
    }

    /**
     * Empties the cache and resets the counters.
     */
    public synchronized void clear() {
        entries.clear();
        hits = 0;
        misses = 0;
        notModifieds = 0;
    }

    public synchronized int getHits() {
        return hits;
    }

    public synchronized int getMisses() {
        return misses;
    }

    public synchronized int getNotModifieds() {
        return notModifieds;
    }

    /**
     * The cached URIs, least recently used first, as a snapshot.
     */
    public synchronized List<URI> getCachedUris() {
        // A copy, so the caller can iterate it while the cache changes.
        return new ArrayList<>(entries.keySet());
    }

    private static byte[] readContent(URLConnection conn) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * max-age comes before Expires; "max-age=60" gives now + 60000. An unparsable max-age falls
     * back to Expires, and a missing Expires (0) falls back to the heuristic TTL.
     */
    private static long expiryOf(URLConnection conn, long heuristicTTL) {
        long now = System.currentTimeMillis();
        String cacheControl = conn.getHeaderField("Cache-Control");
        if (cacheControl != null) {
            for (String directive : cacheControl.split(",")) {
                directive = directive.trim();
                if (directive.startsWith("max-age=")) {
                    try {
                        return now + Long.parseLong(directive.substring(8).trim()) * 1000L;
                    } catch (NumberFormatException e) {
                        break;
                    }
                }
            }
        }
        long expires = conn.getExpiration();
        return expires > 0 ? expires : now + heuristicTTL;
    }
}
