/*
 * Keeps one document listener attached to whichever Document an editor pane currently holds. It is
 * registered for the pane's "document" property, so on each change it detaches the listener from
 * the old document and attaches it to the new one.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

final class DocumentListenerSwapper implements PropertyChangeListener
{
    private final ProtocolBuffersBodyEditor owner;
    private DocumentListener listener;

    DocumentListenerSwapper(final ProtocolBuffersBodyEditor owner, final DocumentListener documentChangeListener)
    {
        this.owner = owner;
        this.listener = documentChangeListener;
    }

    @Override
    public final void propertyChange(final PropertyChangeEvent evt)
    {
        ((Document) evt.getOldValue()).removeDocumentListener(listener);
        ((Document) evt.getNewValue()).addDocumentListener(listener);
    }
}
