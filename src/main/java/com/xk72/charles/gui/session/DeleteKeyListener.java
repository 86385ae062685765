/*
 * When Backspace or Delete is released, removes every node selected in the navigator that the key
 * event came from.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.model.ModelNode;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class DeleteKeyListener extends KeyAdapter {
    private AbstractSessionFrame frame;

    DeleteKeyListener(AbstractSessionFrame frame) {
    }

    @Override
    public final void keyReleased(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if(keyCode == KeyEvent.VK_BACK_SPACE || keyCode == KeyEvent.VK_DELETE) {
            Navigator navigator;
            ModelNode[] nodes;
            // The navigator is found from the event source rather than from the frame; a null
            // selection removes nothing, and nodes are removed in selection order.
            if((nodes = (ModelNode[])(navigator = Navigator.fromSource(event.getSource())).getSelectedNodes()) != null) {
                for(int i = 0; i < nodes.length; ++i) {
                    nodes[i].remove();
                }
            }
        }

    }
}
