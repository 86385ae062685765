/*
 * Popup-menu action that, when fired, asks the multipart model to add a file part; the menu is
 * stored as a field, but only the model is used here.
 */
package com.xk72.charles.gui.transaction.editors.multipart;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class AddFilePartAction extends AbstractAction {
    final MultipartBodyModel model;
    final MultipartBodyEditorPopupMenu menu;

    AddFilePartAction(MultipartBodyEditorPopupMenu menu, String text, MultipartBodyModel model) {
        super(text);
        this.menu = menu;
        this.model = model;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        model.addFilePart();
    }
}
