/*
 * Installs a Swing look and feel chosen from the platform's own, and provides static helpers that
 * style components to match it. applyLookAndFeel may swap the system look and feel for the
 * violetlib Aqua, Quaqua or JGoodies Windows class, depending on the Java and OS versions. It
 * installs that class, falling back to the system one, then tunes MigLayout's PlatformDefaults and
 * calls applyFontSettings to rewrite font, color and border entries in UIManager's defaults. The
 * component stylers test isAqua or isQuaqua, which read the installed look and feel's class, so
 * they must run after installation or they take the plain path. Font helpers combine look-and-feel
 * fonts with the display font and size from the user interface configuration; the version fields
 * and legacyAppleLafInUse are the shared static state behind the mapping.
 */
package com.xk72.charles.gui.lib;

import com.jgoodies.looks.HeaderStyle;
import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.wrapping.XMLEditorKit;

import de.sciss.syntaxpane.DefaultSyntaxKit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.text.JTextComponent;

import net.miginfocom.layout.PlatformDefaults;
import net.miginfocom.layout.UnitValue;

/**
 * Utilities related to the user interface.
 */
public final class UIUtils {

    /**
     * Receives install failures as WARNING and, at FINER, a dump of every UIDefaults key.
     */
    private static final Logger LOGGER = Logger.getLogger(UIUtils.class.getName());

    /**
     * Class names that UIManager may report as the system look and feel, plus the replacements
     * they map to; mapLookAndFeel and unmapLookAndFeel convert between the two groups.
     */
    private static String jgoodiesWindowsLafName = "com.jgoodies.looks.windows.WindowsLookAndFeel";
    private static String sunWindowsLafName = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
    private static String aquaLafName = "apple.laf.AquaLookAndFeel";
    private static String aquaLafNameLegacy = "com.apple.laf.AquaLookAndFeel";
    private static String quaquaLafName = "ch.randelshofer.quaqua.QuaquaLookAndFeel";
    private static String violetAquaLafName = "org.violetlib.aqua.AquaLookAndFeel";

    /**
     * Compared by string against the installed look and feel's class name, so these classes are
     * never loaded just to test which one is active.
     */
    private static final String violetAquaLafClass = "org.violetlib.aqua.AquaLookAndFeel";
    private static final String quaquaLafClass = "ch.randelshofer.quaqua.QuaquaLookAndFeel";

    /**
     * Read once at class load and used by every version test in the mapping chains.
     */
    private static com.xk72.lib.Version javaVersion = com.xk72.lib.Version.getJavaVersion();
    private static com.xk72.lib.Version osVersion = com.xk72.lib.Version.getOsVersion();
    /**
     * Set when the system look and feel is the legacy Aqua name and a replacement was chosen;
     * unmapLookAndFeel reads it to return the matching Quaqua name. Nothing here resets it to
     * false.
     */
    private static boolean legacyAppleLafInUse = false;

    /**
     * Point size used by getConfiguredFont and getMonospacedFont when neither the look and feel
     * nor the configuration gives one.
     */
    private static final int DEFAULT_FONT_SIZE = 11;

    static {
        // The syntax kit asks the toolkit for its menu shortcut key, which a headless toolkit refuses;
        // headless, only the helpers that need no display are used, such as runOnEventDispatchThread.
        if (!GraphicsEnvironment.isHeadless()) {
            DefaultSyntaxKit.initKit();
        }
    }

    /**
     * Walks every key in the UIManager defaults and puts the given font in place of each value
     * that is a FontUIResource. Plain Font values set by application code are not FontUIResource
     * instances, so they are left untouched.
     */
    private static void setAllFonts(FontUIResource font) {
        for (Enumeration keys = UIManager.getDefaults().keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            Object value;

            if ((value = UIManager.get(key)) instanceof FontUIResource) {
                UIManager.put(key, font);
            }
        }
    }

    /**
     * Multiplies every FontUIResource size by scale while keeping family and style; for example,
     * 13 points with scale 1.5 becomes a 19.5-point float size, since deriveFont(float) does not
     * round.
     */
    private static void scaleAllFonts(float scale) {
        for (Enumeration keys = UIManager.getDefaults().keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            Object value;
            FontUIResource font;

            if ((value = UIManager.get(key)) instanceof FontUIResource) {
                font = (FontUIResource) value;
                UIManager.put(key, new FontUIResource(font.deriveFont(font.getSize2D() * scale)));
            }
        }
    }

    /**
     * Gives every FontUIResource in the defaults the same float size while keeping each entry's
     * family and style.
     */
    private static void setAllFontSizes(float size) {
        for (Enumeration keys = UIManager.getDefaults().keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            Object value;
            FontUIResource font;

            if ((value = UIManager.get(key)) instanceof FontUIResource) {
                font = (FontUIResource) value;
                UIManager.put(key, new FontUIResource(font.deriveFont(size)));
            }
        }
    }

