package com.xk72.charles.gui.transaction.actions;

import java.awt.event.ActionEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

final class SaveWebSocketMessagesTask implements Runnable {

    private ProgressMonitor monitor;
    private List messages;
    final ActionEvent event;
    private SaveWebSocketMessagesAction action;

    SaveWebSocketMessagesTask(final SaveWebSocketMessagesAction action, final List messages, final ProgressMonitor monitor, final ActionEvent e) {
        this.messages = messages;
        this.monitor = monitor;
        this.event = e;
    }

    public final void run() {
        try {
            final Iterator iterator;
            int messageIndex = 0;
            iterator = messages.iterator();
            while (iterator.hasNext() && !monitor.isCanceled()) {
                final WebSocketMessageFile messageFile = (WebSocketMessageFile) iterator.next();
                monitor.setProgress(++messageIndex);
                monitor.setNote(messageFile.file.getName());

                byte[] content;
                if ((content = messageFile.message.getContent()) == null) {
                    // A message with no content still produces a file, left empty.
                    content = new byte[0];
                }

                // Passing false truncates any existing file instead of appending to it.
                try (final FileOutputStream fos = new FileOutputStream(messageFile.file, false)) {
                    fos.write(content);
                }

                if (messageFile.message.getEnd() != null) {
                    messageFile.file.setLastModified(messageFile.message.getEnd().getTime());
                }
            }
        } catch (IOException e) {
            SwingUtilities.invokeLater(new SaveWebSocketErrorTask(this, e));
        } finally {
            monitor.close();
        }
    }
}
