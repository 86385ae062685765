/*
 * Backs the registry table with the descriptor files held by the shared DescriptorRegistry, one
 * row per descriptor, showing its name. Adding a row opens a file chooser. The chosen file is then
 * loaded straight into the registry, the array is reloaded and the new row's index is found by
 * name. Removing rows deletes those descriptors from the registry and reloads once. Cells cannot
 * be edited, and the File-based row accessors are not supported.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.EditableTableModel;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.transaction.viewers.protobuf.AbstractProtocolBuffersViewer;
import com.xk72.charles.lib.CertificateFileFilter;
import com.xk72.protobuf.DescriptorInfo;
import com.xk72.protobuf.DescriptorRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;

class ProtobufSettingsPanel$RegistryPanel$RegistryTableModel extends AbstractTableModel implements EditableTableModel<File> {

        private DescriptorRegistry registry = AbstractProtocolBuffersViewer.getRegistry();
        private DescriptorInfo[] descriptors;
        private final ProtobufSettingsPanel$RegistryPanel panel;

        public ProtobufSettingsPanel$RegistryPanel$RegistryTableModel(ProtobufSettingsPanel$RegistryPanel panel) {
            this.panel = panel;
            refreshDescriptors();
        }

        // Reloads the descriptors and fires row events for the changed range
        private void refreshDescriptors() {
            // Rows up to the smaller count are marked updated, and the extra rows are reported as
            // deleted or inserted. For example, going from 5 rows to 3 updates rows 0 to 2 and
            // deletes rows 3 to 4, and going from 3 to 5 updates 0 to 2 and inserts 3 to 4.
            int oldCount = descriptors == null ? 0 : descriptors.length;
            descriptors = registry.getDescriptors().getDescriptors();
            final int newCount = descriptors.length;
            if (newCount < oldCount) {
                fireTableRowsUpdated(0, newCount - 1);
                fireTableRowsDeleted(newCount, oldCount - 1);
            } else if (newCount > oldCount) {
                fireTableRowsUpdated(0, oldCount - 1);
                fireTableRowsInserted(oldCount, newCount - 1);
            } else {
                fireTableRowsUpdated(0, oldCount - 1);
            }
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
            switch (column) {
                case 0: return "Descriptor";
            }
            return null;
        }

        @Override
        public int getRowCount() {
            return descriptors.length;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            DescriptorInfo descriptor = descriptors[rowIndex];
            switch (columnIndex) {
                case 0: return descriptor.name;
            }
            return null;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        @Override
        public File newRow() {
            // The chooser starts on files with the "desc" extension but still offers all files.
            // Cancelling returns null, which addRow turns into -1.
            final JFileChooser jfc = FileChooserFactory.getFileChooser();
            jfc.setAcceptAllFileFilterUsed(true);
            FileFilter filter = new CertificateFileFilter("desc");
            jfc.addChoosableFileFilter(filter);
            jfc.setFileFilter(filter);
            int rc = jfc.showOpenDialog(panel);
            if (rc == JFileChooser.APPROVE_OPTION) {
                return jfc.getSelectedFile();
            }
            return null;
        }

        @Override
        public int addRow(File resource) {
            if (resource == null) return -1;
            try {
                // The stream is closed before the array is reloaded, whether or not the registry
                // accepts the file.
                try (InputStream is = new FileInputStream(resource)) {
                    registry.addDescriptor(resource.getName(), is);
                }
                refreshDescriptors();
                // The descriptor is registered under the file's name, so the first row with that
                // name is returned as the new row's model index.
                for (int i = 0; i < descriptors.length; i++) {
                    if (resource.getName().equals(descriptors[i].name)) {
                        return i;
                    }
                }
                return -1;
            } catch (Exception e) {
                panel.ctx.error("Error", "Error adding descriptor " + resource.getName() + ".  The most likely reason for this error is that the uploaded file is not a valid descriptor or is missing required dependencies.  You can upload any required descriptors first and then retry.", e);
            }
            return -1;
        }

        @Override
        public boolean isRemovable(int rowIndex) {
            // Rows 0 and 1 always report as not removable, and every later row can be removed.
            if (rowIndex > 1) {
                return true;
            }
            return false;
        }

        @Override
        public void removeRows(int[] viewRows, int[] rows) {
            // The array is reloaded only after the loop, so each model index still points at the
            // descriptor it had when the rows were picked. A failed removal is reported and the
            // loop carries on with the remaining rows.
            for (int i : rows) {
                DescriptorInfo descriptor = descriptors[i];
                try {
                    registry.removeDescriptor(descriptor);
                } catch (Exception e) {
                    panel.ctx.error("Error", "Error deleting descriptor " + descriptor.name + ".  The most likely reason for this error is that the descriptor you attempted to delete contains definitions required by one of the remaining descriptors.", e);
                }
            }
            refreshDescriptors();
        }

        @Override
        public File getRowAt(int rowIndex) {
            // Rows here can be added and removed but cannot be read back, replaced, reordered or
            // listed as File values. Each of these methods throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public void setRowAt(int rowIndex, File certificate) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int[] moveRows(int[] rows, int direction) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<File> getRows() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setRows(List<File> rows) {
            throw new UnsupportedOperationException();
        }
    }