    /**
     * Order matters in this chain: the violetlib tests require Java 1.8 and OS 10.10, and they
     * precede the Quaqua tests that only require Java 1.4. With the order reversed, every Aqua
     * system would get Quaqua. For example, the Aqua name on Java 1.8 with OS 10.9 fails the first
     * test and ends up with Quaqua. Any class name matching no test is installed unchanged.
     */
    public static void applyLookAndFeel(String fontName, Integer fontSize) {
        String systemLaf, mappedLaf;

        systemLaf= UIManager.getSystemLookAndFeelClassName();
        mappedLaf= systemLaf;
        if (systemLaf.equals(aquaLafName) && javaVersion.isAtLeast("1.8") && osVersion.isAtLeast("10.10")) {
            // Yosemite and Java 8 use violetlib's Aqua LAF
            mappedLaf= violetAquaLafClass;
        } else if (systemLaf.equals(aquaLafNameLegacy) && javaVersion.isAtLeast("1.8") && osVersion.isAtLeast("10.10")) {
            // Yosemite and Java 8 use violetlib's Aqua LAF
            legacyAppleLafInUse = true;
            mappedLaf= violetAquaLafClass;
        } else if (systemLaf.equals(aquaLafName) && javaVersion.isAtLeast("1.4")) {
            // use the Quaqua LAF if Java 1.4 and Mac OS X are in use
            mappedLaf= quaquaLafClass;
        } else if (systemLaf.equals(aquaLafNameLegacy) && javaVersion.isAtLeast("1.4")) {
            // as above for legacy Apple LAF
            legacyAppleLafInUse = true;
            mappedLaf= quaquaLafClass;
        } else if (systemLaf.equals(sunWindowsLafName) && javaVersion.isAtLeast("1.4")) {
            // use JGoodies' LAF if Java 1.4 and Windows are in use
            mappedLaf= jgoodiesWindowsLafName;
        }

        // hide the caret in non-editable Quaqua text components
        System.setProperty("Quaqua.showNonEditableCaret", "false");
        // If the replacement class cannot be loaded, mappedLaf is reset to the system class, so
        // the MigLayout branch below keys off what is really installed. Any other exception skips
        // the defaults copy and is only logged.
        try {
            try {
                UIManager.setLookAndFeel(mappedLaf);
            } catch (ClassNotFoundException cnfe) {
                // fall back to the system look and feel
                mappedLaf= systemLaf;
                UIManager.setLookAndFeel(systemLaf);
            }
            // Copies the installed look and feel's own table into the table that
            // UIManager.getDefaults returns; the font and border helpers below read and write
            // through that table.
            UIDefaults defaults = UIManager.getLookAndFeelDefaults();
            UIDefaults sysDefaults= UIManager.getDefaults();
            sysDefaults.putAll(defaults);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, e.toString(), e);
        }

