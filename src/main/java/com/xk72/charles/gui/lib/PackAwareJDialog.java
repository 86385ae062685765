package com.xk72.charles.gui.lib;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;

/**
 * Dialog that packs itself when it is first activated and then keeps its packed size as the
 * minimum size; subclasses hear of it through packed().
 */
public class PackAwareJDialog extends JDialog {

    public PackAwareJDialog() {
        super();
        // Every constructor adds this listener. A new constructor needs it too, or neither the
        // packing on activation nor packed() happens.
        addWindowListener(new PackOnActivateListener(this));
    }

    public PackAwareJDialog(Frame owner, String title) {
        super(owner, title);
        addWindowListener(new PackOnActivateListener(this));
    }

    public PackAwareJDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        addWindowListener(new PackOnActivateListener(this));
    }

    public PackAwareJDialog(Window owner, String title) {
        super(owner, title);
        addWindowListener(new PackOnActivateListener(this));
    }

    /**
     * Called once the dialog has been packed on first activation.
     */
    protected void packed() {
    }
}
