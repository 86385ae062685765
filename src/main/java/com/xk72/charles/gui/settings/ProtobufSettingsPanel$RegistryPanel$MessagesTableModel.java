/*
 * Lists the message types known to the shared descriptor registry as a one-column table of full
 * names, optionally narrowed by a filter string. setFilter only stores the filter. The next
 * refresh call rebuilds the list from the registry and tells listeners that all rows changed. Cell
 * lookups read only that rebuilt list.
 */
package com.xk72.charles.gui.settings;

import com.google.protobuf.Descriptors.Descriptor;
import com.xk72.charles.gui.transaction.viewers.protobuf.AbstractProtocolBuffersViewer;
import com.xk72.protobuf.DescriptorRegistry;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class ProtobufSettingsPanel$RegistryPanel$MessagesTableModel extends AbstractTableModel {

        private DescriptorRegistry registry = AbstractProtocolBuffersViewer.getRegistry();
        private final List<Descriptor> messages = new ArrayList<>();
        private String filter = null;
        private final ProtobufSettingsPanel$RegistryPanel panel;

        public ProtobufSettingsPanel$RegistryPanel$MessagesTableModel(ProtobufSettingsPanel$RegistryPanel panel) {
            this.panel = panel;
            refresh();
        }

        /**
         * This does not reload the list, so the caller must call refresh afterwards for the new
         * filter to take effect.
         */
        public void setFilter(String filter) {
            this.filter = filter;
        }

        public void refresh() {
            messages.clear();
            // A null or empty filter keeps every message type.
            if (filter == null || filter.isEmpty()) {
                messages.addAll(registry.getDescriptors().getMessageTypes());
            } else {
                for (Descriptor message : registry.getDescriptors().getMessageTypes()) {
                    // Matching is a case-sensitive substring test on the full name. For example,
                    // "Order" matches "shop.Order" and "shop.OrderItem" but not "shop.order".
                    if (message.getFullName().contains(filter)) {
                        messages.add(message);
                    }
                }
            }
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return messages.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public String getColumnName(int column) {
            return "Messages";
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // An out-of-range row or any other runtime failure gives a null cell instead of an
            // exception.
            try {
                Descriptor message = messages.get(rowIndex);
                switch (columnIndex) {
                    case 0: return message.getFullName();
                }
            } catch (RuntimeException e) {
                return null;
            }
            return null;
        }
    }
