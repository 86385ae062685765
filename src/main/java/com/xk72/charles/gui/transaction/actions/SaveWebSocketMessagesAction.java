/*
 * Writes each data message of one WebSocket transaction to its own file in a directory the user
 * picks. actionPerformed asks for the directory and names each file from transactionBaseName and a
 * running sequence number via messageFileName. It counts files that already exist and asks once
 * before replacing them. It then hands the list to SaveWebSocketMessagesTask through
 * BackgroundExecutor, with a progress monitor sized to the list.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.lib.ErrorMessages;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.websocket.WebSocketMessage;
import com.xk72.util.BackgroundExecutor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

public class SaveWebSocketMessagesAction extends AbstractAction {

    private final Transaction transaction;

    public SaveWebSocketMessagesAction(Transaction transaction) {
        super("Save WebSocket Messages…");

        this.transaction = transaction;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (transaction == null) {
            return;
        }

        JFileChooser fc = FileChooserFactory.getFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Select a directory to save into");
        fc.setApproveButtonText("Select");
        int result = fc.showOpenDialog((Component) event.getSource());
        // Cancelling or closing the chooser ends the action with no message.
        if (result != JFileChooser.APPROVE_OPTION) {
	        return;
        }
        
        File directory = fc.getSelectedFile();
        if (!directory.isDirectory()) {
            ExtendedJOptionPane.showAlert((Component) event.getSource(), "Invalid directory selected. Please select a directory to save into.", "Save All", JOptionPane.ERROR_MESSAGE);
	        return;
        }
        
        List<WebSocketMessage> messages = transaction.getWebSocketMessages();
        String baseName = transactionBaseName(transaction);

        int replaceCount = 0;
        File firstReplace = null;
        List<WebSocketMessageFile> files = new ArrayList<WebSocketMessageFile>(messages.size());
        int n = 0;
        // Control messages are skipped and use no sequence number, so data messages are numbered
        // without gaps from 1.
        for (WebSocketMessage message : messages) {
            if (message.getType().isControl()) {
                continue;
            }

            File file;
            switch (message.getSource()) {
                case CLIENT:
                    file = new File(directory, messageFileName(baseName, ++n, message));
                    break;

                case SERVER:
                    file = new File(directory, messageFileName(baseName, ++n, message));
                    break;

                default:
                    file = new File(directory, (String) null);
                    break;
            }

            // replaceCount counts clashes, and firstReplace ends as the last clash found; it is
            // shown only when exactly one clash exists.
            if (file.exists()) {
                replaceCount++;
                firstReplace = file;
            }

            files.add(new WebSocketMessageFile(file, message));
        }

        if (replaceCount > 0) {
            int answer;
            if (replaceCount == 1) {
                answer = ExtendedJOptionPane.showOptionDialog((Component) event.getSource(),
                        "A file named \"" + firstReplace.getName() + "\" already exists.",
                        "Replace Existing File",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null,
                        new String[]{"Replace", "Cancel"}, "Replace");
            }
            else {
                answer = ExtendedJOptionPane.showOptionDialog((Component) event.getSource(),
                        replaceCount + " files already exist and will be replaced.",
                        "Replace Existing Files",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null,
                        new String[]{"Replace All", "Cancel"}, "Replace All");
            }

            // Only the Replace button (index 0, which equals YES_OPTION) proceeds; Cancel or
            // closing the dialog returns without replacing the existing files.
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
        }

        // This is checked after the replace prompt; with no data messages replaceCount is 0, so
        // the user sees only this alert.
        if (files.isEmpty()) {
            ExtendedJOptionPane.showAlert((Component) event.getSource(), "No messages were found to save.", "Save All", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        ProgressMonitor monitor = new ProgressMonitor((Component) event.getSource(), "Saving files…", "", 0, files.size());
        BackgroundExecutor.execute(new SaveWebSocketMessagesTask(this, files, monitor, event));
    }
    
    /**
     * Takes the text after the last '/' of the request path, or the whole path when it has no
     * slash; an empty result falls back to the encoded host name. The name is cut to 32 characters
     * before ErrorMessages.encodeFileName, so the encoded result may differ in length. For
     * example, "/chat/socket" gives "socket" before encoding.
     */
    private static String transactionBaseName(Transaction transaction) {
        String path = transaction.getPath();
        int lastSlash = path.lastIndexOf('/');

        String baseName = path.substring(lastSlash + 1);
        if (baseName.isEmpty()) {
            baseName = ErrorMessages.encodeFileName(transaction.getHost(), false);
        }
        else if (baseName.length() > SaveWebSocketMessagesAction.MAX_NAME_LENGTH) {
            String name1 = baseName.substring(0, SaveWebSocketMessagesAction.MAX_NAME_LENGTH);
            baseName = ErrorMessages.encodeFileName(name1, false);
        }
        else {
            baseName =  ErrorMessages.encodeFileName(baseName, false);
        }

        return baseName;
    }

    /**
     * Builds the base name, an underscore, a six-digit zero-padded sequence number, "_client" or
     * "_server" (other sources get no tag), and ".txt" for TEXT or ENCODED_TEXT, otherwise ".bin".
     * For example, base "socket", sequence 7 and a server text message give
     * "socket_000007_server.txt"; sequences above 999999 simply gain digits.
     */
    private static String messageFileName(String baseName, int sequence, WebSocketMessage message) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(baseName);
        buffer.append('_');
        buffer.append(String.format("%06d", sequence));
        switch (message.getSource()) {
            case CLIENT:
                buffer.append("_client");
                break;

            case SERVER:
                buffer.append("_server");
                break;
        }

        switch (message.getType()) {
            case TEXT:
            case ENCODED_TEXT:
                buffer.append(".txt");
                break;

            default:
                buffer.append(".bin");
                break;
        }

        return buffer.toString();
    }

    /**
     * Limit of 32 characters for the base name, separate from the 200 used by
     * SaveTransactionsAction.
     */
    private static final int MAX_NAME_LENGTH = 32;

}
