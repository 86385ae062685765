package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.model.Transaction;

import java.io.StringReader;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Shows an XML body as a tree of its elements, with their attributes and text. A body that does
 * not parse gets the error view.
 */
public class XmlBodyViewer extends XmlViewer {

    @Override
    public String getTitle() {
        return "XML";
    }

    @Override
    protected ViewerComponent createViewer(Transaction transaction, int flags) {
        String text = getBodyText(transaction, flags);
        if (text == null) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // External DTDs and entities are never fetched.
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            // An unsupported attribute throws here and ends in the error view, like a parse
            // failure.
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            // Declared entity references stay as nodes rather than being replaced. createNode
            // skips such nodes, so their text does not appear.
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(text)));

            JTree tree = new JTree(new DefaultTreeModel(createNode(document.getDocumentElement())));
            // Expands the rows shown at first: the root and its children.
            for (int row = tree.getRowCount() - 1; row >= 0; row--) {
                tree.expandRow(row);
            }
            return new ViewerComponent(tree);
        } catch (Exception e) {
            return createErrorViewer(transaction, flags, e);
        }
    }

    /**
     * An element shows as its start tag with attributes; text and CDATA show trimmed, and blank
     * text, comments and processing instructions are left out.
     */
    private static DefaultMutableTreeNode createNode(Node element) {
        StringBuilder label = new StringBuilder("<").append(element.getNodeName());
        NamedNodeMap attributes = element.getAttributes();
        // getAttributes returns null for non-element nodes; the null check ends the loop at once
        // for those.
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            label.append(' ').append(attribute.getNodeName()).append("=\"").append(attribute.getNodeValue()).append('"');
        }
        label.append('>');

        DefaultMutableTreeNode node = new DefaultMutableTreeNode(label.toString());
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                node.add(createNode(child));
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Trimming turns "  hi \n" into "hi", and whitespace between elements becomes
                // empty, so it is skipped.
                String value = child.getNodeValue().trim();
                if (!value.isEmpty()) {
                    node.add(new DefaultMutableTreeNode(value));
                }
            }
        }
        return node;
    }
}
