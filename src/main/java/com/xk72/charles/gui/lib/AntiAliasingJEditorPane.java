package com.xk72.charles.gui.lib;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.swing.JEditorPane;

/**
 * Editor pane that paints text with the desktop's font rendering hints.
 */
public class AntiAliasingJEditorPane extends JEditorPane {

    public AntiAliasingJEditorPane() {
        // nop
    }

    public AntiAliasingJEditorPane(String type, String text) {
        super(type, text);
    }

    public AntiAliasingJEditorPane(String url) throws IOException {
        super(url);
    }

    public AntiAliasingJEditorPane(URL url) throws IOException {
        super(url);
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // Copies each desktop font hint onto the graphics before the default painting, so text
        // matches the platform's anti-aliasing settings.
        // The toolkit may offer no desktop hints (e.g. X11 without a desktop), then none are copied.
        UIUtils.applyDesktopRenderingHints(g2);

        super.paintComponent(g);
    }

    /**
     * Applies the same desktop font hints to any Graphics2D.
     */
    private static void applyDesktopHints(Graphics2D g2) {
        Map<Object, Object> desktopHints = (Map<Object, Object>)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        for (Object o : desktopHints.keySet()) {
            RenderingHints.Key key = (RenderingHints.Key)o;
            Object value = desktopHints.get(key);
            g2.setRenderingHint(key, value);
        }
    }
}
