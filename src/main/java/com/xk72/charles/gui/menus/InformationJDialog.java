/*
 * Shows a component in a resizable dialog owned by the main frame, closed by Escape and disposed
 * on close, and kept centred over its owner after construction and after every re-pack.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.TableRowDialogs;
import com.xk72.charles.gui.lib.PackAwareJDialog;

import java.awt.Component;

public class InformationJDialog extends PackAwareJDialog {

    public InformationJDialog(String title, boolean modal, Component c) {
        super(CharlesFrame.getMainFrame(), title, modal);
        getContentPane().add(c);
        TableRowDialogs.bindEscape(this);
        TableRowDialogs.disposeOnClose(this);
        setResizable(true);
        // Packing comes before centring, because centring depends on the packed size.
        pack();
        setLocationRelativeTo(getOwner());
    }

    @Override
    protected void packed() {
        // keep the dialog centred over its owner after it is re-packed
        setLocationRelativeTo(getOwner());
    }
}
