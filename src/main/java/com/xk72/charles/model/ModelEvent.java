package com.xk72.charles.model;

import java.util.EventObject;

/**
 * Change in the model tree. The source is the node that changed or whose children changed; the
 * subject is the child that was added or removed, or the node a peripheral change concerns. A
 * peripheral change (such as a new referee) does not change how the source itself is shown.
 */
public class ModelEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ModelNode subject;

    private final boolean peripheralChange;

    /**
     * No subject: the source itself changed, and not peripherally.
     */
    public ModelEvent(final ModelNode source) {
        this(source, null, false);
    }

    /**
     * An add or remove notice about the subject child.
     */
    public ModelEvent(final ModelNode source, final ModelNode subject) {
        this(source, subject, false);
    }

    public ModelEvent(final ModelNode source, final ModelNode subject, final boolean peripheralChange) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        this.subject = subject;
        this.peripheralChange = peripheralChange;
    }

    public ModelNode getSubject() {
        return subject;
    }

    public boolean isPeripheralChange() {
        return peripheralChange;
    }
}
