/*
 * Collects the transactions in a selection that can be validated, then posts each one's response
 * body to a validator service on a background thread and records the outcome on its
 * ValidatorTransaction. perform fills a ValidatorSession and calls the subclass's prepareSession
 * before starting run. Subclasses hear of progress through onTransactionDone after each handled
 * transaction and through onValidationDone once at the end. When response capture is enabled, each
 * original request is first repeated to get a fresh body. All requests go through one
 * RepeatContext, and beforeRequest keeps them out of the recording.
 */
package com.xk72.charles.validator;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.RawPostBody;
import com.xk72.charles.lib.UrlEncodedFormBodyBuilder;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.lib.PostBody;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.charles.lib.multipart.MultipartFormBodyBuilder;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCopier;
import com.xk72.charles.model.TransactionSummaryComparator;
import com.xk72.charles.repeat.AbstractRepeater;
import com.xk72.charles.repeat.RepeatContext;
import com.xk72.proxy.EventSource;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.proxy.http.HttpFields;
import com.xk72.util.BackgroundExecutor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sends each selected markup, feed or CSS response to the matching public W3C validator, one after
 * another on a background thread. It records the validity, the counts and the messages on each
 * ValidatorTransaction. Each service address can be set with a system property
 * (charles.validator.markup.url, charles.validator.feed.url, charles.validator.css.url).
 */
public abstract class ValidationTask extends AbstractRepeater implements Runnable {
    private static final String MARKUP_URL = "https://validator.w3.org/nu/";
    private static final String FEED_URL = "http://validator.w3.org/feed/check.cgi";
    private static final String CSS_URL = "http://jigsaw.w3.org/css-validator/validator";
    /**
     * Event attribute from which run reads response bodies, both for re-fetched originals and for
     * validator replies.
     */
    static final String RESPONSE_BODY_ATTRIBUTE = ValidationTask.class.getName() + ".RESPONSE_BODY";
    /**
     * Pause between consecutive requests; none is taken before the first.
     */
    private static final long REQUEST_DELAY_MS = 1000L;
    /**
     * Wrapped selections in sorted order; run validates them in this order.
     */
    private List<ValidatorTransaction> transactions;
    protected ValidatorSession session;

    /**
     * Set through enableResponseCapture; when true, run repeats each original request instead of
     * using its recorded response.
     */
    private boolean responseCaptured;

    public ValidationTask(ModelNode[] nodes) {
        // Each wrapper is tagged markup, feed or css by the group it came from, and that tag later
        // chooses the service, the body encoding and the kind of reply expected.
        TransactionGroups groups = new TransactionGroups();
        groups.collect(nodes);

        transactions = new ArrayList<>();
        addTransactions(groups.getMarkupTransactions(), "markup");
        addTransactions(groups.getFeedTransactions(), "feed");
        addTransactions(groups.getCssTransactions(), "css");
        Collections.sort(transactions, new TransactionSummaryComparator());
    }

    private void addTransactions(List<Transaction> list, String str) {
        for (Transaction transaction : list) {
            transactions.add(new ValidatorTransaction(transaction, str));
        }
    }

    /**
     * @return true so long as there was at least one valid transaction selected
     */
    public final boolean perform() {
        // prepareSession runs after every transaction has been added and before run starts, so a
        // subclass sees the full session. With an empty list nothing is started and the user gets
        // an error message instead.
        if (!transactions.isEmpty()) {
            session = new ValidatorSession();
            for (ValidatorTransaction transaction : transactions) {
                session.addValidatorTransaction(transaction);
            }
            prepareSession();
            BackgroundExecutor.execute(this);
            return true;
        }
        CharlesContext.getInstance().error("The selection did not contain any responses that are able to be validated.");
        return false;
    }

    /**
     * Hook called once by perform on the calling thread, after the session is filled.
     */
    protected abstract void prepareSession();

    @Override
    protected final void beforeRequest(Transaction transaction, EventSource str, ProxyEvent proxyEvent) {
        super.beforeRequest(transaction, str, proxyEvent);
        // Requests sent by this task are tagged with the don't-record attribute and their response
        // bodies are buffered; run then reads bodies from RESPONSE_BODY_ATTRIBUTE.
        proxyEvent.setAttribute("com.xk72.charles.ProxyManager.DONT_RECORD", Boolean.TRUE);
        proxyEvent.setBufferResponseBody();
    }

    /**
     * Checked before each transaction; returning false ends the loop early, though the finally
     * block still closes the context and calls onValidationDone.
     */
    protected boolean shouldValidate() {
        return true;
    }

