package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.gui.transaction.TransactionEditorPanel;
import com.xk72.charles.gui.transaction.frames.DeferredViewHolder;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

/**
 * Shows the breakpoint hit being decided in editor tabs, with buttons to decide it: Abort fails the
 * message, Continue sends it unchanged and Execute sends it with the edits of the selected tab.
 * Subclasses create the editors and add them to the tabs.
 */
public abstract class BreakpointQueue extends DeferredViewHolder {

    /**
     * Subclasses must set these before anything is displayed. display and clear use singleEditor
     * without a null check; dualEditor may stay null.
     */
    protected TransactionEditorPanel singleEditor;
    protected TransactionEditorPanel dualEditor;
    protected final JTabbedPane tabs = new JTabbedPane();
    private final JPanel panel;

    protected BreakpointQueue(NodeSelector selector) {
        super(selector);

        panel = new JPanel(FormUtils.createFormLayout());
        panel.add(tabs, "push, grow");

        final JPanel buttonPanel = new JPanel(new MigLayout("center,ins 0", "[]", "[]"));
        final JButton abortButton = new JButton("Abort");
        final JButton continueButton = new JButton("Continue");
        final JButton executeButton = new JButton("Execute");
        // The MigLayout tags let the layout place the three buttons in the platform's usual order
        // for cancel, other and finish.
        buttonPanel.add(abortButton, "tag cancel, split");
        buttonPanel.add(continueButton, "tag other");
        buttonPanel.add(executeButton, "tag finish");
        panel.add(buttonPanel);

        abortButton.addActionListener(e -> abort());
        continueButton.addActionListener(new ContinueBreakpointListener(this));
        executeButton.addActionListener(e -> execute());
        // Lets Execute become the root pane's default button, so Enter can execute.
        executeButton.setDefaultCapable(true);
    }

    @Override
    public Component getComponent() {
        return panel;
    }

    @Override
    public boolean accepts(Object o) {
        return o instanceof BreakpointHit;
    }

    /**
     * The editors edit the hit's transaction in the hit's direction: 1 the request, 2 the response.
     */
    @Override
    protected void display(Object value) {
        final BreakpointHit hit = (BreakpointHit) value;
        singleEditor.setTransaction(hit.getTransaction(), hit.getDirection());
        if (dualEditor != null) {
            dualEditor.setTransaction(hit.getTransaction(), hit.getDirection());
        }
    }

    @Override
    protected void populateMenu(ViewMenu viewMenu) {
    }

    @Override
    public void clear() {
        super.clear();
        singleEditor.clear();
        if (dualEditor != null) {
            dualEditor.clear();
        }
    }

    /**
     * Writes the edits of the selected tab into the hit's transaction and lets the message go on. An
     * edit that cannot be applied leaves the hit waiting.
     */
    final void execute() {
        final BreakpointHit hit = (BreakpointHit) getCurrent();
        if (hit == null) {
            return;
        }
        final boolean applied;
        // The dual editor's edits count only while its tab is showing. Any other tab applies the
        // single editor's edits.
        if (dualEditor != null && tabs.getSelectedComponent() == dualEditor.getComponent()) {
            applied = dualEditor.applyChanges();
        } else {
            applied = singleEditor.applyChanges();
        }
        // A failed apply leaves the hit undecided, so the proxy thread keeps waiting and the user
        // can correct the edit.
        if (applied) {
            hit.setDecided(true);
        }
    }

    final void abort() {
        final BreakpointHit hit = (BreakpointHit) getCurrent();
        if (hit != null) {
            // Aborted must be set before setDecided wakes the proxy thread, or that thread could
            // read the hit as not aborted.
            hit.setAborted(true);
            hit.setDecided(true);
        }
    }
}