        // The key walk runs only when FINER is enabled, so normal startup does not iterate the
        // whole defaults table.
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Current UIDefaults: ");
            UIDefaults uia = UIManager.getDefaults();
            for (Object key : uia.keySet()) {
                LOGGER.finer(String.valueOf(key));
            }
        }

        if (com.xk72.charles.macos.MacOSManager.isAvailable()) {
            // These adjustments apply only when MacOSManager reports itself available. Quaqua
            // shrinks every gap and panel inset by 3 horizontally and 6 vertically in the unit's
            // own measure; for example, a 6-unit related gap becomes 3.
            if (mappedLaf.equals(quaquaLafClass)) {
                // just for Quaqua
                PlatformDefaults.setRelatedGap(offsetUnitValue(PlatformDefaults.getUnitValueX("related"), -3), offsetUnitValue(PlatformDefaults.getUnitValueY("related"), -6));
                PlatformDefaults.setUnrelatedGap(offsetUnitValue(PlatformDefaults.getUnitValueX("unrelated"), -3), offsetUnitValue(PlatformDefaults.getUnitValueY("unrelated"), -6));
                PlatformDefaults.setGridCellGap(offsetUnitValue(PlatformDefaults.getGridGapX().getPreferred(), -3), offsetUnitValue(PlatformDefaults.getGridGapY().getPreferred(), -6));
                // Panel insets shrink by 3 on each of the four sides, while the gaps above lose 6
                // vertically.
                PlatformDefaults.setPanelInsets(offsetUnitValue(PlatformDefaults.getPanelInsets(0), -3), offsetUnitValue(PlatformDefaults.getPanelInsets(1), -3), offsetUnitValue(PlatformDefaults.getPanelInsets(2), -3), offsetUnitValue(PlatformDefaults.getPanelInsets(3), -3));
            } else if (violetAquaLafClass.equals(mappedLaf)) {

                // Under violetlib, zero visual padding for text fields, plain and editable combo
                // boxes, and check boxes stops MigLayout from offsetting those components for
                // padding.
                PlatformDefaults.setDefaultVisualPadding("TextField." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[] {0, 0, 0, 0});
                PlatformDefaults.setDefaultVisualPadding("ComboBox." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[] {0, 0, 0, 0});
                PlatformDefaults.setDefaultVisualPadding("ComboBox.editable." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[] {0, 0, 0, 0});
                PlatformDefaults.setDefaultVisualPadding("CheckBox." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[] {0, 0, 0, 0});

            }
            // These two settings apply to every look and feel on this path. Tabbed panes get zero
            // visual padding, and the string sets MigLayout's global dialog button order.
            PlatformDefaults.setDefaultVisualPadding("TabbedPane." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[] {0, 0, 0, 0});
            PlatformDefaults.setButtonOrder("L_he+U+NYBXCOA_IR");
        }

        // Runs last so that it reads the fonts of the look and feel just installed, not the
        // previous one.
        applyFontSettings(fontName, fontSize);
    }

    /**
     * With no name or "Default", the three text keys get a plain font in the label's family, at
     * fontSize or the label size. With a name, only TextPane and EditorPane change; they take
     * TextArea's style and size. For example, a null fontSize and a 13-point bold TextArea.font
     * give a 13-point bold font of that name. Without TextArea.font, the font is plain at 11.
     */
    public static void applyFontSettings(String fontName, Integer fontSize) {
        // apply global font defaults
        if (fontName == null || fontName.equals("Default")) {
            // default settings - based on the label font
            Font fd = UIManager.getDefaults().getFont("Label.font");
            int size = fontSize != null ? fontSize : fd.getSize();
            FontUIResource font = new FontUIResource(fd.getName(), Font.PLAIN, size);
            UIManager.put("TextArea.font", font);
            UIManager.put("TextPane.font", font);
            UIManager.put("EditorPane.font", font);
        } else {
            Font fone = UIManager.getDefaults().getFont("TextArea.font");
            if (fone != null) {
                int size = fontSize != null ? fontSize : fone.getSize();
                UIManager.put("TextPane.font", new FontUIResource(fontName, fone.getStyle(), size));
                UIManager.put("EditorPane.font", new FontUIResource(fontName, fone.getStyle(), size));
            } else {
                int size = fontSize != null ? fontSize : 11;
                UIManager.put("TextPane.font", new FontUIResource(fontName, Font.PLAIN, size));
                UIManager.put("EditorPane.font", new FontUIResource(fontName, Font.PLAIN, size));
            }
        }

        // Checks the installed class rather than a mapped name, so this public method behaves
        // correctly even when called on its own after a font change.
        if (violetAquaLafClass.equals(UIManager.getLookAndFeel().getClass().getName())) {
            if (osVersion.isAtLeast("10.11")) {
                // swap Helvetica Neue fonts for the system font
                replaceHelveticaWithSystemFonts();
            }

            // Under violetlib, tables, table headers and trees get a near-black grey foreground of
            // 39, 39, 39.
            UIManager.put("Table.foreground", new ColorUIResource(39, 39, 39));
            UIManager.put("TableHeader.foreground", new ColorUIResource(39, 39, 39));
            UIManager.put("Tree.foreground", new ColorUIResource(39, 39, 39));
        }

        // Gives inactive text areas the active background, so non-editable areas do not change
        // shade.
        UIManager.put("TextArea.inactiveBackground", UIManager.getDefaults().get("TextArea.background"));

        // prefer normal buttons
        UIManager.put("jgoodies.useNarrowButtons", Boolean.FALSE);

        // The first argument is the reference: if the look and feel lacks Table.cellNoFocusBorder,
        // one is built from the insets of TableHeader.cellBorder. This must run before the two
        // copies below, which take their insets from it; without it, the focus borders would stay
        // as the look and feel set them.
        deriveMissingBorder("TableHeader.cellBorder", "Table.cellNoFocusBorder");
        // Focused and focused-selected cells get empty borders with the same insets as unfocused
        // cells, so focus draws no outline and cell text does not shift.
        copyBorder("Table.cellNoFocusBorder", "Table.focusCellHighlightBorder");
        copyBorder("Table.cellNoFocusBorder", "Table.focusSelectedCellHighlightBorder");

        // The mouse press that closes a popup menu is consumed rather than delivered to the
        // component beneath it.
        UIManager.put("PopupMenu.consumeEventOnClose", Boolean.TRUE);
    }

    /**
     * The key set is copied into a HashSet first, because entries are put into the defaults while
     * the loop runs. Only String keys ending in "font" or "Font" are examined.
     */
    private static void replaceHelveticaWithSystemFonts() {
        for (Object key : new HashSet<Object>(UIManager.getDefaults().keySet())) {
            if (key instanceof String) {
                String keyName = (String) key;
                if (keyName.endsWith("font") || keyName.endsWith("Font")) {
                    Object value = UIManager.getFont(keyName);
                    Font font = (Font) value;
                    // A 13-point font in this family becomes a plain font named ".System.13" at 13
                    // points, so style is dropped.
                    if ("Helvetica Neue".equals(font.getFamily())) {
                        FontUIResource uiFont = new FontUIResource(".System." + font.getSize(), Font.PLAIN, font.getSize());
                        // If Java cannot resolve the name, the font falls back to another family,
                        // this check fails and the original entry stays.
                        if (uiFont.getFamily().equals(".System." + font.getSize())) {
                            // only replace when the system font could be resolved
                            UIManager.getDefaults().put(keyName, uiFont);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the same Helvetica Neue swap as the loop above to a single key; the key must name a
     * Font in the defaults.
     */
    private static void replaceHelveticaWithSystemFont(String keyName) {
        Object value = UIManager.getFont(keyName);
        Font font = (Font) value;
        if ("Helvetica Neue".equals(font.getFamily())) {
            FontUIResource uiFont = new FontUIResource(".System." + font.getSize(), Font.PLAIN, font.getSize());
            if (uiFont.getFamily().equals(".System." + font.getSize())) {
                // only replace when the system font could be resolved
                UIManager.getDefaults().put(keyName, uiFont);
            }
        }
    }

    /**
     * A border is written only when missingBorderName is absent and refBorderName is present.
     * Insets are measured against a throwaway JLabel, since getBorderInsets needs a component.
     */
    private static void deriveMissingBorder(String refBorderName, String missingBorderName) {
        Border missing, ref;
        if (((missing = (Border) UIManager.getDefaults().get(missingBorderName)) == null) && ((ref = (Border) UIManager.getDefaults().get(refBorderName)) != null)) {
            Insets insets = ref.getBorderInsets(new JLabel());
            // don't let the right inset exceed the left one
            if (insets.right > insets.left) {
                // For example, reference insets of top 0, left 5, bottom 0, right 8 become an
                // EmptyBorder of 0, 5, 0, 5.
                insets.right = insets.left;
            }
            UIManager.put(missingBorderName, new EmptyBorder(insets));
        }
    }

    /**
     * Overwrites newBorderName whenever the reference exists, keeping only its insets; nothing the
     * reference paints is carried over.
     */
    private static void copyBorder(String refBorderName, String newBorderName) {
        Border ref;
        if ((ref = (Border) UIManager.getDefaults().get(refBorderName)) != null) {
            Insets insets = ref.getBorderInsets(new JLabel());
            UIManager.put(newBorderName, new EmptyBorder(insets));
        }
    }

    /**
     * Applies the look and feel and adjusts the MigLayout platform defaults for it.
     */
    private static void setLookAndFeelAndGaps() {
        // Uses the same install, fallback and MigLayout steps as applyLookAndFeel, with the choice
        // made by mapLookAndFeel. No font settings are applied here.
        String systemLaf, mappedLaf;
        systemLaf= UIManager.getSystemLookAndFeelClassName();
        mappedLaf = mapLookAndFeel(systemLaf);

        // hide the caret in non-editable Quaqua text components
        System.setProperty("Quaqua.showNonEditableCaret", "false");
        try {
            try {
                UIManager.setLookAndFeel(mappedLaf);
            } catch (ClassNotFoundException cnfe) {
                // fall back to the system look and feel
                mappedLaf= systemLaf;
                UIManager.setLookAndFeel(systemLaf);
            }
            UIDefaults defaults = UIManager.getLookAndFeelDefaults();
            UIDefaults sysDefaults= UIManager.getDefaults();
            sysDefaults.putAll(defaults);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, e.toString(), e);
        }
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Current UIDefaults: ");
            UIDefaults uia = UIManager.getDefaults();
            for (Object key : uia.keySet()) {
                LOGGER.finer(String.valueOf(key));
            }
        }
        if (com.xk72.charles.macos.MacOSManager.isAvailable()) {
            if (mappedLaf.equals(quaquaLafClass)) {
                // just for Quaqua
                PlatformDefaults.setRelatedGap(offsetUnitValue(PlatformDefaults.getUnitValueX("related"), -3), offsetUnitValue(PlatformDefaults.getUnitValueY("related"), -6));
                PlatformDefaults.setUnrelatedGap(offsetUnitValue(PlatformDefaults.getUnitValueX("unrelated"), -3), offsetUnitValue(PlatformDefaults.getUnitValueY("unrelated"), -6));
                PlatformDefaults.setGridCellGap(offsetUnitValue(PlatformDefaults.getGridGapX().getPreferred(), -3), offsetUnitValue(PlatformDefaults.getGridGapY().getPreferred(), -6));
                PlatformDefaults.setPanelInsets(offsetUnitValue(PlatformDefaults.getPanelInsets(0), -3), offsetUnitValue(PlatformDefaults.getPanelInsets(1), -3), offsetUnitValue(PlatformDefaults.getPanelInsets(2), -3), offsetUnitValue(PlatformDefaults.getPanelInsets(3), -3));
            } else if (violetAquaLafClass.equals(mappedLaf)) {

                PlatformDefaults.setDefaultVisualPadding("TextField." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[] {0, 0, 0, 0});
                PlatformDefaults.setDefaultVisualPadding("ComboBox." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[] {0, 0, 0, 0});
                PlatformDefaults.setDefaultVisualPadding("ComboBox.editable." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[] {0, 0, 0, 0});
                PlatformDefaults.setDefaultVisualPadding("CheckBox." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[] {0, 0, 0, 0});

            }
            PlatformDefaults.setDefaultVisualPadding("TabbedPane." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[] {0, 0, 0, 0});
            PlatformDefaults.setButtonOrder("L_he+U+NYBXCOA_IR");
        }
    }

    /**
     * Shifts only the numeric value and keeps the unit and the constraint string; for example, a
     * related gap of 6 offset by -3 becomes 3 in the same unit.
     */
    private static UnitValue offsetUnitValue(UnitValue original, float offset) {
        return new UnitValue(original.getValue() + offset, original.getUnit(), original.getConstraintString());
    }

    /**
     * Returns MigLayout insets: under violetlib, explicit logical-pixel insets of top 1, left 1,
     * bottom 2 and right 1. Otherwise it returns the "panel" keyword, which resolves to the
     * PlatformDefaults panel insets, including those reduced for Quaqua.
     */
    public static String getPanelLayoutConstraints() {
        if (isAqua()) {
            return "1lp 1lp 2lp 1lp";
        } else {
            return "panel";
        }
    }

    /**
     * Holds the same ordered chain as applyLookAndFeel and returns the class to install. As a side
     * effect, it sets legacyAppleLafInUse when the input is the legacy Aqua name.
     */
    private static String mapLookAndFeel(String systemLaf) {
        if (systemLaf.equals(aquaLafName) && javaVersion.isAtLeast("1.8") && osVersion.isAtLeast("10.10")) {
            // Yosemite and Java 8 use violetlib's Aqua LAF
            return violetAquaLafClass;
        } else if (systemLaf.equals(aquaLafNameLegacy) && javaVersion.isAtLeast("1.8") && osVersion.isAtLeast("10.10")) {
            // Yosemite and Java 8 use violetlib's Aqua LAF
            legacyAppleLafInUse = true;
            return violetAquaLafClass;
        } else if (systemLaf.equals(aquaLafName) && javaVersion.isAtLeast("1.4")) {
            // use the Quaqua LAF if Java 1.4 and Mac OS X are in use
            return quaquaLafClass;
        } else if (systemLaf.equals(aquaLafNameLegacy) && javaVersion.isAtLeast("1.4")) {
            // as above for legacy Apple LAF
            legacyAppleLafInUse = true;
            return quaquaLafClass;
        } else if (systemLaf.equals(sunWindowsLafName) && javaVersion.isAtLeast("1.4")) {
            // use JGoodies' LAF if Java 1.4 and Windows are in use
            return jgoodiesWindowsLafName;
        }
        return systemLaf;
    }

    /**
     * Reverses mapLookAndFeel. Quaqua maps back to the legacy or the current Aqua name according
     * to legacyAppleLafInUse, violetlib maps to aquaLafName, and any other name is returned
     * unchanged.
     */
    private static String unmapLookAndFeel(String systemLaf) {
        if (systemLaf.equals(violetAquaLafClass)) {
            return aquaLafName;
        } else if (systemLaf.equals(quaquaLafClass)) {
            if (legacyAppleLafInUse) {
                return aquaLafNameLegacy;
            } else {
                return aquaLafName;
            }
        } else if (systemLaf.equals(jgoodiesWindowsLafName)) {
            return sunWindowsLafName;
        }
        return systemLaf;
    }

    /**
     * The "tabSize" document property sets tab stops to 4 character widths. The font comes from
     * getConfiguredFont("TextArea"), so it follows the user's display font and size. The margin is
     * 2 at the top and 5 on the other sides.
     */
    public static void styleEditorTextComponent(JTextComponent textComponent) {
        // set tab size
        textComponent.getDocument().putProperty("tabSize", 4);
        textComponent.setFont(UIUtils.getConfiguredFont("TextArea"));
        textComponent.setMargin(new Insets(2, 5, 5, 5));
        textComponent.setOpaque(true);
    }

    public static void styleTextComponent(JTextComponent textComponent) {
        textComponent.setMargin(new Insets(5, 5, 5, 5));
        textComponent.setOpaque(true);
    }

    /**
     * Wrapping is on only if the caller asks for it and the user configuration enables it.
     */
    public static void setupXmlEditorPane(final JEditorPane editorPane, boolean lineWrap) {
        final XMLEditorKit xmlEditorKit = new XMLEditorKit();
        xmlEditorKit.setLineWrappingEnabled(lineWrap && CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().isLineWrap());
        editorPane.setEditorKit(xmlEditorKit);

        // Set after setEditorKit, because installing a kit gives the pane a new document, which
        // would discard a tabSize set earlier.
        editorPane.getDocument().putProperty("tabSize", 2);

        applyXmlStyles(xmlEditorKit, editorPane);
        // The listener captures this kit and pane and repaints the token colors whenever the
        // appearance switches between light and dark.
        DarkModeSupport.addAppearanceListener(editorPane, event -> applyXmlStyles(xmlEditorKit, editorPane));
    }

    /**
     * Most dark-mode colors are the light-mode colors raised by 40 per channel, capped at 255. For
     * example, element-name goes from 63, 127, 127 to 103, 167, 167, and Comment goes from 0, 0,
     * 255 to 40, 40, 255. Element values are the exception, switching from black to white.
     */
    private static void applyXmlStyles(XMLEditorKit xmlEditorKit, JEditorPane editorPane) {
        // set custom colors for the editor
        if (DarkModeSupport.isDarkAppearance(editorPane)) {

            xmlEditorKit.setStyle("element-name", new Color(103, 167, 167), Font.PLAIN);
            xmlEditorKit.setStyle("element-value", Color.white, Font.PLAIN);
            xmlEditorKit.setStyle("element-prefix", new Color(103, 167, 167), Font.PLAIN);

            xmlEditorKit.setStyle("attribute-name", new Color(167, 40, 167), Font.PLAIN);
            xmlEditorKit.setStyle("attribute-value", new Color(82, 40, 255), Font.PLAIN);
            xmlEditorKit.setStyle("attribute-prefix", new Color(167, 40, 167), Font.PLAIN);

            xmlEditorKit.setStyle("namespace-name", new Color(142, 142, 142), Font.PLAIN);
            xmlEditorKit.setStyle("namespace-value", new Color(40, 91, 91), Font.PLAIN);
            xmlEditorKit.setStyle("namespace-prefix", new Color(40, 142, 142), Font.PLAIN);

            xmlEditorKit.setStyle("Entity", new Color(168, 168, 168), Font.PLAIN);
            xmlEditorKit.setStyle("Comment", new Color(40, 40, 255), Font.PLAIN);
            xmlEditorKit.setStyle("Special", new Color(104, 104, 104), Font.PLAIN);
        } else {
            xmlEditorKit.setStyle("element-name", new Color(63, 127, 127), Font.PLAIN);
            xmlEditorKit.setStyle("element-value", Color.black, Font.PLAIN);
            xmlEditorKit.setStyle("element-prefix", new Color(63, 127, 127), Font.PLAIN);

            xmlEditorKit.setStyle("attribute-name", new Color(127, 0, 127), Font.PLAIN);
            xmlEditorKit.setStyle("attribute-value", new Color(42, 0, 255), Font.PLAIN);
            xmlEditorKit.setStyle("attribute-prefix", new Color(127, 0, 127), Font.PLAIN);

            xmlEditorKit.setStyle("namespace-name", new Color(102, 102, 102), Font.PLAIN);
            xmlEditorKit.setStyle("namespace-value", new Color(0, 51, 51), Font.PLAIN);
            xmlEditorKit.setStyle("namespace-prefix", new Color(0, 102, 102), Font.PLAIN);

            xmlEditorKit.setStyle("Entity", Color.GRAY, Font.PLAIN);
            xmlEditorKit.setStyle("Comment", Color.BLUE, Font.PLAIN);
            xmlEditorKit.setStyle("Special", Color.DARK_GRAY, Font.PLAIN);
        }
    }

    public static void configureEditorPaneContentType(final JEditorPane editorPane, String contentType) {
        editorPane.getDocument().putProperty("tabSize", 2);
        editorPane.setContentType(contentType);

        // Makes styled content such as HTML use the component's own font and foreground, so the
        // monospaced font set next also applies inside that content.
        editorPane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);

        editorPane.setFont(UIUtils.getMonospacedFont());

        // Removes any right-click menu set on the pane itself.
        editorPane.setComponentPopupMenu(null);
    }

    /**
     * Requires an XMLEditorKit, as installed by setupXmlEditorPane; any other kit causes a
     * ClassCastException.
     */
    public static void updateLineWrapping(final JEditorPane editorPane, boolean wrap) {
        XMLEditorKit eve = (XMLEditorKit) editorPane.getEditorKit();
        // The user setting can veto wrapping: wrap true with line wrap disabled in the
        // configuration becomes false.
        wrap = wrap && CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().isLineWrap();
        if (wrap != eve.isLineWrapping()) {
            eve.setLineWrappingEnabled(wrap);
            // Runs only when the effective state changes; updateUI rebuilds the views so the new
            // wrapping takes effect.
            editorPane.updateUI();
        }
    }

    /**
     * Reads windowComponent + ".font", so "Tree" reads Tree.font. The family comes from the
     * configuration unless it is null or "Default", and style and size come from the look-and-feel
     * font. A Sans-serif plain 11-point font is used when that key is absent, and a configured
     * size overrides any size. For example, no configured font, size 14 and a bold 12-point
     * Tree.font give that family, bold, at 14.
     */
    public static Font getConfiguredFont(String windowComponent) {
        UserInterfaceConfiguration userInterfaceConfiguration = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();

        Font menuTreeFont = UIManager.getFont(windowComponent + ".font");
        String name;
        int style, size;
        if (userInterfaceConfiguration.getDisplayFont() == null || userInterfaceConfiguration.getDisplayFont().equals("Default")) {
            if (menuTreeFont != null) {
                name = menuTreeFont.getFamily();
                style = menuTreeFont.getStyle();
                size = menuTreeFont.getSize();
            } else {
                name = "Sans-serif";
                style = Font.PLAIN;
                size = DEFAULT_FONT_SIZE;
            }
        } else {
            name = userInterfaceConfiguration.getDisplayFont();

            if (menuTreeFont != null) {
                style = menuTreeFont.getStyle();
                size = menuTreeFont.getSize();
            } else {
                style = Font.PLAIN;
                size = DEFAULT_FONT_SIZE;
            }
        }

        if (userInterfaceConfiguration.getDisplayFontSize() != null) {
            size = userInterfaceConfiguration.getDisplayFontSize();
        }

        return new FontUIResource(name, style, size);
    }

    /**
     * Uses the logical "Monospaced" family, plain, at the configured size or 11; the configured
     * display font name is not consulted.
     */
    public static Font getMonospacedFont() {
        UserInterfaceConfiguration userInterfaceConfiguration = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
        String name = "Monospaced";
        int size = DEFAULT_FONT_SIZE;

        if (userInterfaceConfiguration.getDisplayFontSize() != null) {
            size = userInterfaceConfiguration.getDisplayFontSize();
        }
        return new FontUIResource(name, Font.PLAIN, size);
    }

    /**
     * Returns the line height (ascent, descent and leading) that the component would use for that
     * font.
     */
    public static int getFontHeight(JComponent component, Font font) {
        FontMetrics metrics = component.getFontMetrics(font);
        return metrics.getHeight();
    }

    /**
     * Both checks read the installed class, so after a fallback to the system look and feel both
     * return false.
     */
    public static boolean isQuaqua() {
        return quaquaLafClass.equals(UIManager.getLookAndFeel().getClass().getName());
    }

    public static boolean isAqua() {
        return violetAquaLafClass.equals(UIManager.getLookAndFeel().getClass().getName());
    }

    /**
     * A minimum of 1 / (1 - fraction) is applied, and then each channel is divided by fraction.
     * For example, with fraction 0.8, the minimum is 5. Pure black becomes 5, 5, 5; a channel of 2
     * is raised to 5 and then becomes 6; a channel of 100 becomes 125. A zero channel stays zero
     * unless all three are zero, and results are capped at 255.
     */
    private static Color lightenColor(Color input, float fraction) {
        int red = input.getRed();
        int green = input.getGreen();
        int blue = input.getBlue();

        int minimum = (int) (1.0 / (1.0 - fraction));
        if ((red == 0) && (green == 0) && (blue == 0)) {
            return new Color(minimum, minimum, minimum);
        }
        if ((red > 0) && (red < minimum)) {
            red = minimum;
        }
        if ((green > 0) && (green < minimum)) {
            green = minimum;
        }
        if ((blue > 0) && (blue < minimum)) {
            blue = minimum;
        }
        return new Color(Math.min((int) (red / fraction), 255), Math.min((int) (green / fraction), 255), Math.min((int) (blue / fraction), 255));
    }

    /**
     * For example, 200, 100, 0 becomes 170, 85, 0, because each channel is multiplied by 0.85 and
     * truncated.
     */
    public static Color darkenColor(Color input, float fraction) {
        // always darkens by a fixed factor
        int red = (int) (input.getRed() * 0.85f);
        int green = (int) (input.getGreen() * 0.85f);
        int blue = (int) (input.getBlue() * 0.85f);
        return new Color(Math.max(red, 0), Math.max(green, 0), Math.max(blue, 0));
    }

    /**
     * Runs inline when already on the event thread, because invokeAndWait throws an Error if
     * called from it. Otherwise it blocks until the runnable finishes.
     */
    public static void runOnEventDispatchThread(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            try {
                // An exception thrown by the runnable arrives wrapped in InvocationTargetException
                // and is rethrown inside a RuntimeException; on the event thread it propagates
                // directly.
                SwingUtilities.invokeAndWait(runnable);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Adds an Aqua container listener when the violetlib Aqua look and feel is in use.
     *
     * @param c The container
     */
    public static void addAquaContainerListener(Container c) {
        // Each call adds a new listener, so calling twice on one container registers two.
        if (isAqua()) {
            ((Container)c).addContainerListener(new AquaContainerListener());
        }
    }

    /**
     * Under violetlib, it returns a new rectangle 22 pixels taller (a height of 100 becomes 122).
     * Otherwise it returns the same instance, so changes to the result also change the argument.
     */
    public static Rectangle padRectangleHeight(Rectangle original) {
        if (isAqua()) {
            return new Rectangle(original.x, original.y, original.width, original.height + 22);
        }
        return original;
    }

    /**
     * With fillsViewportHeight set, the table stretches to the viewport's height, so the area
     * below the last row is part of the table. Quaqua tables are left at their row height.
     */
    public static void configureTable(JTable table) {
        if (!UIUtils.isQuaqua()) {
            table.setFillsViewportHeight(true);
        }
    }

    /**
     * Under violetlib, the title goes into group-box client properties. Otherwise a TitledBorder
     * replaces whatever border the panel had.
     */
    public static void setPanelTitle(JPanel panel, String title) {
        if (isAqua()) {
            panel.putClientProperty("JPanel.style", "groupBox");
            panel.putClientProperty("Aqua.groupBoxTitle", title);
        } else {
            panel.setBorder(new TitledBorder(title));
        }
    }

    /**
     * Under violetlib, it installs the scope-bar tab UI, makes the pane opaque and records that as
     * the "Charles.opaque" client property; other look and feels are untouched.
     */
    public static void styleTabbedPane(JTabbedPane tabbedPane) {
        if (isAqua()) {
            tabbedPane.setUI((TabbedPaneUI) ScopeBarTabbedPaneUI.createUI(tabbedPane));
            tabbedPane.setOpaque(true);
            tabbedPane.putClientProperty("Charles.opaque", Boolean.TRUE);
        }
    }

    public static void styleTabbedPaneWithScopeBar(JTabbedPane tabbedPane) {
        if (isAqua()) {
            tabbedPane.setUI((TabbedPaneUI) ScopeBarTabbedPaneUI.createUI(tabbedPane));
            tabbedPane.setOpaque(true);
            tabbedPane.putClientProperty("Charles.opaque", Boolean.TRUE);
            tabbedPane.putClientProperty("ScopeBar.tabStyle", "attached");
        }

        // these client properties need setting whether we're using ScopeBar or not
        tabbedPane.putClientProperty("Quaqua.Component.visualMargin", new Insets(-2, -2, 6, -2));
        tabbedPane.putClientProperty("Quaqua.TabbedPane.contentBorderPainted", Boolean.FALSE);
    }

    public static void clearScrollPaneBorder(JScrollPane scrollPane) {
        // Replaces the look-and-feel border with an empty one, so the scroll pane has no outline
        // or inset.
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
    }

    /**
     * Uses a 1 pixel divider for horizontal splits under Aqua, otherwise 2 pixels.
     */
    public static void setSplitDividerSize(JSplitPane splitPane) {
        // Only horizontal splits under violetlib get a 1-pixel divider; vertical splits and all
        // other look and feels get 2.
        if (isAqua() && splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
            splitPane.setDividerSize(1);
        } else {
            splitPane.setDividerSize(2);
        }
    }

    private static void dumpComponentTree(Component component) {
        // Prints the whole tree to standard output, starting at depth 0 with index -1, so the root
        // line has no "#n" prefix.
        dumpComponentTree(component, null, 0, -1);
    }

    private static void dumpComponentTree(Component component, ComponentFilter filter) {
        // Starts at depth 0 with index -1 and no filter, like the overload above.
        dumpComponentTree(component, null, 0, -1);
    }

    /**
     * For example, the fourth child (index 3) at depth 2, a JLabel with text "Host" and bounds 0,
     * 0, 80, 20, prints four spaces, then "#3 JLabel "Host" @ 0x0 80x20". A component's name, when
     * set, is printed instead of the label text, and border insets are appended as top, left,
     * bottom, right.
     */
    private static void dumpComponentTree(Component component, ComponentFilter componentFilter, int depth, int componentIdx) {
        {
            String indent = buildIndent(depth);
            StringBuilder s = new StringBuilder();
            s.append(indent);
            if (componentIdx != -1) {
                s.append("#" + componentIdx + " ");
            }
            s.append(component.getClass().getSimpleName());
            if (component.getName() != null) {
                s.append(" \"" + component.getName() + "\"");
            } else if (component instanceof JLabel) {
                s.append(" \"" + ((JLabel)component).getText() + "\"");
            }
            Rectangle bounds = component.getBounds();
            s.append(" @ " + bounds.x + "x" + bounds.y + " " + bounds.width + "x" + bounds.height);
            Border border = component instanceof JComponent ? ((JComponent)component).getBorder() : null;
            if (border != null) {
                s.append(" " + border.getClass().getSimpleName());
                Insets insets = border.getBorderInsets(component);
                if (insets != null) {
                    s.append("(" + insets.top + "," + insets.left + "," + insets.bottom + "," + insets.right + ")");
                }
            }
            System.out.println(s.toString());
        }

        // Recurses into each child with depth + 1 and its index in the parent, so the output is a
        // pre-order listing.
        if (component instanceof Container) {
            Component[] components = ((Container) component).getComponents();
            for (int i = 0; i < components.length; i++) {
                dumpComponentTree(components[i], componentFilter, depth + 1, i);
            }
        }
    }

    private static String buildIndent(int depth) {
        StringBuilder sb = new StringBuilder();
        // Depth shifted left by one gives two spaces per level; depth 3 yields six spaces.
        for (int i = 0; i < depth << 1; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Applies the frames tabbed pane UI when the violetlib Aqua look and feel is in use.
     * @param tabbedPane the tabbed pane to style
     */
    public static void styleFramesTabbedPane(JTabbedPane tabbedPane) {
        if (isAqua()) {
            tabbedPane.setUI((TabbedPaneUI) FramesTabbedPaneUI.createUI(tabbedPane));
        }
    }

    /**
     * Each hint from the desktop map is set individually, so hints already on g2 that the map
     * lacks are kept.
     */
    public static void applyDesktopRenderingHints(Graphics2D g2) {
        Map<RenderingHints.Key, Object> map = getDesktopRenderingHints();

        // apply the desktop's font rendering hints, if the toolkit has any
        if (map != null) for (RenderingHints.Key key : map.keySet()) {
            g2.setRenderingHint(key, map.get(key));
        }
    }

    public static Map<RenderingHints.Key, Object> getDesktopRenderingHints() {
        // The "awt.font.desktophints" desktop property holds the platform's text antialiasing
        // hints and can be null when the toolkit provides none.
        return (Map)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
    }

    public static void enableLcdText(JComponent component) {
        setLcdTextEnabled(component, true);
    }

    public static void setLcdTextEnabled(JComponent component, Boolean enabled) {
        // A null value removes the client property rather than storing null.
        component.putClientProperty("xk72.canRenderLCDText", enabled);
    }

    /**
     * A null component counts as active, and so does a missing property or any value other than
     * Boolean.FALSE; only an explicit FALSE under "Frame.active" yields false.
     */
    public static boolean isFrameActive(JComponent component) {
        if (component == null) {
            return true;
        }
        Object active = component.getClientProperty("Frame.active");
        if (Boolean.FALSE.equals(active)) {
            return false;
        }
        return true;
    }

    /**
     * Refreshes the UI delegates first, then invalidates and validates so the layout uses the new
     * delegates' sizes, then repaints.
     */
    private static void refreshComponent(Component c) {
        updateComponentUI(c);

        c.invalidate();
        c.validate();
        c.repaint();
    }

    /**
     * A JMenu keeps its items in its popup rather than as container children, so getMenuComponents
     * is needed to reach them. Children are refreshed before the parent.
     */
    private static void updateComponentUI(Component c) {
        // Make sure the actual L&F components get updated, not just the generic container wrappers
        Component[] components = null;
        if (c instanceof JMenu) {
            components = ((JMenu)c).getMenuComponents();
        } else if (c instanceof Container) {
            components = ((Container)c).getComponents();
        }
        if (components != null) {
            for (Component component : components) {
                updateComponentUI(component);
            }
        }

        if (c instanceof JComponent) {
            ((JComponent) c).updateUI();
        }
    }

    /**
     * With no options, only the "JTree.lineStyle" client property is set to "None"; font and row
     * height keep their current values.
     */
    public static void styleTree(JTree tree) {
        styleTreeWithOptions(tree, EnumSet.noneOf(UIUtils.TreeOptions.class));
    }

    private static void styleTreeWithOptions(JTree tree, EnumSet<UIUtils.TreeOptions> options) {
        tree.putClientProperty("JTree.lineStyle", "None");
        if (options.contains(UIUtils.TreeOptions.CustomFont)) {
            Font font = getConfiguredFont("Tree");
            tree.setFont(font);
            // The row height is only raised to fit the font: a row height of 16 with an 18-pixel
            // font height becomes 18, while a taller existing height is kept.
            tree.setRowHeight(Math.max(tree.getRowHeight(), getFontHeight(tree, font)));
        }
    }

    private enum TreeOptions {
        None,
        CustomFont,
    }

    /**
     * Styles the JTree inside the tree table; the table part is left as it is.
     */
    public static void styleTreeTable(JTreeTable treeTable) {
        styleTree(treeTable.getTree());
    }

    /**
     * If the JGoodies JAR is present, this turns on the HeaderStyle property.
     */
    public static void styleMenuBar(JMenuBar menuBar) {
        // if JGoodies JAR is present, pretty up the menubar
        try {
            // Loading HeaderStyle throws NoClassDefFoundError when the JGoodies classes are
            // absent, so the menu bar is left unstyled instead of failing.
            menuBar.putClientProperty("jgoodies.headerStyle", HeaderStyle.BOTH);
        } catch (NoClassDefFoundError e) {
            // JGoodies not present
            return;
        }
    }

    /**
     * If the JGoodies JAR is present, this turns on the HeaderStyle property.
     */
    public static void styleToolBar(JToolBar toolBar) {
        // if JGoodies JAR is present, pretty up the toolbar
        try {
            toolBar.putClientProperty("jgoodies.headerStyle", HeaderStyle.BOTH);
        } catch (NoClassDefFoundError e) {
            // JGoodies not present
        }
        // Runs whether or not JGoodies loaded, because this Quaqua property does not depend on it.
        toolBar.putClientProperty("Quaqua.ToolBar.style", "title");
    }

    public static void styleMenu(JMenu menu) {
        // Asks JGoodies menus to omit icons; other look and feels ignore the property.
        menu.putClientProperty("jgoodies.noIcons", Boolean.TRUE);
    }

    public static Font scaleFont(Font font, float scale) {
        // ".System" fonts carry their size in the family name, so the name is rebuilt with the new
        // size. For example, ".System.13" scaled by 1.5 rounds 19.5 to 20 and becomes ".System.20"
        // at 20 points.
        if (font.getFamily().startsWith(".System")) {
            int newSize = Math.round(font.getSize() * scale);
            if (font instanceof FontUIResource) {
                return new FontUIResource(".System." + newSize, font.getStyle(), newSize);
            } else {
                return new Font(".System." + newSize, font.getStyle(), newSize);
            }
        } else {
            // A FontUIResource keeps its UI-resource type with a rounded integer size. A plain
            // Font is derived at the exact float size, so 13 scaled by 1.5 stays 19.5.
            if (font instanceof FontUIResource) {
                return new FontUIResource(font.getFamily(), font.getStyle(), Math.round(font.getSize() * scale));
            } else {
                return font.deriveFont(font.getSize() * scale);
            }
        }
    }

}
