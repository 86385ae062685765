/*
 * Binds the shared clear-session action to one frame: clearing empties that frame, and the title
 * shown comes from it.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.session.actions.ClearSessionAction;

class ClearFrameSessionAction extends ClearSessionAction {
    final AbstractSessionFrame frame;

    ClearFrameSessionAction(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    @Override
    protected void clear() {
        this.frame.clear();
    }

    @Override
    protected String getTitle() {
        return this.frame.getTitle();
    }
}
