/*
 * Saves the decoded response bodies of selected tree nodes into a directory the user picks, with
 * one file per successful transaction. actionPerformed first finds the deepest node that is an
 * ancestor of every selected node. collectTransactions then gathers complete 2xx transactions, and
 * buildPath turns each one into a relative path from that ancestor down. Path clashes are resolved
 * by moving query-bearing transactions to names with the encoded query appended, then by asking
 * the user once how to treat any remaining duplicates. The file list and the file-to-transaction
 * map go to SaveTransactionsTask through BackgroundExecutor, with a progress monitor sized to the
 * file count.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.lib.ErrorMessages;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.util.BackgroundExecutor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

public class SaveTransactionsAction extends AbstractAction {

    /**
     * Limit in characters for one file name in buildPath and for the whole string returned by
     * appendQuery.
     */
    private static final int MAX_NAME_LENGTH = 200;

    private final ModelNode[] nodes;

    public SaveTransactionsAction(ModelNode node) {
        this(new ModelNode[]{node});
    }

    public SaveTransactionsAction(ModelNode nodes[]) {
        super("Save All…");
        this.nodes = nodes;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void actionPerformed(ActionEvent event) {
        if (nodes == null || nodes.length <= 0) {
            return;
        }

        // find the common ancestor of all of these nodes
        ModelNode common = nodes[0].getParent();
        while (common != null) {
            boolean fail = false;
            for (int i = 1; i < nodes.length; i++) {
                if (!isAncestor(common, nodes[i])) {
                    fail = true;
                    break;
                }
            }

            if (fail) {
                common = common.getParent();
            }
            else {
                break;
            }
        }

        List<Transaction> transactions = new ArrayList<Transaction>();
        // One visited map is shared across all selected nodes, so a transaction selected both
        // directly and through its folder is collected only once.
        Map<ModelNode, Boolean> visited = new HashMap<ModelNode, Boolean>();

        for (ModelNode node : nodes) {
            collectTransactions(transactions, visited, node);
        }

        try {
            JFileChooser fc = FileChooserFactory.getFileChooser();
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setDialogTitle("Select a directory to save into");
            fc.setApproveButtonText("Select");
            int result = fc.showOpenDialog((Component) event.getSource());
            if (result == JFileChooser.APPROVE_OPTION) {
                File directory = fc.getSelectedFile();
                if (directory.isDirectory()) {
                    // build a list of files which will be saved
                    List<File> files = new ArrayList<File>();
                    Map<File, Transaction> fileTransactionMap = new HashMap<File, Transaction>();

                    // The duplicate choice is kept for the rest of the loop, so the dialog appears
                    // at most once per save.
                    int duplicateAnswer = DUPLICATE_ASK;
                    
                    for (Transaction transaction : transactions) {
                        byte[] body = transaction.getDecodedResponseBody();
                        // Transactions without a decoded response body get no file at all.
                        if (body != null) {
                            String path = buildPath(common, transaction);
                            File file = new File(directory, path);

                            // A file already in the map means a path clash; a null value marks a
                            // base path whose earlier owner was moved to a query-qualified name.
                            if (fileTransactionMap.containsKey(file)) {
                                // if the previous mapped value was null then it is due to the existence of a
                                // query string on the previous transaction saved as a non-query string path
                                Transaction previousTransaction = fileTransactionMap.get(file);
                                if (previousTransaction != null && previousTransaction.getQuery() != null) {
                                    // move the previous transaction to a path including its query string
                                    File path1 = new File(directory, appendQuery(path, previousTransaction));
                                    // The earlier entry is replaced in place so list order holds,
                                    // and the base file is mapped to null so a later query-less
                                    // transaction can still claim it. For example, /a?x=1 followed
                                    // by /a?x=2 ends as "a" plus each encoded query, leaving "a"
                                    // free.
                                    files.set(files.indexOf(file), path1);
                                    fileTransactionMap.put(path1, previousTransaction);
                                    fileTransactionMap.put(file, null);
                                }

                                // this transaction should also be added at a query string path
                                if (transaction.getQuery() != null) {
                                    path = appendQuery(path, transaction);
                                    file = new File(directory, path);
                                }

                                // multiple transactions have the same mapped non-query string or already have a query string
                                if (fileTransactionMap.get(file) == null) {
                                    // get returns null both for an unmapped query path and for a
                                    // freed base path, so either case takes the slot.
                                    files.add(file);
                                    fileTransactionMap.put(file, transaction);
                                }
                                else {
                                    if (duplicateAnswer == DUPLICATE_ASK) {
                                        // Option indexes are 0 Save Last (YES_OPTION), 1 Save
                                        // First (NO_OPTION), 2 Save All and 3 Cancel; Cancel or
                                        // closing the dialog returns before anything is saved.
                                        int answer = ExtendedJOptionPane.showOptionDialog((Component) event.getSource(),
                                                "Multiple responses for the same file exist."+
                                                        "\""+file.getAbsolutePath()+"\" already exists.",
                                                "Duplicate Responses",
                                                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null,
                                                new String[]{"Save Last", "Save First", "Save All", "Cancel"}, "Save Last");
                                        if (answer == JOptionPane.YES_OPTION) {
                                            duplicateAnswer = DUPLICATE_SAVE_LAST;
                                        }
                                        else if (answer == JOptionPane.NO_OPTION) {
                                            duplicateAnswer = DUPLICATE_SAVE_FIRST;
                                        }
                                        else if (answer == 2) {
                                            duplicateAnswer = DUPLICATE_SAVE_ALL;
                                        }
                                        else {
                                            return;
                                        }
                                    }

                                    // Save First has no case: the existing mapping stays and this
                                    // transaction is dropped.
                                    switch (duplicateAnswer) {
                                        case DUPLICATE_SAVE_LAST:
                                            // The file is already in the files list, so only the
                                            // map changes and the task writes the newer
                                            // transaction there.
                                            fileTransactionMap.put(file, transaction);
                                            break;

                                        case DUPLICATE_SAVE_ALL:
                                            String namePart = file.getName();
                                            String extensionPart = "";

                                            // The counter goes before the last dot, so
                                            // "index.html" becomes "index1.html", then
                                            // "index2.html", until the name is unmapped; a name
                                            // without a dot gets the number at its end.
                                            int dotIndex = namePart.lastIndexOf('.');
                                            if (dotIndex != -1) {
                                                extensionPart = namePart.substring(dotIndex);
                                                namePart = namePart.substring(0, dotIndex);
                                            }

                                            int counter = 1;
                                            while (fileTransactionMap.containsKey(file)) {
                                                file = new File(file.getParentFile(), namePart+(counter)+extensionPart);
                                                counter++;
                                            }

                                            files.add(file);
                                            fileTransactionMap.put(file, transaction);
                                            break;
                                    }
                                }
                            }

                            else {
                                files.add(file);
                                fileTransactionMap.put(file, transaction);
                            }
                        }
                    }

                    // The monitor's maximum equals the number of files queued.
                    ProgressMonitor monitor = new ProgressMonitor((Component) event.getSource(), "Saving files…", "", 0, files.size());
                    BackgroundExecutor.execute(new SaveTransactionsTask(this, files, monitor, fileTransactionMap, event));
                }
                else {
                    ExtendedJOptionPane.showAlert((Component) event.getSource(), "Invalid directory selected. Please select a directory to save into.", "Save All", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        catch (IOException exc) {
            // Any IOException raised inside the try block is reported in an error dialog and
            // nothing is queued.
            ExtendedJOptionPane.showException((Component) event.getSource(), exc, "Save All", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Recurses from Path nodes into their children and keeps Transaction nodes whose status is
     * COMPLETE and whose response code is 200–299, since integer division by 100 gives 2. Nodes
     * that are neither Path nor Transaction add nothing, and visited stops any node from being
     * handled twice.
     */
    private static void collectTransactions(List<Transaction> transactions, Map<ModelNode, Boolean> visited, ModelNode node) {
        if (!visited.containsKey(node)) {
            visited.put(node, Boolean.TRUE);

            if (node instanceof Path) {
                for (ModelNode child : ((Path) node).getChildren()) {
                    collectTransactions(transactions, visited, child);
                }
            }
            else if (node instanceof Transaction) {
                Transaction transaction = (Transaction) node;
                if (transaction.getStatus() == ProxyEventStatus.COMPLETE && transaction.getResponseStatus() / 100 == 2) {
                    // 2xx success response
                    transactions.add(transaction);
                }
            }
        }
    }

    /**
     * Walks from the transaction up to common, prepending one segment per level, so the segment
     * nearest common ends up first. A transaction gives its suggested filename, or "index.html"
     * when that is empty, cut to 200 characters. A host gives its name plus "_" and the port when
     * the port is not -1, and a path gives its path name; host and path segments end in "/" and
     * pass through ErrorMessages.encodeFileName. Example before encoding: a host on port 8080,
     * then path "api", then transaction "list.json" gives "<host>_8080/api/list.json".
     */
    private static String buildPath(ModelNode common, ModelNode node) {
        StringBuffer result = new StringBuffer();

        while (node != common) {
            if (node instanceof Transaction) {
                String baseName = SaveBodyAction.suggestedFilename((Transaction) node);
                if (baseName.length() == 0) {
                    baseName = "index.html";
                }

                if (baseName.length() > MAX_NAME_LENGTH) {
                    baseName = baseName.substring(0, MAX_NAME_LENGTH);
                }

                result.insert(0, baseName);
            }
            else if (node instanceof Host) {
                Host host = (Host) node;
                String hostPath = host.getHostName()+(host.getPort() != -1 ? "_"+host.getPort() : "")+"/";
                result.insert(0, ErrorMessages.encodeFileName(hostPath, true));
            }
            else if (node instanceof Path) {
                String pathName = ((Path) node).getPathName()+"/";
                result.insert(0, ErrorMessages.encodeFileName(pathName, true));
            }

            node = node.getParent();
        }

        return result.toString();
    }

    /**
     * Climbs from node until it meets common or passes the root, so it is true when node is common
     * itself and false whenever common is null.
     */
    private static boolean isAncestor(ModelNode common, ModelNode node) {
        while (node != common && node != null) {
            node = node.getParent();
        }

        return node != null;
    }

    /**
     * Appends "?" and the query, encoded with the flag false, then cuts the whole string,
     * directory segments included, to 200 characters.
     */
    private static String appendQuery(String path, Transaction transaction) {
        String path1 = path+ErrorMessages.encodeFileName("?"+transaction.getQuery(), false);
        if (path1.length() > MAX_NAME_LENGTH) {
            path1 = path1.substring(0, MAX_NAME_LENGTH);
        }

        return path1;
    }

    /**
     * States held in duplicateAnswer; DUPLICATE_ASK means the user has not yet chosen.
     */
    private static final int DUPLICATE_ASK = 0;
    private static final int DUPLICATE_SAVE_LAST = 1;
    private static final int DUPLICATE_SAVE_FIRST = 2;
    private static final int DUPLICATE_SAVE_ALL = 3;

}
