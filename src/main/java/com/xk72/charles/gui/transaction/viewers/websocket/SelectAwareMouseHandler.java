/*
 * Turns mouse input on the message panel into text selection, whole-message selection and popup
 * menu display. A press starts a selection, a drag extends it and a release ends it, all through
 * the panel. A double click selects the whole message under the pointer, and a popup trigger on
 * press or release opens the optional menu.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

import org.w3c.dom.Element;
import org.xhtmlrenderer.render.Box;
import org.xhtmlrenderer.render.RenderingContext;

public final class SelectAwareMouseHandler extends MouseInputAdapter {
    private final SelectAwareXHTMLPanel panel;
    private final SelectAwareXHTMLPopupMenu popupMenu;

    public SelectAwareMouseHandler(SelectAwareXHTMLPanel panel, SelectAwareXHTMLPopupMenu popupMenu) {
        this.panel = panel;
        this.popupMenu = popupMenu;
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        // Any left click drops the current selection first, so a single click just deselects.
        if (e.getButton() == MouseEvent.BUTTON1) {
            RenderingContext d = panel.getSharedContext().newRenderingContextInstance();
            Box box = panel.getRootBox();
            panel.clearSelection(box, d);
            if (e.getClickCount() > 1) {
                Box hitBox = findMessageBox(e);
                if (hitBox != null) {
                    // Selecting the message box and repainting only its painted border area avoids
                    // redrawing the whole panel.
                    hitBox.selectAll();
                    panel.repaint(hitBox.getPaintingBorderEdge(d));
                }
            }
        }
    }

    // Walks up from the clicked box to the enclosing message div, or null if there is none.
    private Box findMessageBox(MouseEvent e) {
        // The walk goes from the box under the pointer up through its document parents until a
        // match or the root.
        Box box = panel.find(e);
        while (box != null) {
            // Anonymous boxes have no element of their own, so they are skipped and the walk
            // continues upward.
            if (!box.isAnonymous()) {
                Element elem = box.getElement();
                if (elem != null && "div".equals(elem.getTagName())) {
                    String clazz = elem.getAttribute("class");
                    // The trailing space matches generated classes such as "message client text"
                    // but not "message-wrapper", so the inner message div is chosen rather than
                    // its wrapper.
                    if (clazz.startsWith("message ")) {
                        return box;
                    }
                }
            }
            box = box.getDocumentParent();
        }
        return box;
    }

    @Override
    public final void mousePressed(MouseEvent e) {
        // Focus is taken on press so that keyboard actions apply to this panel.
        if (!panel.isFocusOwner()) panel.requestFocusInWindow();
        if ((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0) {
            panel.selectionStart(e.getX(), e.getY());
        }
        // The popup check runs on both press and release because Swing platforms differ on which
        // event reports the popup trigger.
        if (e.isPopupTrigger() && e.getSource() == panel) {
            showPopup(e);
        }
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
        panel.selectionEnd(e.getX(), e.getY());
        if (e.isPopupTrigger() && e.getSource() == panel) {
            showPopup(e);
        }
    }

    private void showPopup(MouseEvent e) {
        // The menu may be absent, in which case popup triggers do nothing.
        if (popupMenu != null) popupMenu.show(e);
    }

    @Override
    public final void mouseDragged(MouseEvent e) {
        // Only a drag with the left button held extends the selection.
        if ((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0) {
            panel.updateSelection(e.getX(), e.getY());
        }
    }
}
