/*
 * Builds four settings entries (highlight, focus, viewer content types and protobuf) once in the
 * constructor and keeps them in final fields, so reset can clear the menu and re-add the same
 * instances in a fixed order. Each entry's action opens a SettingsDialog over the main frame,
 * which createDialog builds fresh. The viewer entry is a checkbox tied to the viewer
 * configuration's toolEnabled flag through two listeners. The add and addSeparator overrides
 * record whether the last entry added was a separator, and isLastIsSeparator reports it.
 */
package com.xk72.charles.gui.menus;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.CharlesGUIContext;
import com.xk72.charles.gui.lib.CharlesShowDialogAction;
import com.xk72.charles.gui.lib.SwitchingMenu;
import com.xk72.charles.gui.settings.FocusSettingsPanel;
import com.xk72.charles.gui.settings.HighlightSettingsPanel;
import com.xk72.charles.gui.settings.ProtobufSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager$SettingsPanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class ViewMenu extends SwitchingMenu {
    /**
     * These items are created once per menu and reused by every reset, so listeners attached
     * during construction stay with them.
     */
    private final JMenuItem highlightSettingsMenuItem;
    private final JMenuItem focusSettingsMenuItem;
    private final JCheckBoxMenuItem viewerSettingsMenuItem;
    private final JMenuItem protobufSettingsMenuItem;

    /**
     * True only when the most recent entry went in through addSeparator; both add overrides clear
     * it, while removeAll leaves it unchanged.
     */
    private boolean lastIsSeparator = false;

    public ViewMenu(String title) {
        super(title);

        // add menu items
        JMenuItem menuItem = new JMenuItem(new CharlesShowDialogAction(CharlesContext.getInstance().getBundle().getString("settings.highlight.name") + "" + "\u2026") { // NON-NLS
            @Override
            public Window createDialog(ActionEvent e) {
                // A new dialog and panel are built on every createDialog call, and nothing is
                // cached between openings.
                return new SettingsDialog(
                        CharlesFrame.getInstance(),
                        CharlesContext.getInstance().getBundle().getString("settings.highlight.name"), // NON-NLS
                        new HighlightSettingsPanel());
            }
        });
        menuItem.setMnemonic('h');
        // The char literal widens to int, which selects the key-code overload: 'H' is 72, equal to
        // KeyEvent.VK_H. The modifier is the platform menu shortcut key combined with Shift.
        menuItem.setAccelerator(KeyStroke.getKeyStroke('H', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.SHIFT_DOWN_MASK));
        highlightSettingsMenuItem = menuItem;

        menuItem = new JMenuItem(new CharlesShowDialogAction(CharlesContext.getInstance().getBundle().getString("settings.focussed.name") + "" + "\u2026") { // NON-NLS
            @Override
            public Window createDialog(ActionEvent e) {
                return new SettingsDialog(
                        CharlesFrame.getInstance(),
                        CharlesContext.getInstance().getBundle().getString("settings.focussed.name"), // NON-NLS
                        new FocusSettingsPanel(CharlesGUIContext.getGUIInstance().getFocusManager()));
            }
        });
        menuItem.setMnemonic('f');
        // The shortcut is the menu key plus Shift plus O, while the mnemonic is f; the two letters
        // differ for this item.
        menuItem.setAccelerator(KeyStroke.getKeyStroke('O', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.SHIFT_DOWN_MASK));
        focusSettingsMenuItem = menuItem;

        // The label is the viewer manager's tool name plus an ellipsis, and the dialog title uses
        // the bare name.
        JCheckBoxMenuItem checkBoxMenuItem = new JCheckBoxMenuItem(new CharlesShowDialogAction(TransactionViewerContentTypeManager.getToolName() + "" + "\u2026") { // NON-NLS
            @Override
            public Window createDialog(ActionEvent e) {
                return new SettingsDialog(
                        CharlesFrame.getInstance(),
                        TransactionViewerContentTypeManager.getToolName(), // NON-NLS
                        new TransactionViewerContentTypeManager$SettingsPanel());
            }
        });
        // The checkbox shows the viewer configuration's toolEnabled flag: choosing it opens the
        // settings, the item listener puts the check back to the configuration's state, and the
        // property listener pulls configuration changes into the checkbox.
        TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration viewerConfiguration = TransactionViewerContentTypeManager.loadConfiguration();
        // Selection is set before any item listener is attached, so this initial value does not
        // reach ToolEnabledSyncListener.
        checkBoxMenuItem.setSelected(viewerConfiguration.isToolEnabled());
        checkBoxMenuItem.setMnemonic('v');
        checkBoxMenuItem.setAccelerator(KeyStroke.getKeyStroke('V', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.SHIFT_DOWN_MASK));
        // Putting the check back fires one more item event, which finds the states equal and stops.
        checkBoxMenuItem.addItemListener(new ToolEnabledSyncListener(this, checkBoxMenuItem, viewerConfiguration));
        // The updater is registered on this loaded configuration instance, so only change events
        // fired by that instance update the checkbox, and reset never unregisters it.
        viewerConfiguration.addPropertyChangeListener(new ViewerToolCheckBoxUpdater(this, checkBoxMenuItem));
        viewerSettingsMenuItem = checkBoxMenuItem;

        // This title is a fixed English string rather than a bundle lookup, unlike the first three
        // entries.
        menuItem = new JMenuItem(new CharlesShowDialogAction("Protobuf Settings" + "" + "\u2026") { // NON-NLS
            @Override
            public Window createDialog(ActionEvent e) {
                return new SettingsDialog(
                        CharlesFrame.getInstance(),
                        "Protobuf Settings", // NON-NLS
                        new ProtobufSettingsPanel().getPanels()
                );
            }
        });
        menuItem.setMnemonic('p');
        // B is used as the accelerator letter while the mnemonic is p.
        menuItem.setAccelerator(KeyStroke.getKeyStroke('B', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.SHIFT_DOWN_MASK));
        protobufSettingsMenuItem = menuItem;

    }

    /**
     * Removes every entry, including any that other code added, then re-adds the four stored
     * items. Afterwards lastIsSeparator is false because the last call is add(JMenuItem).
     */
    public void reset() {
        removeAll();
        addDefaultItems();
    }


    /**
     * Appends the stored items in fixed order without clearing first. Each is a single component,
     * so a second call moves them to the end instead of duplicating them.
     */
    public void addDefaultItems() {
        add(highlightSettingsMenuItem);
        add(focusSettingsMenuItem);
        add(viewerSettingsMenuItem);
        add(protobufSettingsMenuItem);
    }


    @Override
    public JMenuItem add(Action a) {
        // Any entry added through an Action counts as a non-separator.
        lastIsSeparator = false;
        return super.add(a);
    }

    @Override
    public JMenuItem add(JMenuItem menuItem) {
        lastIsSeparator = false;
        return super.add(menuItem);
    }

    @Override
    public void addSeparator() {
        // Consecutive calls are not merged: each adds another separator, and the flag simply stays
        // true.
        lastIsSeparator = true;
        super.addSeparator();
    }

    /**
     * Returns true right after addSeparator, and false after either add override or after reset.
     */
    public boolean isLastIsSeparator() {
        return lastIsSeparator;
    }

    /**
     * Each call builds a new focus settings item whose label, mnemonic and accelerator match the
     * one the constructor stores.
     */
    private JMenuItem createFocusSettingsMenuItem() {
        JMenuItem menuItem = new JMenuItem(new CharlesShowDialogAction(CharlesContext.getInstance().getBundle().getString("settings.focussed.name") + "" + "\u2026") { // NON-NLS
            @Override
            public Window createDialog(ActionEvent e) {
                return new SettingsDialog(
                        CharlesFrame.getInstance(),
                        CharlesContext.getInstance().getBundle().getString("settings.focussed.name"), // NON-NLS
                        new FocusSettingsPanel(CharlesGUIContext.getGUIInstance().getFocusManager()));
            }
        });
        menuItem.setMnemonic('f');
        menuItem.setAccelerator(KeyStroke.getKeyStroke('O', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.SHIFT_DOWN_MASK));
        return menuItem;
    }

    /**
     * Each call returns a new highlight settings item matching the stored one in label, dialog and
     * shortcut.
     */
    private JMenuItem createHighlightSettingsMenuItem() {
        JMenuItem menuItem = new JMenuItem(new CharlesShowDialogAction(CharlesContext.getInstance().getBundle().getString("settings.highlight.name") + "" + "\u2026") { // NON-NLS
            @Override
            public Window createDialog(ActionEvent e) {
                return new SettingsDialog(
                        CharlesFrame.getInstance(),
                        CharlesContext.getInstance().getBundle().getString("settings.highlight.name"), // NON-NLS
                        new HighlightSettingsPanel());
            }
        });
        menuItem.setMnemonic('h');
        menuItem.setAccelerator(KeyStroke.getKeyStroke('H', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.SHIFT_DOWN_MASK));
        return menuItem;
    }

    /**
     * Each call loads the viewer configuration again and registers a new pair of listeners on the
     * new checkbox and on that configuration.
     */
    private JCheckBoxMenuItem createViewerSettingsMenuItem() {
        JCheckBoxMenuItem checkBoxMenuItem = new JCheckBoxMenuItem(new CharlesShowDialogAction(TransactionViewerContentTypeManager.getToolName() + "" + "\u2026") { // NON-NLS
            @Override
            public Window createDialog(ActionEvent e) {
                return new SettingsDialog(
                        CharlesFrame.getInstance(),
                        TransactionViewerContentTypeManager.getToolName(), // NON-NLS
                        new TransactionViewerContentTypeManager$SettingsPanel());
            }
        });
        TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration viewerConfiguration = TransactionViewerContentTypeManager.loadConfiguration();
        checkBoxMenuItem.setSelected(viewerConfiguration.isToolEnabled());
        checkBoxMenuItem.setMnemonic('v');
        checkBoxMenuItem.setAccelerator(KeyStroke.getKeyStroke('V', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.SHIFT_DOWN_MASK));
        checkBoxMenuItem.addItemListener(new ToolEnabledSyncListener(this, checkBoxMenuItem, viewerConfiguration));
        viewerConfiguration.addPropertyChangeListener(new ViewerToolCheckBoxUpdater(this, checkBoxMenuItem));
        return checkBoxMenuItem;
    }

    /**
     * Each call returns a new protobuf settings item with the same label, dialog and shortcut as
     * the stored one.
     */
    private JMenuItem createProtobufSettingsMenuItem() {
        JMenuItem menuItem = new JMenuItem(new CharlesShowDialogAction("Protobuf Settings" + "" + "\u2026") { // NON-NLS
            @Override
            public Window createDialog(ActionEvent e) {
                return new SettingsDialog(
                        CharlesFrame.getInstance(),
                        "Protobuf Settings", // NON-NLS
                        new ProtobufSettingsPanel().getPanels()
                );
            }
        });
        menuItem.setMnemonic('p');
        menuItem.setAccelerator(KeyStroke.getKeyStroke('B', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.SHIFT_DOWN_MASK));
        return menuItem;
    }
}
