package com.xk72.charles.gui.menus;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.gui.CharlesGUITool;
import com.xk72.charles.tools.gui.ToolCheckBoxMenuItem;
import com.xk72.charles.tools.lib.CharlesTool;

import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * The Tools menu.
 */
public class ToolsMenu extends JMenu {

    /**
     * Creates a new instance of ToolsMenu
     *
     * @param text  the text
     * @param frame the main Charles frame
     */
    public ToolsMenu(String text, CharlesFrame frame) {
        super(text);
        CharlesContext context = CharlesContext.getInstance();

        List<CharlesTool> userTools = context.getUserTools();
        Iterator<CharlesTool> tools = userTools.iterator();
        while (tools.hasNext()) {
            CharlesTool tool = tools.next();
            // A null entry in the user tool list marks where a separator goes.
            if (tool == null) {
                addSeparator();
            } else {
                if (tool instanceof CharlesGUITool) {
                    CharlesGUITool gui = (CharlesGUITool) tool;
                    // A tool that supports activation gets a check box showing its active state;
                    // other tools get a plain action item.
                    if (gui.isSupportsActivate()) {
                        JCheckBoxMenuItem item = new ToolCheckBoxMenuItem(gui, true);
                        add(item);
                    } else {
                        // Tools that are not CharlesGUITool instances are not listed; only GUI
                        // tools get menu entries.
                        JMenuItem item = new JMenuItem(gui.getAction());
                        KeyStroke accelerator = gui.getAccelerator();
                        // Accelerators are optional here, and a null one is never passed on.
                        if (accelerator != null) {
                            item.setAccelerator(accelerator);
                        }
                        add(item);
                    }
                }
            }
        }

        // The fixed settings items always follow the tool entries, after their own separator.
        addSeparator();
        add(createImportExportItem(frame));
        add(createProfilesItem(frame));
        add(createPublishGistItem(frame));
    }

    /**
     * Creates the Publish Gist Settings menu item.
     *
     * @param frame the main Charles frame
     * @return the menu item
     */
    private JMenuItem createPublishGistItem(CharlesFrame frame) {
        JMenuItem menuItem = new JMenuItem(new ToolsMenuClosure(this, "Publish Gist Settings\u2026", frame));
        menuItem.setMnemonic('g');
        return menuItem;
    }

    /**
     * Creates the import/export settings menu item
     *
     * @param frame the main Charles frame
     * @return the menu item
     */
    private JMenuItem createImportExportItem(CharlesFrame frame) {
        JMenuItem menuItem = new JMenuItem(new ShowImportExportSettingsAction(this, "Import/Export Settings\u2026", frame));
        menuItem.setMnemonic('x');
        return menuItem;
    }

    /**
     * Creates the profiles menu item
     *
     * @param frame the main Charles frame
     * @return the menu item
     */
    private JMenuItem createProfilesItem(CharlesFrame frame) {
        JMenuItem menuItem = new JMenuItem(new ShowProfilesAction(this, "Profiles...", frame));
        menuItem.setMnemonic('n');
        return menuItem;
    }
}
