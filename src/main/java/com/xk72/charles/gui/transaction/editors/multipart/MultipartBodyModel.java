/*
 * Editable tree-table model over a parsed multipart body. It lets the name, content type and
 * filename of each part be edited, as well as the value of small parts, and turns table edits into
 * changes on the body. Adds, removes and moves go through the MultipartBody root, which returns
 * the affected index, and then fire the matching tree event so the table refreshes. The editor's
 * popup actions call these methods, and the editor later serializes the changed body.
 */
package com.xk72.charles.gui.transaction.editors.multipart;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.MimeTypes;
import com.xk72.charles.lib.multipart.MultipartNameValue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFileChooser;

public final class MultipartBodyModel extends com.xk72.charles.gui.transaction.viewers.multipart.MultipartTreeTableModel {
    /**
     * Upper limit for file parts read from disk, 128 * 1024 * 1024 = 134,217,728 bytes, checked
     * against the file length before reading.
     */
    private static final long MAX_FILE_SIZE = 128 * 1024 * 1024; // 128 MB
    
    public MultipartBodyModel(com.xk72.charles.lib.multipart.MultipartBody model) {
        super(model);
    }
    
    @Override
    public final boolean isCellEditable(Object node, int col) {
        // Only part nodes are editable, and the value column opens only for values under 1024
        // bytes, so a 1023-byte part can be edited as text but a 1024-byte part cannot.
        return node instanceof MultipartNameValue && (col == 0 || col == 1 || col == 2 || (col == 3 && ((byte[])((MultipartNameValue)node).getValue()).length < 1024));
    }
    
    @Override
    public final void setValueAt(Object aValue, Object node, int col) {
        if (node instanceof MultipartNameValue) {
            MultipartNameValue value = (MultipartNameValue)node;
            
            if (col == 0) {
                // A null name stays null, but an empty name is kept as an empty string, unlike
                // content type and filename.
                value.setName(aValue == null ? null : aValue.toString());
            } else if (col == 1) {
                value.setContentType(toNonEmptyString(aValue));
            } else if (col == 2) {
                value.setFilename(toNonEmptyString(aValue));
            } else if (col == 3) {
                // The typed text is turned into bytes with the charset that getCharset derives
                // from the part's current content type; a null value stays null.
                byte[] bytes = encodeValue(value.getContentType(), (String)aValue);
                value.setValue(bytes);
            }
        }
    }

    /**
     * Maps null and the empty string to null and returns any other text unchanged, so clearing a
     * cell removes the content type or filename.
     */
    private static String toNonEmptyString(Object o) {
        String s = o == null ? null : o.toString();
        if (s == null || s.isEmpty()) {
            s = null;
        }
        return s;
    }
    
    private byte[] encodeValue(String charset, String s) {
        return s == null ? null : com.xk72.charles.lib.ContentTypeUtils.toBytes(com.xk72.charles.lib.ContentTypeUtils.getCharset(charset), s);
    }
    
    public final void moveUp(int idx, MultipartNameValue value) {
        int newIdx = ((com.xk72.charles.lib.multipart.MultipartBody)root).moveUp(idx);
        // The body's moveUp returns the new index, or a negative value when nothing moved; the
        // event names both affected rows, with newIdx now holding value and idx holding whatever
        // part now sits there.
        if (newIdx >= 0) fireTreeNodesChanged(this, new Object[] { root }, new int[] { newIdx, idx }, new Object[] { value, getChild(root, idx) });
    }
    
    public final void moveDown(int idx, MultipartNameValue value) {
        int newIdx = ((com.xk72.charles.lib.multipart.MultipartBody)root).moveDown(idx);
        // Mirror of moveUp: the event lists idx with its new occupant and then newIdx with the
        // moved value.
        if (newIdx >= 0) fireTreeNodesChanged(this, new Object[] { root }, new int[] { idx, newIdx }, new Object[] { getChild(root, idx), value });
    }
    
    public final void removePart(MultipartNameValue value) {
        int idx = ((com.xk72.charles.lib.multipart.MultipartBody)root).remove(value);
        // No event is fired when remove returns a negative index.
        if (idx >= 0) fireTreeNodesRemoved(this, new Object[] { root }, new int[] { idx }, new Object[] { value });
    }
    
    public final void addTextPart() {
        // A new text part gets the name "name", the UTF-8 value "value" and no content type or
        // filename; the stored part is read back using the index that add returns.
        int idx = ((com.xk72.charles.lib.multipart.MultipartBody)root).add(new MultipartNameValue("name", "value".getBytes(StandardCharsets.UTF_8), null, null));
        MultipartNameValue newValue = ((com.xk72.charles.lib.multipart.MultipartBody)root).get(idx);
        fireTreeNodesInserted(this, new Object[] { root }, new int[] { idx }, new Object[] { newValue });
    }
    
    public final void addFilePart() {
        JFileChooser fc = FileChooserFactory.getFileChooser();
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int result = fc.showOpenDialog(null);
        // Cancelling or closing the chooser adds nothing.
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            // Paths that are not regular files, and files over the size limit, are rejected with
            // an error before any bytes are read.
            if (!file.isFile()) {
                CharlesContext.getInstance().error("Selected file is not a file.");
                return;
            }
            if (file.length() > MAX_FILE_SIZE) {
                CharlesContext.getInstance().error("Selected file exceeds the maximum file size of 128 MB");
                return;
            }
            try {
                byte[] bytes = Files.readAllBytes(file.toPath());
                // The content type comes from the MimeTypes lookup on the file, and the file's own
                // name becomes the filename, while the part name defaults to "name".
                String contentType = MimeTypes.getFileTypeMap().getContentType(file);

                int idx = ((com.xk72.charles.lib.multipart.MultipartBody)root).add(new MultipartNameValue("name", bytes, contentType, file.getName()));
                MultipartNameValue newValue = ((com.xk72.charles.lib.multipart.MultipartBody)root).get(idx);
                fireTreeNodesInserted(this, new Object[] { root }, new int[] { idx }, new Object[] { newValue });
            } catch (IOException e) {
                CharlesContext.getInstance().error("Error reading file", "Unexpected error reading content from selected file", e);
            }
        }
    }
}
