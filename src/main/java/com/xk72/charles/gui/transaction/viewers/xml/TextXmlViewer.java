package com.xk72.charles.gui.transaction.viewers.xml;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.AntiAliasingJEditorPane;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.JEditorPane;
import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.bounce.text.xml.XMLFoldingMargin;

/**
 * Shows an XML body as indented text in a highlighting pane with a folding margin. Text that does
 * not parse as XML is shown as it is.
 */
public class TextXmlViewer extends XmlViewer {

    private final boolean format;
    private final JEditorPane textPane;
    private final XMLFoldingMargin foldingMargin;

    public TextXmlViewer() {
        this(true);
    }

    protected TextXmlViewer(boolean format) {
        this.format = format;
        // The pane and folding margin are created once and reused for every transaction this
        // viewer shows.
        textPane = new AntiAliasingJEditorPane();
        textPane.setEditable(false);

        try {
            foldingMargin = new XMLFoldingMargin(textPane);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        UIUtils.setupXmlEditorPane(textPane, true);
    }

    @Override
    public String getTitle() {
        return "XML Text";
    }

    @Override
    protected final ViewerComponent createViewer(Transaction transaction, int flags) {
        String text = getBodyText(transaction, flags);
        if (text == null) {
            return null;
        }
        if (format) {
            text = formatXml(text);
        }

        UIUtils.updateLineWrapping(textPane, true);
        textPane.setText(text);
        // Moving the caret to the start makes the new text show from the top.
        textPane.setSelectionStart(0);
        textPane.setSelectionEnd(0);
        textPane.invalidate();

        boolean showLineNumbers = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().isShowLineNumbers();
        // The folding margin is attached only when line numbers are on in the user interface
        // settings. That setting is read on each call.
        return new ViewerComponent(textPane, showLineNumbers ? foldingMargin : null);
    }

    @Override
    public final void addMouseListener2(MouseListener listener) {
        textPane.addMouseListener(listener);
    }

    /**
     * Re-serialises the document with two-space indentation; the text is returned unchanged if it
     * is not well-formed XML. External DTDs and stylesheets are never fetched.
     */
    private static String formatXml(String text) {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            // If the factory rejects one of these attributes, the IllegalArgumentException is
            // caught below and the text is shown unformatted.
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            // Keep the declaration only when the body had one.
            if (!text.trim().startsWith("<?xml")) {
                // Leading whitespace is ignored but case is not, so a body starting with "<?XML"
                // counts as having no declaration.
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            StringWriter out = new StringWriter();
            // With no stylesheet, the transformer copies the input as it is; only the output
            // properties change its layout.
            transformer.transform(new StreamSource(new StringReader(text)), new StreamResult(out));
            return out.toString();
        } catch (TransformerException | IllegalArgumentException e) {
            return text;
        }
    }
}
