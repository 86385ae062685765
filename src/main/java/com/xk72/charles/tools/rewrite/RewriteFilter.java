package com.xk72.charles.tools.rewrite;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * Applies the active rules of the active rewrite sets to the requests and responses at the
 * locations of each set: URL rules once the request URL is known, header rules on each header,
 * status rules on the response header, and body rules on the whole body, which is then buffered.
 */
final class RewriteFilter extends ProxyAdapter implements CharlesToolFilter {

    /**
     * Read by the rule appliers: whether each match is logged.
     */
    volatile boolean logEnabled;

    private final String tag;

    private volatile List<ActiveSet> sets = Collections.emptyList();

    RewriteFilter(String tag) {
        this.tag = tag;
    }

    /**
     * The sets and rules are copied into appliers, so edits to the configuration take effect at
     * the next update.
     */
    @Override
    public void update(Configuration configuration) {
        RewriteConfiguration rewriteConfiguration = (RewriteConfiguration) configuration;
        List<ActiveSet> updated = new ArrayList<>();
        for (RewriteSet set : rewriteConfiguration.getSets()) {
            if (set.isActive()) {
                ActiveSet activeSet = new ActiveSet(set);
                for (RewriteRule rule : set.getRules()) {
                    if (rule.isActive()) {
                        activeSet.rules.add(new ActiveRule(rule, new RewriteRuleApplier(this, rule)));
                    }
                }
                updated.add(activeSet);
            }
        }
        logEnabled = rewriteConfiguration.isDebugging();
        sets = updated;
    }

    void log(ProxyEvent event, String match, String action) {
        if (RewriteTool.LOG.isLoggable(Level.INFO)) {
            RewriteTool.LOG.info(tag + ": " + event + ": " + match + ": " + action);
        }
    }

    @Override
    public void receivedRequestURL(ProxyEvent event) {
        if (event.isTunnel()) {
            return;
        }
        boolean rewrote = false;
        for (ActiveSet set : sets) {
            if (set.set.matchLocation(event)) {
                for (ActiveRule rule : set.rules) {
                    if (isUrlRule(rule.type) && rule.applier.rewriteEvent(event)) {
                        rewrote = true;
                    }
                }
            }
        }
        if (rewrote) {
            event.addTag(tag);
        }
    }

    @Override
    public void receivedRequestHeader(ProxyEvent event) {
        rewriteHeader(event, event.getRequestHeader(), true);
    }

    @Override
    public void receivedRequest(ProxyEvent event) {
        if (event.isBufferRequestBody() && rewriteBody(event, event.getRequestHeader(), true)) {
            event.addTag(tag);
        }
    }

    @Override
    public void receivedResponseHeader(ProxyEvent event) {
        rewriteHeader(event, event.getResponseHeader(), false);
    }

    /**
     * Applies the header rules (and, for a response, the status rules) of the matching sets to the
     * header, and asks for the body to be buffered where a body rule applies.
     */
    private void rewriteHeader(ProxyEvent event, Fields header, boolean request) {
        if (event.isTunnel() || header == null) {
            return;
        }
        boolean rewrote = false;
        for (ActiveSet set : sets) {
            if (set.set.matchLocation(event)) {
                for (ActiveRule rule : set.rules) {
                    if (request ? !rule.rule.isMatchRequest() : !rule.rule.isMatchResponse()) {
                        continue;
                    }
                    if (isHeaderRule(rule.type) || !request && rule.type == RewriteRule.TYPE_RESPONSE_STATUS) {
                        if (rule.applier.applyToFields(event, header, request ? "request header" : "response header")) {
                            rewrote = true;
                        }
                    } else if (rule.type == RewriteRule.TYPE_BODY) {
                        if (request) {
                            event.setBufferRequestBody();
                        } else {
                            // The body is decoded so that the rule sees text rather than compressed
                            // bytes.
                            event.setBufferResponseBody();
                            event.setWantResponseBodyDecoded();
                        }
                    }
                }
            }
        }
        if (rewrote) {
            event.addTag(tag);
        }
    }

    @Override
    public void receivedResponse(ProxyEvent event) {
        if (event.isBufferResponseBody() && rewriteBody(event, event.getResponseHeader(), false)) {
            event.addTag(tag);
        }
    }

    /**
     * Rewrites the buffered body as text in the charset its headers give, and replaces the buffer
     * if any rule changed it.
     */
    private boolean rewriteBody(ProxyEvent event, Fields headers, boolean request) {
        byte[] buffer = event.getReceivingBuffer();
        if (buffer == null) {
            return false;
        }
        byte[] bytes = buffer;
        if (buffer.length != event.getReceivingBufferLength()) {
            bytes = new byte[event.getReceivingBufferLength()];
            System.arraycopy(buffer, 0, bytes, 0, bytes.length);
        }
        String charset = ContentTypeUtils.detectCharset(headers, bytes);
        String body;
        try {
            body = new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        String original = body;
        for (ActiveSet set : sets) {
            if (set.set.matchLocation(event)) {
                for (ActiveRule rule : set.rules) {
                    if (rule.type == RewriteRule.TYPE_BODY && (request ? rule.rule.isMatchRequest() : rule.rule.isMatchResponse())) {
                        body = rule.applier.rewriteBody(event, body);
                    }
                }
            }
        }
        if (body.equals(original)) {
            return false;
        }
        try {
            byte[] rewritten = body.getBytes(charset);
            event.setReceivingBuffer(rewritten);
            event.setReceivingBufferLength(rewritten.length);
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        return true;
    }

    private static boolean isUrlRule(int type) {
        return type == RewriteRule.TYPE_URL_HOST || type == RewriteRule.TYPE_URL_PATH || type == RewriteRule.TYPE_URL
                || type == RewriteRule.TYPE_URL_QUERY_ADD || type == RewriteRule.TYPE_URL_QUERY_MODIFY
                || type == RewriteRule.TYPE_URL_QUERY_REMOVE;
    }

    private static boolean isHeaderRule(int type) {
        return type == RewriteRule.TYPE_HEADER_ADD || type == RewriteRule.TYPE_HEADER_MODIFY || type == RewriteRule.TYPE_HEADER_REMOVE;
    }

    /**
     * Runs after the filters that map, block or spoof requests (orders 10 to 72).
     */
    @Override
    public int getOrder() {
        return 80;
    }

    private static final class ActiveSet {
        final RewriteSet set;
        final List<ActiveRule> rules = new ArrayList<>();

        ActiveSet(RewriteSet set) {
            this.set = set;
        }
    }

    private static final class ActiveRule {
        final RewriteRule rule;
        final int type;
        final RewriteRuleApplier applier;

        ActiveRule(RewriteRule rule, RewriteRuleApplier applier) {
            this.rule = rule;
            this.type = rule.getRuleType();
            this.applier = applier;
        }
    }
}
