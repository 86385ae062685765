/*
 * Tracks one validator run over a captured response as it moves through its states. Most setters
 * store the value and then call changed, which raises a model event carrying this node so that the
 * views can redraw. The time, name and location methods all read the source transaction, so they
 * need a non-null source and will follow any later setSource.
 */
package com.xk72.charles.validator;

import com.xk72.charles.model.LeafNode;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionSourced;
import com.xk72.net.Location;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One response sent to a validator: its type ("markup", "feed" or "css"), whether the run is
 * complete, failed or valid, the counts and the messages. Each change is announced to the model
 * listeners so the session views follow the run.
 */
public class ValidatorTransaction extends ModelNode implements TransactionSourced, LeafNode {

    private static final long serialVersionUID = 1L;

    /**
     * Not final, because setSource can replace it after construction.
     */
    private Transaction source;
    private final String type;
    private boolean complete;
    private boolean failed;
    private boolean valid;
    private Exception exception;
    /**
     * Stored apart from the message lists; nothing here keeps them equal to the list sizes.
     */
    private int errorCount;
    private int warningCount;
    /**
     * Until a setter runs, getErrors and getWarnings return an immutable empty list rather than
     * null.
     */
    private List<ValidatorMessage> errors = Collections.emptyList();
    private List<ValidatorMessage> warnings = Collections.emptyList();

    public ValidatorTransaction(Transaction source, String type) {
        this.source = source;
        this.type = type;
    }

    @Override
    public Transaction getSource() {
        return source;
    }

    public void setSource(Transaction source) {
        this.source = source;
        changed();
    }

    public String getType() {
        return type;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
        changed();
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
        changed();
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
        changed();
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
        changed();
    }

    public int getWarningCount() {
        return warningCount;
    }

    public void setWarningCount(int warningCount) {
        this.warningCount = warningCount;
        changed();
    }

    public List<ValidatorMessage> getErrors() {
        return errors;
    }

    public void setErrors(List<ValidatorMessage> errors) {
        this.errors = errors;
        changed();
    }

    public List<ValidatorMessage> getWarnings() {
        return warnings;
    }

    public void setWarnings(List<ValidatorMessage> warnings) {
        this.warnings = warnings;
        changed();
    }

    /**
     * Raises one event per setter call. A run that sets both counts and both lists raises four
     * events.
     */
    private void changed() {
        fireModelListenerModelChanged(new ModelEvent(this));
    }

    @Override
    public Date getStartTime() {
        return source.getStartTime();
    }

    @Override
    public Date getEndTime() {
        return source.getEndTime();
    }

    /**
     * A leaf has no children to widen its span, so its earliest and latest times are the source's
     * start and end.
     */
    @Override
    public Date getEarliestStartTime() {
        return source.getStartTime();
    }

    @Override
    public Date getLatestTime() {
        return source.getEndTime();
    }

    /**
     * Uses the source's text and location, so the tree rows and selections point at the validated
     * response.
     */
    @Override
    public String toString() {
        return source.toString();
    }

    @Override
    public Location toLocation() {
        return source.toLocation();
    }
}
