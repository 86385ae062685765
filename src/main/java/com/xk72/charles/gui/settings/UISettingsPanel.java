/*
 * Edits display and window options held in UserInterfaceConfiguration. The constructor reads the
 * live configuration into a font combo, a font size combo and a set of checkboxes, and adds only
 * those checkboxes the running platform supports. save writes every control back into that same
 * object and asks for a restart when the font or size changed. Checkboxes that are not added are
 * still loaded and saved, so their stored values pass through unchanged.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.win32.Win32Manager;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class UISettingsPanel extends SettingsPanel {
    private final JComboBox<Comparable<?>> cFont;
    private final JComboBox<Comparable<?>> cFontSize;
    final JCheckBox bShowTrayIcon = new JCheckBox(
            (com.xk72.charles.macos.MacOSManager.isAvailable()) ? "Show Charles icon in the menu bar" : "Show system tray icon");
    final JCheckBox bMinimiseToTray = new JCheckBox("Minimise to system tray");
    private final JCheckBox bShowMemoryUsage = new JCheckBox("Show memory usage");
    private final JCheckBox bEnableHotkeys = new JCheckBox("Enable global hotkeys");
    private final JCheckBox bAlwaysOnTop = new JCheckBox("Charles window always on top");
    private final JCheckBox bHighlightTreeChanges = new JCheckBox("Highlight changes in the Structure view");

    public UISettingsPanel() {
        super(CharlesContext.getInstance().getBundle().getString("settings.ui.name"));
        setHelp(ctx.getBundle().getString("settings.ui.help"));

        final UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();

        // display font
        cFont = new JComboBox<>(filterFontFamilies(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
        // Index 0 is "Default", which stays selected unless a stored font is found below.
        cFont.insertItemAt("Default", 0);
        cFont.setSelectedIndex(0);
        if (userInterfaceConfiguration.getDisplayFont() != null) {
            // The combo is not editable, so a stored font missing from the list leaves "Default"
            // selected.
            cFont.setSelectedItem(userInterfaceConfiguration.getDisplayFont());
        }

        // display font size
        cFontSize = new JComboBox<>();
        cFontSize.addItem("Default");
        // Sizes 9 to 24 inclusive, added as Integer so they match getDisplayFontSize and can be
        // told apart from "Default" in save.
        for (int i = 9; i <= 24; i++) {
            cFontSize.addItem(i);
        }
        if (userInterfaceConfiguration.getDisplayFontSize() != null) {
            cFontSize.setSelectedItem(userInterfaceConfiguration.getDisplayFontSize());
        }

        bShowTrayIcon.setSelected(userInterfaceConfiguration.isShowTrayIcon());
        bMinimiseToTray.setSelected(userInterfaceConfiguration.isMinimiseToTray());
        // Minimising to the tray can only be edited while the tray icon option is on; the listener
        // below keeps the two in step.
        bMinimiseToTray.setEnabled(bShowTrayIcon.isSelected());

        bShowTrayIcon.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent ee) {
                bMinimiseToTray.setEnabled(bShowTrayIcon.isSelected());
            }
        });

        bShowMemoryUsage.setSelected(userInterfaceConfiguration.isShowMemoryUsage());
        bEnableHotkeys.setSelected(userInterfaceConfiguration.isEnableHotkeys());
        bAlwaysOnTop.setSelected(userInterfaceConfiguration.isAlwaysOnTop());
        bHighlightTreeChanges.setSelected(userInterfaceConfiguration.isHighlightTreeChanges());

        // add everything
        final JPanel panel = new JPanel(FormUtils.createFormLayout());
        panel.add(new JLabel("Display font:"));
        panel.add(cFont);
        panel.add(new JLabel("Display font size:"));
        panel.add(cFontSize);
        FormUtils.addSeparator(panel);
        // Options appear only where usable: the tray icon when a system tray exists, minimising
        // and hotkeys when Win32Manager reports its library loaded, always-on-top on Java 15 or
        // later.
        if (SystemTray.isSupported()) {
            panel.add(bShowTrayIcon, "skip");
        }
        if (Win32Manager.isCharlesWin32Loaded()) {
            panel.add(bMinimiseToTray, "skip");
            panel.add(bEnableHotkeys, "skip");
        }
        if (CharlesContext.getJavaVersion() >= 15) {
            panel.add(bAlwaysOnTop, "skip");
        }
        panel.add(bHighlightTreeChanges, "skip");
        panel.add(bShowMemoryUsage, "skip");
        add(panel);
    }

    /**
     * Copies the names and removes those starting ".System"; for example [".SystemUI", "Arial"]
     * gives ["Arial"].
     */
    private static String[] filterFontFamilies(String[] fontFamilies) {
        List fontList = new ArrayList(Arrays.asList(fontFamilies));
        Iterator iterator = fontList.iterator();
        while (iterator.hasNext()) {
            String str = (String) iterator.next();
            // Exclude fonts whose names start with ".System"
            if (str.startsWith(".System")) {
                iterator.remove();
            }
        }
        return (String[]) fontList.toArray(new String[fontList.size()]);
    }

    public static void main(String[] args) {
        new UISettingsPanel().test();
    }

    @Override
    public boolean save() {
        final UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();
        // The selection's text is stored, so choosing "Default" stores the string "Default" rather
        // than null.
        final String newFont = cFont.getSelectedItem().toString();
        // Any non-Integer selection, which can only be "Default", becomes null.
        final Integer newFontSize = (cFontSize.getSelectedItem() instanceof Integer) ? (Integer) cFontSize.getSelectedItem() : null;
        // 0 when both font and size match the stored values, else 1; a stored null font with
        // "Default" chosen counts as a change, since null does not equal the string.
        final int highestLevelFontChange = (equalsNullSafe(userInterfaceConfiguration.getDisplayFont(), newFont) &&
                equalsNullSafe(userInterfaceConfiguration.getDisplayFontSize(), newFontSize)) ? 0 : 1;
        userInterfaceConfiguration.setDisplayFont(newFont);
        userInterfaceConfiguration.setDisplayFontSize(newFontSize);
        if (highestLevelFontChange != 0) {
            ctx.info("Display Font Changes", "Please restart Charles to complete the application of display font changes.");
        }
        userInterfaceConfiguration.setShowTrayIcon(bShowTrayIcon.isSelected());
        userInterfaceConfiguration.setMinimiseToTray(bMinimiseToTray.isSelected());
        userInterfaceConfiguration.setShowMemoryUsage(bShowMemoryUsage.isSelected());
        userInterfaceConfiguration.setEnableHotkeys(bEnableHotkeys.isSelected());
        userInterfaceConfiguration.setAlwaysOnTop(bAlwaysOnTop.isSelected());
        userInterfaceConfiguration.setHighlightTreeChanges(bHighlightTreeChanges.isSelected());
        return true;
    }

    /**
     * True when both are the same reference, including both null, or both are non-null and equal.
     */
    private static boolean equalsNullSafe(Object obj1, Object obj2) {
        if (obj1 == obj2 || obj1 != null && obj2 != null && obj1.equals(obj2)) return true;
        return false;
    }
}
