/*
 * No Caching tool definition: its name, blurb and help text come from the resource bundle, it uses
 * an Alt plus menu-key plus N shortcut, and it creates a NoCachingActiveFilter with this tool and
 * its name.
 */
package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class NoCachingTool extends AbstractSimpleFilterTool {

    private static int order = 100;

    public NoCachingTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.NoCaching.name"));
    }

    @Override
    public KeyStroke getAccelerator() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    }

    @Override
    protected final CharlesToolFilter createFilter() {
        return new NoCachingActiveFilter(this, getName());
    }

    @Override
    protected final String getBlurb() {
        return ctx.getBundle().getString("tools.NoCaching.blurb");
    }

    @Override
    protected final String getHelpText() {
        return ctx.getBundle().getString("tools.NoCaching.help");
    }
}
