/*
 * Popup-menu action that, when fired, appends a default text part through the multipart model; the
 * menu is stored as a field, but only the model is used here.
 */
package com.xk72.charles.gui.transaction.editors.multipart;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class AddTextPartAction extends AbstractAction {
    final MultipartBodyModel model;
    final MultipartBodyEditorPopupMenu menu;

    AddTextPartAction(MultipartBodyEditorPopupMenu menu, String text, MultipartBodyModel model) {
        super(text);
        this.menu = menu;
        this.model = model;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        model.addTextPart();
    }
}
