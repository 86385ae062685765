/*
 * Shows the URIs currently held by a descriptor LruCache as a one-column, read-only Swing table.
 * The URI list is a snapshot taken in the constructor and on each refresh call, and refresh also
 * tells listeners that the whole table changed. Row count and cell values read only that snapshot,
 * so entries added to the cache later do not appear until refresh is called again.
 */
package com.xk72.charles.gui.settings;

import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.xk72.util.LruCache;

import java.net.URI;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class ProtobufSettingsPanel$CacheLocationsTableModel extends AbstractTableModel {
        private final LruCache<FileDescriptorSet, DescriptorValidationException> cache;
        private List<URI> cached;

        ProtobufSettingsPanel$CacheLocationsTableModel(LruCache<FileDescriptorSet, DescriptorValidationException> cache) {
            this.cache = cache;
            refresh();
        }

        public void refresh() {
            cached = cache.getCachedUris();
            fireTableDataChanged();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Any runtime failure, such as a row index past the end of the snapshot, makes the
            // cell null rather than throwing into the table's rendering code.
            try {
                URI uri = cached.get(rowIndex);
                switch (columnIndex) {
                    case 0: return uri.toString();
                }
            } catch (RuntimeException e) {
                return null;
            }
            return null;
        }

        @Override
        public int getRowCount() {
            return cached.size();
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
            return "Currently Cached Resources";
        }
    }