    /**
     * Called on the background thread after a transaction is marked complete, whether it passed,
     * failed or could not be sent.
     */
    protected abstract void onTransactionDone();

    /**
     * Called once at the end of run, even when the loop ends early or throws.
     */
    protected abstract void onValidationDone();

    @Override
    public void run() {
        // count rises on every path that calls onTransactionDone, and any value above zero
        // triggers the delay.
        int count = 0;
        int size = transactions.size();
        RepeatContext repeatSession = new RepeatContext(false);
        repeatSession.getProxy().addListener(new ResponseCompletionHandler());
        try {
            for (ValidatorTransaction transaction : transactions) {
                if (!shouldValidate()) {
                    break;
                }
                // Transactions with no parent are skipped silently: they are not counted, not
                // completed and not reported through onTransactionDone.
                if (transaction.getParent() == null) {
                    continue;
                }
                // The delay goes only between requests, so three transactions give two one-second
                // waits. An interrupt just ends the wait early.
                if (count > 0) {
                    try {
                        Thread.sleep(ValidationTask.REQUEST_DELAY_MS);
                    } catch (InterruptedException ignored) {
                    }
                }
                String content = null;
                // With capture on, the original request is sent again and a copy holding the
                // buffered body replaces the source, so the Content-Type used for markup below
                // also comes from the fresh response.
                if (isResponseCaptured()) {
                    Transaction src = transaction.getSource();
                    ProxyEvent resp;
                    try {
                        resp = execute(src, repeatSession);
                    } catch (IOException e) {
                        // Each failure path marks the transaction failed and complete, counts it
                        // and reports it before moving on, so one failing transaction does not
                        // stop the rest.
                        transaction.setFailed(true);
                        transaction.setException(e);
                        transaction.setComplete(true);
                        count++;
                        onTransactionDone();
                        continue;
                    } catch (ProxyException e) {
                        transaction.setFailed(true);
                        transaction.setException(e);
                        transaction.setComplete(true);
                        count++;
                        onTransactionDone();
                        continue;
                    }
                    Transaction dest = new Transaction();
                    TransactionCopier.copy(dest, resp);
                    dest.setResponseBody((byte[]) resp.getAttribute(RESPONSE_BODY_ATTRIBUTE));
                    content = dest.getDecodedResponseBodyAsString();
                    transaction.setSource(dest);
                } else {
                    Transaction source = transaction.getSource();
                    content = source.getDecodedResponseBodyAsString();
                }

                URL url;
                PostBody post;
                try {
                    // The type tag picks the request shape. Markup posts the raw body under its
                    // own Content-Type and asks for GNU text output, while feed and CSS send form
                    // fields asking for SOAP 1.2 output, CSS with the css3 profile.
                    if (transaction.getType().equals("markup")) {
                        url = UrlUtil.parseURL(System.getProperty("charles.validator.markup.url", MARKUP_URL) + "?out=gnu");
                        post = new RawPostBody(transaction.getSource().getResponseHeader().get("Content-Type"), content);
                    } else if (transaction.getType().equals("feed")) {
                        url = UrlUtil.parseURL(System.getProperty("charles.validator.feed.url", FEED_URL));
                        UrlEncodedFormBodyBuilder form = new UrlEncodedFormBodyBuilder();
                        form.setCharset("UTF-8");
                        form.addParameter("rawdata", content);
                        form.addParameter("manual", "1");
                        form.addParameter("output", "soap12");
                        post = form;
                    } else if (transaction.getType().equals("css")) {
                        url = UrlUtil.parseURL(System.getProperty("charles.validator.css.url", CSS_URL));
                        MultipartFormBodyBuilder multipart = new MultipartFormBodyBuilder();
                        multipart.setCharset("UTF-8");
                        multipart.addParameter("text", content);
                        multipart.addParameter("output", "soap12");
                        multipart.addParameter("profile", "css3");
                        post = multipart;
                    } else {
                        throw new IllegalArgumentException("Invalid ValidatorTransaction type: " + transaction.getType());
                    }
                } catch (MalformedURLException e) {
                    // The validator URLs are constants or start-up settings, so this points to a
                    // programming or configuration error rather than to a per-transaction failure.
                    throw new IllegalStateException("Invalid validator URL", e);
                }

                HttpFields headerFields = new HttpFields();
                headerFields.setField("Content-Type", post.getContentType());

                // Content-Length must match the encoded body, so it is set only after getBytes
                // succeeds.
                byte[] requestBody;
                try {
                    requestBody = post.getBytes();
                } catch (IOException e) {
                    transaction.setFailed(true);
                    transaction.setException(e);
                    transaction.setComplete(true);
                    count++;
                    onTransactionDone();
                    continue;
                }

                headerFields.setField("Content-Length", String.valueOf(requestBody.length));
                headerFields.setField("Host", url.getHost());
                headerFields.setField("User-Agent", "Charles/" + CharlesContext.getInstance().getVersionName());
                headerFields.setField("Connection", "close");

                // The validator call is built as a new transaction and sent through the same
                // repeater and context as the re-fetch.
                Transaction request = new Transaction();
                request.setProtocol("http");
                request.setURL(url);
                request.setMethod("POST");
                request.setProtocolVersion("HTTP/1.1");
                request.setRequestHeader(headerFields);
                request.setRequestBody(requestBody);

                ProxyEvent response;
                try {
                    response = execute(request, repeatSession);
                } catch (ProxyException e) {
                    transaction.setFailed(true);
                    transaction.setException(e);
                    transaction.setComplete(true);
                    count++;
                    onTransactionDone();
                    continue;
                } catch (IOException e) {
                    transaction.setFailed(true);
                    transaction.setException(e);
                    transaction.setComplete(true);
                    count++;
                    onTransactionDone();
                    continue;
                }

                // Only a complete event with status 200 is read; anything else marks the
                // transaction failed with no exception attached.
                if (response.getStatus() == ProxyEventStatus.COMPLETE) {
                    int status = ((HttpFields) response.getResponseHeader()).getResponseStatus();
                    if (status == 200) {
                        // Validity and counts come from the service's headers first. A missing
                        // count header makes parseInt throw, which is ignored, and the counts are
                        // then filled from the parsed messages below; if the error count fails,
                        // the warning count is skipped too.
                        String validatorStatus = response.getResponseHeader().get("X-W3C-Validator-Status");
                        transaction.setValid(validatorStatus != null && validatorStatus.equalsIgnoreCase("valid"));
                        String errorCount = response.getResponseHeader().get("X-W3C-Validator-Errors");
                        String warningCount = response.getResponseHeader().get("X-W3C-Validator-Warnings");
                        try {
                            transaction.setErrorCount(Integer.parseInt(errorCount));
                            transaction.setWarningCount(Integer.parseInt(warningCount));
                        } catch (NumberFormatException ignored) {
                        }

                        byte[] responseBody = (byte[]) response.getAttribute(RESPONSE_BODY_ATTRIBUTE);

                        try {
                            ValidatorResultParser vrp;
                            // A text/plain reply is the GNU output requested for markup, and any
                            // other type is parsed as SOAP.
                            if ("text/plain".equals(ContentTypeUtils.getMimeType(response.getResponseHeader()))) {
                                vrp = new GnuOutputParser();
                            } else { // assume SOAP payload
                                vrp = new SoapResultParser();
                            }
                            String body = ContentTypeUtils.decodeBody(response.getResponseHeader(), responseBody);
                            vrp.parse(response.toURL(), body);

                            transaction.setWarnings(vrp.getWarnings());
                            transaction.setErrors(vrp.getErrors());
                            // if the header was not set, set the warning/error count based on the number of parsed messages
                            if (warningCount == null) {
                                transaction.setWarningCount(vrp.getWarnings().size());
                            }
                            if (errorCount == null) {
                                transaction.setErrorCount(vrp.getErrors().size());
                            }
                            // if the header was not present, work out whether it was valid from the number of parsed messages
                            if (validatorStatus == null) {
                                // Without a status header, the result counts as valid only when no
                                // warnings and no errors were parsed, so a single warning makes it
                                // invalid.
                                transaction.setValid(vrp.getWarnings().isEmpty() && vrp.getErrors().isEmpty());
                            }

                        } catch (ValidatorException e) {
                            // A parse or decode failure marks the transaction failed, but it still
                            // falls through to be completed, counted and reported below.
                            transaction.setFailed(true);
                            transaction.setException(e);
                        } catch (IOException e) {
                            transaction.setFailed(true);
                            transaction.setException(e);
                        }
                    } else {
                        transaction.setFailed(true);
                    }
                } else {
                    transaction.setFailed(true);
                }
                transaction.setComplete(true);

                count++;
                onTransactionDone();
            }
        } finally {
            // Runs even when the loop throws, for example on a malformed service URL, so the
            // context is always closed and subclasses always hear of the end.
            repeatSession.close();
            onValidationDone();
        }
    }

    private boolean isResponseCaptured() {
        return responseCaptured;
    }

    /**
     * run reads this flag for each transaction rather than once, so setting it before perform
     * gives the whole run one mode.
     */
    public final void enableResponseCapture(boolean b) {
        this.responseCaptured = b;
    }
}
