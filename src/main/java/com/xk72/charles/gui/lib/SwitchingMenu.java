package com.xk72.charles.gui.lib;

import javax.swing.JMenu;

/**
 * A menu whose items belong to the active frame: reset() empties it when the active frame changes,
 * and the new frame adds its own items.
 */
public class SwitchingMenu extends JMenu {

    public SwitchingMenu(String title) {
        super(title);
    }

    public void reset() {
        // Removes every item. The menu itself stays where it is.
        removeAll();
    }
}
