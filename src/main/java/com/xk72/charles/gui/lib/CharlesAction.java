package com.xk72.charles.gui.lib;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Base for the application's actions: a name with a description shown as the tool tip, and
 * optionally an icon.
 */
public abstract class CharlesAction extends AbstractAction {

    public CharlesAction(String name, String description) {
        super(name);
        // SHORT_DESCRIPTION is the key Swing buttons use for their tool tip; a null description
        // shows none.
        putValue(SHORT_DESCRIPTION, description);
    }

    public CharlesAction(String name, Icon icon, String description) {
        super(name, icon);
        putValue(SHORT_DESCRIPTION, description);
    }
}
