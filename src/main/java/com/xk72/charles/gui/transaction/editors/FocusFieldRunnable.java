/*
 * Task that signals an error through the look and feel, then selects all of the panel's path field
 * and asks for focus, so the path can be retyped at once.
 */
package com.xk72.charles.gui.transaction.editors;

import javax.swing.UIManager;

final class FocusFieldRunnable implements Runnable {

    private UrlEditorPanel field;

    FocusFieldRunnable(final UrlEditorPanel field) {
        this.field = field;
    }

    @Override
    public final void run() {
        UIManager.getLookAndFeel().provideErrorFeedback(field.pathField);
        field.pathField.selectAll();
        field.pathField.requestFocusInWindow();
    }

}
