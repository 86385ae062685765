/*
 * Lets the user reset the startup logging level by clicking the status component more than once.
 */
package com.xk72.charles.gui;

import com.xk72.charles.config.CharlesConfiguration;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class LoggingLevelMouseListener extends MouseAdapter {

  private CharlesFrame frame;

  LoggingLevelMouseListener(CharlesFrame frame) {
    this.frame = frame;
  }

  @Override
  public final void mouseClicked(MouseEvent e) {
    // a double-click clears the configured logging level
    if (e.getClickCount()>1) {
       // Any click count above one qualifies, so triple clicks clear it too; single clicks do
       // nothing.
       CharlesConfiguration configuration = frame.ctx.getConfiguration();
       configuration.getStartupConfiguration().setLoggingLevel(null);
    }
  }
}
