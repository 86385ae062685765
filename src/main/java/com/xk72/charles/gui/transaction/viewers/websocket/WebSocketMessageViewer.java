/*
 * Shows a transaction's WebSocket messages as a styled HTML conversation inside a scrolling panel.
 * setNodes collects the messages into a shared list, builds XHTML with date dividers and
 * per-message divs, loads it into the panel and then clears the list. Stylesheet requests use the
 * local resource prefix and are served by the custom user agent. A notice above the messages
 * appears when the transaction reports dropped messages, and the scroll position is kept or pinned
 * to the bottom across refreshes of the same transaction.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.ModelNodeView;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufViewerSupport;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.xhtmlrenderer.simple.xhtml.XhtmlNamespaceHandler;

public class WebSocketMessageViewer implements ModelNodeView {
    /**
     * Used as the document base URI, so the relative stylesheet link resolves to a URI the local
     * resource user agent recognizes.
     */
    private static final String LOCAL_RESOURCE_PREFIX = "resource://local/";

    private final JComponent noticePanel;
    final SelectAwareXHTMLPanel htmlPanel;
    private final JComponent rootPanel;
    private Transaction transaction;
    /**
     * Reused as a buffer: filled by the transaction on each render and emptied once the HTML is
     * built.
     */
    private List<WebSocketMessage> messages = new ArrayList<>();
    /**
     * SimpleDateFormat keeps mutable state, so each formatter is locked while in use.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("EEEE d MMMM yyyy");
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public WebSocketMessageViewer() {
        htmlPanel = new WebSocketHtmlPanel(this, new LocalResourceUserAgent(this));
        final JScrollPane scrollPane = new JScrollPane(htmlPanel);
        UIUtils.clearScrollPaneBorder(scrollPane);

        final JTextPane noticeText = new JTextPane();
        noticeText.setText("Old messages have been dropped from this record because of the configured WebSocket message limit.");
        centerText(noticeText);
        noticeText.setEditable(false);
        noticeText.setFocusable(false);
        noticeText.setOpaque(false);

        final JPanel innerNoticePanel = new JPanel(new GridLayout(1, 1));
        innerNoticePanel.add(noticeText);
        innerNoticePanel.setBorder(FormUtils.titledBorder(""));

        noticePanel = new JPanel(new GridLayout(1, 1));
        noticePanel.add(innerNoticePanel);
        // The outer padding copies the scroll pane's border insets so the notice lines up with the
        // message area.
        noticePanel.setBorder(new EmptyBorder(scrollPane.getBorder().getBorderInsets(scrollPane)));

        rootPanel = new JPanel(new BorderLayout());
        rootPanel.add(noticePanel, BorderLayout.NORTH);
        rootPanel.add(scrollPane, BorderLayout.CENTER);

        rootPanel.putClientProperty("myClientProperty", this);
    }

    /**
     * The alignment covers only the text present when called, so it must run after the text is
     * set.
     */
    private static void centerText(JTextPane textPane) {
        final StyledDocument doc = textPane.getStyledDocument();
        final SimpleAttributeSet center = new SimpleAttributeSet();
        StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
        doc.setParagraphAttributes(0, doc.getLength(), center, false);
    }

    @Override
    public final Component getComponent() {
        return rootPanel;
    }

    @Override
    public final void setNodes(ModelNode[] nodes) {
        // Only the first node is shown; it must be a Transaction.
        final Transaction newTransaction = (Transaction) nodes[0];

        boolean shouldScrollToEnd = false;
        Rectangle oldRect = null;

        // Check if we are scrolled to end.
        if (this.transaction == newTransaction) {
            oldRect = htmlPanel.getVisibleRect();
            // Counts as at the end when the visible bottom is within 50 pixels of the panel
            // height, for example y 700 plus height 260 gives 960, which is at least 1000 minus
            // 50.
            shouldScrollToEnd = (oldRect.y + oldRect.height) >= htmlPanel.getHeight() - 50;
        }
        else {
            // A different transaction keeps no scroll state, so its view stays where the new
            // document puts it.
            this.transaction = newTransaction;
        }

        // Fetch messages
        transaction.collectWebSocketMessages(messages);

        // Update HTML
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><link rel='stylesheet' type='text/css' href='websocket.css'/></head><body>");
        // iterate over messages
        sb.append("<div class='messages'>");
        String lastDateDisplayed = null;
        Date previousDate = null; // fallback for a message without any time
        for (WebSocketMessage message : messages) {
            // A message without a start time reuses the previous message's date; if the first
            // message has none, the date and time show as "NULL".
            Date messageDate = message.getStart() != null ? message.getStart() : previousDate;
            previousDate = messageDate;
            String date = formatDate(messageDate);
            // A date divider is emitted only when the formatted day changes, so messages from one
            // day share a single heading.
            if (!date.equals(lastDateDisplayed)) {
                // we need to print a date divider
                lastDateDisplayed = date;
                sb.append("<div class='date'><p>").append(lastDateDisplayed).append("</p></div>");
            }
            // Lower-cased enum names become CSS classes, giving for example "message client text"
            // for styling and for double-click selection.
            String fromClass = message.getSource().name().toLowerCase();
            String typeClass = message.getType().name().toLowerCase();
            sb.append("<div class=\"message-wrapper\">");
            sb.append("<div class='message ").append(fromClass).append(" ").append(typeClass).append("'>");
            sb.append("<p class='time'>").append(formatTime(messageDate)).append("</p>");
            sb.append("<p class='type'>").append(message.getType().getDisplayName()).append("</p>");
            // Content is HTML-escaped so message text cannot break the generated markup.
            sb.append("<p class='content'>").append(ProtobufViewerSupport.escapeHtml(message.getStringContent())).append("</p>");
            sb.append("</div>");
            sb.append("</div>");
        }
        sb.append("</div>");

        sb.append("</body></html>");

        // Clearing here keeps the shared list empty for the next render instead of accumulating
        // messages.
        this.messages.clear();

        String html = sb.toString();
        htmlPanel.setDocumentFromString(html, LOCAL_RESOURCE_PREFIX, new XhtmlNamespaceHandler());

        // Update notice panel
        noticePanel.setVisible(Boolean.TRUE.equals(transaction.getWebSocketMessagesDropped()));

        if (shouldScrollToEnd) {
            // Scrolling to a very large y pins the view to the bottom now, and the queued task
            // repeats this after the new document has been laid out.
            htmlPanel.scrollRectToVisible(new Rectangle(0, Integer.MAX_VALUE, 0, 0));
            SwingUtilities.invokeLater(new ScrollToEndTask(this));
        }
        else if (oldRect != null) {
            // Restoring the old visible rectangle keeps the reader's place when they were not at
            // the end.
            htmlPanel.scrollRectToVisible(oldRect);
        }
    }

    /**
     * Produces the same markup as setNodes, filling and then clearing the shared message list.
     */
    private String buildHtml(Transaction transaction) {
        transaction.collectWebSocketMessages(messages);
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><link rel='stylesheet' type='text/css' href='websocket.css'/></head><body>");
        sb.append("<div class='messages'>");
        String lastDateDisplayed = null;
        Date previousDate = null; // fallback for a message without any time
        for (WebSocketMessage message : messages) {
            Date messageDate = message.getStart() != null ? message.getStart() : previousDate;
            previousDate = messageDate;
            String date = formatDate(messageDate);
            if (!date.equals(lastDateDisplayed)) {
                // we need to print a date divider
                lastDateDisplayed = date;
                sb.append("<div class='date'><p>").append(lastDateDisplayed).append("</p></div>");
            }
            String fromClass = message.getSource().name().toLowerCase();
            String typeClass = message.getType().name().toLowerCase();
            sb.append("<div class=\"message-wrapper\">");
            sb.append("<div class='message ").append(fromClass).append(" ").append(typeClass).append("'>");
            sb.append("<p class='time'>").append(formatTime(messageDate)).append("</p>");
            sb.append("<p class='type'>").append(message.getType().getDisplayName()).append("</p>");
            sb.append("<p class='content'>").append(formatContent(message.getStringContent())).append("</p>");
            sb.append("</div>");
            sb.append("</div>");
        }
        sb.append("</div>");
        sb.append("</body></html>");
        messages.clear();
        return sb.toString();
    }

    private String formatDate(Date date) {
        // A null date prints as "NULL" instead of reaching the formatter.
        if (date == null) {
            return "NULL";
        }
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }

    private String formatTime(Date time) {
        if (time == null) {
            return "NULL";
        }
        synchronized (timeFormat) {
            return timeFormat.format(time);
        }
    }

    private static String formatContent(String content) {
        return ProtobufViewerSupport.escapeHtml(content);
    }

    @Override
    public final void clear() {
        // An empty document is loaded with the same base URI and namespace handler used for real
        // content.
        htmlPanel.setDocumentFromString("<html></html>", LOCAL_RESOURCE_PREFIX, new XhtmlNamespaceHandler());
    }

    @Override
    public final String getTitle() {
        return "WebSocket";
    }

    @Override
    public final boolean isAvailable() {
        // Always reported as available; whether it applies to a transaction is decided elsewhere.
        return true;
    }
}
