package com.xk72.charles.gui.transaction.viewers.websocket;

import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Lists the WebSocket messages of one direction, one row per message: its time, its type and its
 * content as text.
 */
public class WebSocketBodyViewer extends AbstractWebSocketViewer {

    @Override
    public String getTitle() {
        return "WebSocket";
    }

    @Override
    protected ViewerComponent createViewer(final List<WebSocketMessage> messages) {
        JTable table = new JTable(new MessageTableModel(messages));
        configureTable(table);
        return new ViewerComponent(table);
    }

    private static final class MessageTableModel extends AbstractTableModel {
        /**
         * The column order must match the indexes in getValueAt: 0 is time, 1 is type, and
         * anything else is content.
         */
        private static final String[] COLUMNS = {"Time", "Type", "Content"};

        private final List<WebSocketMessage> messages;
        /**
         * SimpleDateFormat is not thread-safe, so each model keeps its own. Times use the default
         * time zone, e.g. "14:05:09".
         */
        private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

        MessageTableModel(List<WebSocketMessage> messages) {
            // The list is kept, not copied, and rows are read from it on each call.
            this.messages = messages;
        }

        @Override
        public int getRowCount() {
            return messages.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            WebSocketMessage message = messages.get(row);
            switch (column) {
                case 0:
                    // A message without a start time shows an empty cell.
                    return message.getStart() != null ? timeFormat.format(message.getStart()) : null;
                case 1:
                    return message.getType().getDisplayName();
                default:
                    return message.getStringContent();
            }
        }
    }
}
