/*
 * Model node holding a transaction the user can edit alongside the transaction it was copied from.
 * Start time, end time and location come from the untouched source. Sizes, duration and the
 * earliest and latest times come from the working transaction, whose parent link is kept pointing
 * back at this node by setTransaction and readObject.
 */
package com.xk72.charles.model;

import com.xk72.net.Location;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;

public class EditableTransaction extends ModelNode implements LeafNode, TransactionSourced {

    private static final long serialVersionUID = 1L;

    private Transaction source;
    private Transaction transaction;

    /**
     * Leaves both transactions null; the delegating getters throw NullPointerException until a
     * source and a transaction are set.
     */
    public EditableTransaction() { }
    public EditableTransaction(Transaction source) {
        super();
        this.source = source;
        // Clones the source and adopts the clone as the working transaction, which links the
        // clone's parent to this node.
        setTransaction((Transaction)source.clone());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // restore the transaction's parent reference after deserialisation
        if (transaction != null)
            transaction.parent = this;
    }

    public Transaction getSource() {
        return source;
    }
    public void setSource(Transaction source) {
        this.source = source;
    }

    public Transaction getTransaction() {
        return transaction;
    }
    public void setTransaction(Transaction transaction) {
        // Detaches the previous working transaction before replacing it, so it no longer names
        // this node as parent; passing null is accepted and leaves no working transaction.
        if (this.transaction != null)
            this.transaction.setParent(null);
        this.transaction = transaction;
        if (transaction != null) {
            transaction.setParent(null);
            transaction.setParent(this);
        }
    }

    @Override
    public Date getEndTime() {
        return source.getEndTime();
    }

    @Override
    public Date getStartTime() {
        return source.getStartTime();
    }

    /**
     * Returns null rather than a placeholder when no working transaction is set.
     */
    public String toString() {
        if (transaction != null)
            return transaction.toString();
        else
            return null;
    }

    public Location toLocation() {
        return getSource().toLocation();
    }

    public Date getEarliestStartTime() {
        return getTransaction().getEarliestStartTime();
    }

    public Date getLatestTime() {
        return getTransaction().getLatestTime();
    }

    public long getTotalRequestSize() {
        return getTransaction().getTotalRequestSize();
    }

    public long getTotalResponseSize() {
        return getTransaction().getTotalResponseSize();
    }

    public long getTotalSize() {
        return getTransaction().getTotalSize();
    }

    public long getHandshakeSize() {
        return getTransaction().getHandshakeSize();
    }

    public long getDuration() {
        return getTransaction().getDuration();
    }
}
