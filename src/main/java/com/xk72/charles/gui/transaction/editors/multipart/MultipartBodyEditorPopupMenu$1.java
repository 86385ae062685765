package com.xk72.charles.gui.transaction.editors.multipart;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class MultipartBodyEditorPopupMenu$1 extends AbstractAction {
    final MultipartBodyModel model;
    final MultipartBodyEditorPopupMenu menu;

    MultipartBodyEditorPopupMenu$1(MultipartBodyEditorPopupMenu menu, String text, MultipartBodyModel model) {
        super(text);
        this.menu = menu;
        this.model = model;
    }
    
    /**
     * Appends a default text part through the model, so tree listeners are notified of the
     * insertion.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        model.addTextPart();
    }
}
