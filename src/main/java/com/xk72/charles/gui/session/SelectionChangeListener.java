/*
 * Keeps the frame's viewer in step with the active navigator's selection. On a real change it
 * shows either one node or several, then records the new selection in the frame. It also moves the
 * RecordingLimitListener.DontExpire marker from the old selection to the new one, but only when
 * the new selection is a single node. If the viewer refuses the change, the navigator is put back
 * to the old selection.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.gui.transaction.ViewChangeFailedException;
import com.xk72.charles.model.ModelNode;

import java.util.Arrays;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SelectionChangeListener implements ChangeListener {
    private AbstractSessionFrame frame;

    SelectionChangeListener(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void stateChanged(ChangeEvent event) {
        Navigator navigator;
        // Events from a navigator that isn't active are ignored completely, including the action
        // refresh at the end.
        if((navigator = Navigator.fromSource(event.getSource())) == this.frame.activeNavigator()) {
            ModelNode[] nodes;
            if((nodes = (ModelNode[])navigator.getSelectedNodes()) != null) {
                // A selection equal element by element to the stored one is not shown again.
                if(this.frame.selectedNodes == null || !Arrays.equals((Object[])nodes, (Object[])this.frame.selectedNodes)) {
                    try {
                        ModelNode node;
                        if(nodes.length == 1) {
                            node = nodes[0];
                            this.frame.viewModelNode(node);
                        } else {
                            this.frame.viewModelNodes(nodes);
                        }

                        // Old markers are cleared before the new one is set, so a node that was in
                        // the old selection and is now selected alone keeps its marker.
                        if(this.frame.selectedNodes != null) {
                            ModelNode[] previous;
                            int length = (previous = this.frame.selectedNodes).length;

                            for(int i = 0; i < length; ++i) {
                                ModelNode previousNode;
                                (previousNode = previous[i]).removeProperty("RecordingLimitListener.DontExpire");
                            }
                        }

                        if(nodes.length == 1) {
                            nodes[0].putProperty("RecordingLimitListener.DontExpire", Boolean.TRUE);
                        }

                        // Stored only after the viewer accepted the nodes, so a failed change
                        // leaves the previous selection in place.
                        this.frame.selectedNodes = nodes;
                    } catch (ViewChangeFailedException e) {
                        // The navigator goes back to the last accepted selection; if there was
                        // none yet, null is passed.
                        navigator.select(this.frame.selectedNodes);
                    }
                }
            } else {
                // An empty selection clears the viewer but keeps the stored selection and its
                // markers.
                this.frame.clearViewer();
            }

            // Runs for every event from the active navigator, even when the selection didn't
            // change.
            this.frame.switchSelectionActions();
        }
    }
}
