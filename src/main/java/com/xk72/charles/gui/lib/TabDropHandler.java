/*
 * Selects whichever tab header a drag is passing over, so the user can switch tabs while dragging,
 * and refuses any drop on the tab area itself.
 */
package com.xk72.charles.gui.lib;

import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

final class TabDropHandler extends DropTargetAdapter {
    private TabbedDesktopPane pane;

    TabDropHandler(TabbedDesktopPane tabbedDesktopPane) {
        pane = tabbedDesktopPane;
    }

    public final void dragOver(DropTargetDragEvent dtde) {
        for (int i = 0; i < pane.tabbedPane.getTabCount(); i++) {
            // Every tab whose header bounds contain the pointer is selected in turn.
            if (pane.tabbedPane.getBoundsAt(i).contains(dtde.getLocation())) {
                pane.tabbedPane.setSelectedIndex(i);
            }
        }
    }

    public final void drop(DropTargetDropEvent dtde) {
        // Every drop is rejected, so the drag source sees the transfer fail.
        dtde.rejectDrop();
    }
}
