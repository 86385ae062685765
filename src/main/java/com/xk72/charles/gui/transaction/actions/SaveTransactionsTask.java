package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

final class SaveTransactionsTask implements Runnable {

    private List files;
    private ProgressMonitor monitor;
    private Map transactionsByFile;
    final ActionEvent event;
    private SaveTransactionsAction action;

    SaveTransactionsTask(final SaveTransactionsAction action, final List files, final ProgressMonitor monitor, final Map transactionsByFile, final ActionEvent e) {
        this.files = files;
        this.monitor = monitor;
        this.transactionsByFile = transactionsByFile;
        this.event = e;
    }

    public final void run() {
        int transactionIndex = 0;
        int numResponses = 0;
        // Once Replace All sets this, every later existing file is overwritten without asking.
        boolean saveAll = false;
        try {
            Iterator iterator = files.iterator();
            saveLoop:
            while (iterator.hasNext() && !monitor.isCanceled()) {
                final File filename = (File) iterator.next();
                final Transaction transaction;
                transaction = (Transaction) transactionsByFile.get(filename);
                // Counted before the write, so progress is 1-based and includes skipped files.
                transactionIndex++;

                monitor.setProgress(transactionIndex);
                monitor.setNote(transaction.getFileName());

                if (!saveAll && filename.exists()) {
                    final String[] buttons = {"Replace All", "Replace", "Skip", "Cancel"};
                    final String message = "A file named \"" + filename.getAbsolutePath() + "\" already exists.";
                    // Button indexes: 0 Replace All, 1 Replace, 2 Skip, 3 Cancel; a closed dialog
                    // falls through to default and the file is skipped.
                    final int option = ExtendedJOptionPane.chooseOption((Component) event.getSource(), message, "Replace Existing File", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, buttons, "Replace All");
                    switch (option) {
                        case 0:
                            saveAll = true;
                            break;
                        case 1:
                            break;
                        case 2:
                            continue;
                        case 3:
                            // Leaves the while loop entirely; files already written stay counted.
                            break saveLoop;
                        default:
                            continue;
                    }
                }
                final byte[] body = transaction.getDecodedResponseBody();
                // Creates any missing parent folders so the output stream can open the file.
                filename.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(filename)) {
                    fos.write(body);
                    fos.flush();
                }
                numResponses++;
            }
        } catch (IOException e) {
            SwingUtilities.invokeLater(new SaveAllErrorTask(this, e));
        } finally {
            monitor.close();
        }

        // Also reached after a cancel or an I/O error, so stopping early before any write also
        // shows the no-responses alert.
        if (numResponses == 0) {
            SwingUtilities.invokeLater(new NoResponsesSaveTask(this));
        }
    }
}
