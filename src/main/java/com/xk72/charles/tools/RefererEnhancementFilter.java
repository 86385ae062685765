/*
 * Proxy filter that adds a Referer header to requests that lack one when their URL was earlier
 * seen referenced as a .swf file in an HTML page. While an HTML response body streams in, it scans
 * the text for .swf references, resolves each against the page URL and records the page URL in
 * refererCache, keyed by the resolved SWF URL string. A later request with no Referer looks up its
 * own URL there and, on a hit, gets the page URL as its Referer and is tagged with the tool's
 * name. Response bodies are asked for decoded, and a per-event buffer carries the tail of the body
 * across chunks.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.util.RegexEscaper;

import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RefererEnhancementFilter extends ProxyAdapter implements CharlesToolFilter {
    /**
     * Event attribute that holds the per-response StringBuffer of body text still being scanned.
     */
    private static final String BODY_ATTRIBUTE = "charles.SwfReferer.body";
    /**
     * Upper bound, 2048 characters, on the text kept between chunks.
     */
    private static final int MAX_BODY_LENGTH = 2 * 1024;
    /**
     * Shared by every event this filter handles; it maps resolved SWF URL strings to the page URL
     * that referenced them.
     */
    private final HashMap<String, URL> refererCache = new RefererEnhancementToolRefererEnhancementFilterClosure(this);

    private RefererEnhancementTool tool;

    public RefererEnhancementFilter(RefererEnhancementTool tool) {
        this.tool = tool;
    }

    /**
     * Configuration changes need no handling here.
     */
    @Override
    public final void update(Configuration configuration) {
    }

    @Override
    public final void receivedRequestHeader(ProxyEvent e) {
        // An existing Referer header is never replaced.
        if (e.getRequestHeader().get("Referer") == null) {
            URL url;
            try {
                url = e.toURL();
            } catch (Exception boo) {
                if (RefererEnhancementTool.LOG.isLoggable(Level.WARNING)) {
                    RefererEnhancementTool.LOG.warning("SwfReferer.receivedResponse: making url from \"" + e + "\": " + boo);
                }
                // Without a URL there is nothing to look up, so the request passes through
                // unchanged.
                return;
            }

            if (RefererEnhancementTool.LOG.isLoggable(Level.FINER)) {
                RefererEnhancementTool.LOG.finer("Looking up: " + url);
            }

            // Keys are URL strings, so only an exact match with the string form stored from new
            // URL(page, reference) is found.
            URL referer = refererCache.get(url.toString());
            if (referer != null) {
                e.getRequestHeader().addField("Referer", referer.toString());
                e.addTag(tool.getName());
            }
        }
    }

    @Override
    public final void receivedResponseHeader(ProxyEvent e) {
        // Asks for the body to be decoded so that receivingResponseBody scans readable text.
        e.setWantResponseBodyDecoded();
    }

    @Override
    public final void receivingResponseBody(ProxyEvent e, byte[] bytes, int byteCount) {
        String type = ContentTypeUtils.getMimeType(e.getResponseHeader());
        // Exact match only; any other type, or a missing Content-Type, skips the scan.
        if (type != null && type.equals("text/html")) {
            // The buffer is created on the first chunk and reused for later chunks of the same
            // response.
            StringBuffer body = (StringBuffer) e.getAttribute(BODY_ATTRIBUTE);
            if (body == null) {
                body = new StringBuffer();
                e.setAttribute(BODY_ATTRIBUTE, body);
            }

            URL url;
            try {
                url = e.toURL();
            } catch (Exception boo) {
                if (RefererEnhancementTool.LOG.isLoggable(Level.WARNING)) {
                    RefererEnhancementTool.LOG.warning("SwfReferer.receivedResponse: making url from \"" + e + "\": " + boo);
                }
                return;
            }

            // Each chunk is decoded on its own with the platform default charset.
            body.append(new String(bytes, 0, byteCount));

            // Case-insensitive; it captures a run of characters without =, quotes or angle
            // brackets that ends in .swf and is followed by a quote, whitespace or >, so
            // src="movies/intro.swf" captures movies/intro.swf.
            Matcher m = RegexEscaper.compile("([^=\"'<>]+\\.swf)[\"'\\s>]", Pattern.CASE_INSENSITIVE).matcher(body.toString());
            // The whole retained buffer is rescanned, so a reference still inside the kept tail is
            // found again and put again under the same key.
            while (m.find()) {
                String group = m.group(1);
                // A malformed reference is logged and skipped; later matches in the same chunk are
                // still stored.
                try {
                    // A relative reference resolves against the page URL, while an absolute one is
                    // kept as it is.
                    URL createdUrl = new URL(url, group);

                    if (RefererEnhancementTool.LOG.isLoggable(Level.FINER)) {
                        RefererEnhancementTool.LOG.finer("Storing: " + createdUrl);
                    }

                    // The page's own URL becomes the Referer value for that SWF.
                    refererCache.put(createdUrl.toString(), e.toURL());
                } catch (Exception boo) {
                    if (RefererEnhancementTool.LOG.isLoggable(Level.WARNING)) {
                        RefererEnhancementTool.LOG.warning("SwfReferer.receivedResponse: making swf url from \"" + group + "\": " + boo);
                    }
                }
            }

            // keep only the tail so a reference split across chunks can still be matched
            if (body.length() > MAX_BODY_LENGTH) {
                // A 2,500-character buffer loses its first 452 characters, keeping the last 2,048.
                body.delete(0, body.length() - MAX_BODY_LENGTH);
            }
        }
    }

    @Override
    public final int getOrder() {
        // Fixed order value reported to whatever sorts the tool filters.
        return 100;
    }
}
