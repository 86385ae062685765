/*
 * Runs one find over a model node. It announces the search to its callback, builds a regex from
 * the options, and hands the regex, the where mask and an optional path to a ResultCollector. It
 * then tells the callback that no more batches will be added. The callback is told start before
 * anything else, and finish on a null node, an empty query or a runtime failure, so the dialog
 * receives a completion in those cases as well.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;
import com.xk72.util.RegexEscaper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class SearchJob {

    private final SearchCallback listener;
    private final FindOptions options;
    private final ModelNode node;

    static final ExecutorService executor;
    static final Semaphore permits;
    private static int maxResults;

    public SearchJob(SearchCallback listener, FindOptions options, ModelNode node) {
        this.listener = listener;
        this.options = options;
        this.node = node;
    }

    public final void execute() {
        this.listener.start(this.options);
        String query = this.options.getQuery();
        // A null node or a null or empty query skips the search. finish still posts a completion
        // with zero results, so the dialog shows "No results found." and re-enables Find.
        if(this.node != null && query != null && query.length() != 0) {
            try {
                boolean regex = this.options.isRegex();
                boolean matchCase = this.options.isCaseSensitive();
                boolean wholeWords = this.options.isWholeWords();
                Pattern pattern = compilePattern(query, regex, matchCase, wholeWords);
                ResultCollector collector = null;
                // Only PATH scope passes a path to the collector; every other scope passes null.
                if(this.options.getScope() == FindOptions.Scope.PATH) {
                    collector = new ResultCollector(this.options.getPath(), pattern, this.options.getWhere(), this.listener);
                } else {
                    collector = new ResultCollector((String) null, pattern, this.options.getWhere(), this.listener);
                }
                collector.collect(this.node);
                this.listener.completePhases();
            } catch (RuntimeException e) {
                this.listener.finish();
                throw e;
            }
        } else {
            this.listener.finish();
        }
    }

    private static Pattern compilePattern(String query, boolean regex, boolean matchCase, boolean wholeWords) {
        // This is only a capacity hint: the query length plus room for the two \b anchors. A wrong
        // guess just makes the buffer grow.
        int estimate = query.length() + 8;
        StringBuffer sb = new StringBuffer(estimate);
        // Whole-word mode wraps the pattern in \b anchors. For example, query "cat" becomes
        // \bcat\b, so "concat" no longer matches.
        if(wholeWords) {
            sb.append('\\').append('b');
        }
        if(regex) {
            sb.append(query);
        } else {
            // Non-regex queries go through RegexEscaper.escape rather than being compiled as
            // typed.
            sb.append(RegexEscaper.escape(query));
        }
        if(wholeWords) {
            sb.append('\\').append('b');
        }
        // 8 is MULTILINE; 74 adds CASE_INSENSITIVE and UNICODE_CASE
        byte defaultFlags;
        if(matchCase) {
            defaultFlags = 8;
        } else {
            defaultFlags = 74;
        }
        Pattern pattern = Pattern.compile(sb.toString(), defaultFlags);
        return pattern;
    }

    static
    {
        // 8 core threads and up to 16 in total, with an 8-task queue. Extra threads idle for 60
        // seconds are ended. When all threads are busy and the queue is full, CallerRunsPolicy
        // runs the task on the submitting thread.
        executor = new ThreadPoolExecutor(8, 16, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(8), new CallerRunsRejectHandler(), new ThreadPoolExecutor.CallerRunsPolicy());
        // Two permits, handed out in request order because fairness is on.
        permits = new Semaphore(2, true);
        maxResults = 100000;
    }
}
