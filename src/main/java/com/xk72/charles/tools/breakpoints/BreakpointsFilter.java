/*
 * Pauses proxied requests and responses that match enabled breakpoint rules until someone decides
 * what to do with them. update sorts the configured rules into a request list and a response list.
 * The header callbacks match an event against one of these lists, mark it with an attribute and
 * ask for its body to be buffered. The completion callbacks see the mark, copy the event into a
 * new Transaction, hand it to the tool and block the proxy thread until the hit is decided. A
 * skipped hit lets the event go on unchanged, an aborted one throws, and any other outcome writes
 * the transaction back into the event.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCopier;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.net.CategoryMatcher;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.proxy.http.HttpFields;
import com.proxy.http2.Http2Fields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

final class BreakpointsFilter extends ProxyAdapter implements CharlesToolFilter {

    private final BreakpointsTool tool;
    /**
     * Attribute key that carries the mark from an event's header callback to its completion
     * callback; only the value Boolean.TRUE counts as marked.
     */
    private static final String MARK_ATTRIBUTE = "Mark of the Breakpoint filter";

    /**
     * Both lists are null until update first runs, and each update replaces them with new lists.
     */
    private List<BreakpointsTool$BreakpointsConfiguration$Breakpoint> requestBreakpoints;
    private List<BreakpointsTool$BreakpointsConfiguration$Breakpoint> responseBreakpoints;

    public BreakpointsFilter(BreakpointsTool tool) {
        this.tool = tool;
    }

    @Override
    public final void update(Configuration configuration) {
        BreakpointsTool$BreakpointsConfiguration config = (BreakpointsTool$BreakpointsConfiguration) configuration;

        requestBreakpoints = new ArrayList<>();
        responseBreakpoints = new ArrayList<>();

        Iterator<BreakpointsTool$BreakpointsConfiguration$Breakpoint> iterator = config.getBreakpoints().iterator();
        while (iterator.hasNext()) {
            BreakpointsTool$BreakpointsConfiguration$Breakpoint breakpoint = iterator.next();
            // A rule flagged for both request and response goes into both lists; disabled rules
            // and rules with no location go into neither.
            if (breakpoint.isEnabled()) {
                if (breakpoint.getLocation() == null) {
                    continue;
                }
                if (breakpoint.isRequest()) {
                    requestBreakpoints.add(breakpoint);
                }
                if (breakpoint.isResponse()) {
                    responseBreakpoints.add(breakpoint);
                }
            }
        }
    }

    @Override
    public final int getOrder() {
        // Returns one below Integer.MAX_VALUE, the second highest order value an int can hold.
        return Integer.MAX_VALUE - 1;
    }

    /**
     * Writes the held transaction, which may have been edited, back into the live event. Only a
     * request hit (direction 1) rebuilds the request line in the transaction's header first. The
     * body is the request body for direction 1 and the response body for any other direction, and
     * it replaces the event's receiving buffer.
     */
    private void applyBreakpointEdits(BreakpointHit hit, ProxyEvent event) {
        Transaction transaction = hit.getTransaction();
        byte[] body = null;

        if (hit.getDirection() == 1) {
            boolean absoluteRequest = isAbsoluteRequest(event);

            HttpFields fields = (HttpFields) transaction.getRequestHeader();

            // The absolute form keeps the event's protocol, host and port and takes method, path
            // and version from the transaction; the other form takes every part from the
            // transaction, and the last argument tells setRequestFields which form is meant.
            if (absoluteRequest) {
                fields.setRequestFields(transaction.getMethod(), event.getProtocol(), event.getHost(), event.getPort(),
                        transaction.getFile(), transaction.getProtocolVersion(), true);
            } else {
                fields.setRequestFields(transaction.getMethod(),
                        transaction.getProtocol(), transaction.getHost(), transaction.getPort(), transaction.getFile(),
                        transaction.getProtocolVersion(), false);
            }

            body = transaction.getRequestBody();
        } else {
            body = transaction.getResponseBody();
        }

        event.setMethod(transaction.getMethod());
        event.setFile(transaction.getFile());
        event.setProtocolVersion(transaction.getProtocolVersion());
        // Headers are cloned, so the event gets its own header objects rather than the
        // transaction's.
        event.setRequestHeader(transaction.getRequestHeader() != null ? transaction.getRequestHeader().clone() : null);
        event.setResponseHeader(transaction.getResponseHeader() != null ? transaction.getResponseHeader().clone() : null);

        // A null body clears the buffer and sets its length to 0, so the old bytes are not sent.
        if (body != null) {
            event.setReceivingBuffer(body);
            event.setReceivingBufferLength(body.length);
        } else {
            event.setReceivingBuffer(null);
            event.setReceivingBufferLength(0);
        }
    }

    private static boolean isAbsoluteRequest(ProxyEvent event) {
        Fields fields = event.getRequestHeader();
        if (fields instanceof HttpFields && !(fields instanceof Http2Fields)) {
            try {
                String requestString = ((HttpFields) fields).getRequestString();
                return !requestString.startsWith("/");
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * A rule counts only if its location matches and its scheme is either empty or equal to the
     * event's method, ignoring case. For example, a rule with scheme "post" matches a POST event
     * but not a GET event. The first rule that qualifies ends the search.
     */
    private static boolean matchesBreakpoints(ProxyEvent event, List<BreakpointsTool$BreakpointsConfiguration$Breakpoint> breakpoints) {
        Collection<BreakpointsTool$BreakpointsConfiguration$Breakpoint> matching = CategoryMatcher.findMatches(event.toLocation(), breakpoints);
        if (!matching.isEmpty()) {
            for (BreakpointsTool$BreakpointsConfiguration$Breakpoint rule : matching) {
                if (rule.getScheme() == null || rule.getScheme().length() <= 0) {
                    return true;
                }
                if (event.getMethod() != null && event.getMethod().equalsIgnoreCase(rule.getScheme())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void copyTransactionToEvent(Transaction transaction, ProxyEvent event) {
        event.setMethod(transaction.getMethod());
        event.setFile(transaction.getFile());
        event.setProtocolVersion(transaction.getProtocolVersion());
        event.setRequestHeader(transaction.getRequestHeader() != null ? transaction.getRequestHeader().clone() : null);
        event.setResponseHeader(transaction.getResponseHeader() != null ? transaction.getResponseHeader().clone() : null);
    }

    @Override
    public final void receivedRequestHeader(ProxyEvent event) {
        // Matching happens at header time so the full body can be buffered before receivedRequest
        // runs; the mark links the two calls.
        if (matchesBreakpoints(event, requestBreakpoints)) {
            markEvent(event);
            event.setBufferRequestBody();
        }
    }

    @Override
    public final void receivedRequest(ProxyEvent event) throws ProxyException {
        if (isMarked(event)) {
            // The mark is cleared before the pause, so the event is held at most once in this
            // direction.
            clearMark(event);

            Transaction transaction = new Transaction();
            TransactionCopier.copy(transaction, event);
            transaction.setRequestBody(event.getReceivingBuffer());

            // Direction 1 marks a request hit and 2 a response hit; applyBreakpointEdits and the
            // frame both branch on this value.
            BreakpointHit hit = new BreakpointHit(transaction, 1);
            tool.scheduleBreakpoint(hit);

            // Blocks this proxy thread until another thread marks the hit decided and notifies it.
            awaitDecision(hit);

            // Abort is checked before skip: an aborted hit throws even if it is also skipped, and
            // a hit that is only skipped returns with the event as it was received.
            if (hit.isSkipped() || hit.isAborted()) {
                if (hit.isAborted()) {
                    throw new ProxyException("Request aborted by breakpoint");
                }
                return;
            }
            applyBreakpointEdits(hit, event);
        }
    }

    @Override
    public final void receivedResponseHeader(ProxyEvent event) {
        if (matchesBreakpoints(event, responseBreakpoints)) {
            markEvent(event);
            event.setBufferResponseBody();
            // Response hits also ask for the body to be decoded before it is buffered.
            event.setWantResponseBodyDecoded();
        }
    }

    @Override
    public final void receivedResponse(ProxyEvent event) throws ProxyException {
        if (isMarked(event)) {
            clearMark(event);

            Transaction transaction = new Transaction();
            TransactionCopier.copy(transaction, event);
            transaction.setResponseBody(event.getReceivingBuffer());

            BreakpointHit hit = new BreakpointHit(transaction, 2);
            tool.scheduleBreakpoint(hit);

            awaitDecision(hit);

            if (hit.isSkipped() || hit.isAborted()) {
                if (hit.isAborted()) {
                    throw new ProxyException("Response aborted by breakpoint");
                }
                return;
            }
            applyBreakpointEdits(hit, event);
        }
    }

    /**
     * Waits on the hit's own monitor and checks isDecided again after each wake-up, so spurious
     * wake-ups and interrupts go back to waiting. The deciding side has to set decided and call
     * notifyAll while holding the same lock, as ContinueBreakpointListener does.
     */
    private static void awaitDecision(BreakpointHit hit) {
        synchronized (hit) {
            while (!hit.isDecided()) {
                try {
                    hit.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void markEvent(ProxyEvent event) {
        event.setAttribute(BreakpointsFilter.MARK_ATTRIBUTE, Boolean.TRUE);
        // The tool's name is also added to the event as a tag.
        event.addTag(tool.getName());
    }

    private static void clearMark(ProxyEvent event) {
        event.removeAttribute(BreakpointsFilter.MARK_ATTRIBUTE);
    }

    private static boolean isMarked(ProxyEvent event) {
        return Boolean.TRUE.equals(event.getAttribute(BreakpointsFilter.MARK_ATTRIBUTE));
    }
}
