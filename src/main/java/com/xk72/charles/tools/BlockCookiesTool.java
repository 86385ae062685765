/*
 * Menu tool that installs a BlockCookiesFilter through the simple filter tool base, with its blurb
 * and help text from the resource bundle and the platform menu modifier plus Alt and C as its
 * shortcut.
 */
package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class BlockCookiesTool extends AbstractSimpleFilterTool {

  private static int maxEntries = 100;

  public BlockCookiesTool() {
    super(CharlesContext.getInstance().getBundle().getString("tools.BlockCookies.name"));
  }

  @Override
  public KeyStroke getAccelerator() {
    return KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
  }

  @Override
  protected final CharlesToolFilter createFilter() {
    // Each call builds a new filter bound to this tool, and the filter reads its settings through
    // it.
    return new BlockCookiesFilter(this);
  }

  @Override
  protected final String getBlurb() {
    return ctx.getBundle().getString("tools.BlockCookies.blurb");
  }

  @Override
  protected final String getHelpText() {
    return ctx.getBundle().getString("tools.BlockCookies.help");
  }

}
