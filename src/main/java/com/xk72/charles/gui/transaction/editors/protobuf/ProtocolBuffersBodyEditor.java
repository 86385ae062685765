/*
 * Text editor for a protobuf body that turns edited text back into bytes for the transaction. A
 * document listener sets the dirty flag on any edit, and a swapper keeps that listener on the
 * pane's current document. Three calls share state here: createViewer records which transaction
 * and sequence index to write to, createView records the type settings and clears the flag, and
 * applyFilter uses all of these. applyFilter parses the text with the descriptor's TextFormat
 * rules, then writes it back as length-delimited binary messages, a single binary message or JSON
 * text, depending on the settings.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.protobuf.TypeResolver;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTextViewer;
import com.xk72.charles.model.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class ProtocolBuffersBodyEditor extends ProtobufTextViewer
{
    private static final Logger LOGGER = Logger.getLogger(ProtocolBuffersBodyEditor.class.getName());

    /**
     * Null until createViewer runs; while it is null, applyFilter writes nothing.
     */
    private Transaction transaction;
    private int sequenceIndex;
    /**
     * Supplies the descriptor, extension registry and output format that applyFilter uses to
     * rebuild the message.
     */
    private TypeResolver settings;
    /**
     * Volatile because document events may set it on a different thread from the one calling
     * applyFilter().
     */
    volatile boolean dirty = false;

    public ProtocolBuffersBodyEditor()
    {
        super(true);

        // Hook up a change listener to the underlying text component
        final DocumentChangeListener documentChangeListener = new DocumentChangeListener(this);
        // The listener is attached to the document present at construction; the swapper moves it
        // whenever the pane is given a new document, so edits stay tracked.
        textViewer.getEditorPane().getDocument().addDocumentListener(documentChangeListener);

        // User may reset the document, so we have to listen for any changes to this property
        textViewer.getEditorPane().addPropertyChangeListener("document", new DocumentListenerSwapper(this, documentChangeListener));
    }

    /**
     * Used to keep track of user edits.
     */
    private final class DocumentChangeListener implements DocumentListener
    {
        private final ProtocolBuffersBodyEditor owner;

        DocumentChangeListener(final ProtocolBuffersBodyEditor owner)
        {
            this.owner = owner;
        }

        @Override
        public final void insertUpdate(final DocumentEvent documentEvent)
        {
            owner.markDirty();
        }

        @Override
        public final void removeUpdate(final DocumentEvent documentEvent)
        {
            owner.markDirty();
        }

        @Override
        public final void changedUpdate(final DocumentEvent documentEvent)
        {
            owner.markDirty();
        }
    }

    /**
     * Called for every insert, remove or attribute change, so any edit at all makes applyFilter
     * reparse the text.
     */
    private void markDirty()
    {
        dirty = true;
    }

    @Override
    public final ViewerComponent createViewer(final Transaction transaction, final int sequenceIndex)
    {
        this.transaction = transaction;
        this.sequenceIndex = sequenceIndex;
        return super.createViewer(transaction, sequenceIndex);
    }

    @Override
    protected final ViewerComponent createView(final TypeResolver settings, final Transaction transaction)
    {
        this.settings = settings;
        final ViewerComponent viewerComponent = super.createView(settings, transaction);
        // Cleared after the super call, so document changes made while the view is built do not
        // leave the flag set.
        dirty = false;
        return viewerComponent;
    }

    /**
     * Parses the edited text and writes the message back to the transaction.
     *
     * @param quietSave if true, errors are only logged and not shown to the user
     * @return true if the operation succeeded
     */
    @Override
    public final boolean applyFilter(final boolean quietSave)
    {
        // If the inherited step fails, the body is left untouched and the failure is passed on.
        if (!super.applyFilter(quietSave))
            return false;

        // Unedited text is never reparsed, so a view that was only looked at keeps its original
        // bytes.
        if (this.transaction != null && dirty)
        {
            // The user has changed the message in the text area? Update the message from the text
            try
            {
                String value = textViewer.getEditorPane().getText();
                // Delimited bodies hold several messages, shown in one text area with a separator
                // line between them.
                if (settings.isDelimited())
                {
                    // We need to reconstruct the messages
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int i = 0;
                    final String end = "--------------------------------next message--------------------------------";
                    while (i < value.length())
                    {
                        final String messageText;
                        // The separator searched for is '>' + end + '<' + newline, starting at i;
                        // each text chunk ends just before the '>'.
                        final int nextMessageStartsAt = value.indexOf(">" + end + "<\n", i);
                        if (nextMessageStartsAt < 0)
                        {
                            messageText = value.substring(i);
                            i = value.length();
                        }
                        else
                        {
                            messageText = value.substring(i, nextMessageStartsAt);
                            // Skips the whole separator: the three characters '>', '<' and newline
                            // plus the length of end. For "a: 1\n>END<\nb: 2", the first chunk is
                            // "a: 1\n", i then points at "b: 2", and since no marker follows, that
                            // rest becomes the last chunk.
                            i = nextMessageStartsAt + 3 + end.length();
                        }
                        final Message.Builder builder = DynamicMessage.newBuilder(settings.getDescriptor());
                        final ExtensionRegistry extensionRegistry = settings.getTypeInfo().getExtensionRegistry();
                        TextFormat.merge(messageText, extensionRegistry, builder);
                        final Message message = builder.build();
                        // Each message is written with its varint length prefix, so the
                        // concatenated output can be read back one message at a time.
                        message.writeDelimitedTo(out);
                    }
                    // The body is replaced only after every chunk has parsed; one bad chunk leaves
                    // the whole body unchanged. Empty text skips the loop and stores an empty
                    // body.
                    setBody(transaction, sequenceIndex, out.toByteArray());
                } else
                {
                    // Parse a single message from the text
                    final Message.Builder builder = DynamicMessage.newBuilder(settings.getDescriptor());
                    TextFormat.merge(value, settings.getTypeInfo().getExtensionRegistry(), builder);
                    final Message message = builder.build();
                    // JSON bodies are printed as text against the settings' document instead of
                    // being stored as binary.
                    if (settings.isJson())
                    {
                        final String text = printJson(settings.getDocument(), message);
                        setBodyText(transaction, sequenceIndex, text);
                    } else
                        setBody(transaction, sequenceIndex, message.toByteArray());
                }
            } catch (final IOException e)
            {
                // TextFormat parse errors are IOExceptions, so malformed text lands here. The
                // error is always logged, shown only when quietSave is false, and the method
                // returns false.
                LOGGER.log(Level.WARNING, e.toString(), e);
                if (!quietSave)
                    CharlesContext.getInstance().error("Failed to parse and serialise Protobuf message: " + e.getMessage());
                return false;
            }
        }

        return true;
    }
}
