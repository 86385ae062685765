package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.Registration;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.util.BackgroundExecutor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * Start-up window with the version, a status line that follows start-up progress and the
 * registration state. In shareware mode it is kept up for a delay, counting down the seconds.
 */
public class SplashWindow extends JWindow {
  private final JLabel statusLabel;
  private final JLabel registrationLabel;

  /**
   * Seconds executeDelay waits; set on the event thread and read by the waiting thread.
   */
  private volatile int delay;

  public SplashWindow() {
    JPanel panel = new JPanel(new BorderLayout(0, 10));
    panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(20, 30, 20, 30)));
    UIUtils.enableLcdText(panel);

    JLabel titleLabel = new JLabel("Web Debugging Proxy", SwingConstants.CENTER);
    titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() * 1.6f));
    panel.add(titleLabel, BorderLayout.NORTH);

    JPanel lines = new JPanel(new GridLayout(0, 1, 0, 4));
    lines.setOpaque(false);
    // Without a context the version line holds a single space.
    String versionName = CharlesContext.getInstance() != null ? CharlesContext.getInstance().getVersionName() : null;
    // A label with a single space keeps its row height, where an empty label would collapse.
    lines.add(new JLabel(versionName != null ? "Version " + versionName : " ", SwingConstants.CENTER));
    // Blank until one of the registration status methods sets its text.
    registrationLabel = new JLabel(" ", SwingConstants.CENTER);
    lines.add(registrationLabel);
    panel.add(lines, BorderLayout.CENTER);

    statusLabel = new JLabel("Starting\u2026", SwingConstants.CENTER);
    statusLabel.setFont(statusLabel.getFont().deriveFont(statusLabel.getFont().getSize2D() * 0.9f));
    panel.add(statusLabel, BorderLayout.SOUTH);

    setContentPane(panel);
    addMouseListener(new SplashMouseListener(this));
    pack();
    // Packed to the content first, then widened to at least 420 pixels.
    setSize(Math.max(getWidth(), 420), getHeight());
    // Centred on the screen; showSplash centres it over its owner instead.
    setLocationRelativeTo(null);
  }

  public void showStatus(String status) {
    statusLabel.setText(status);
  }

  public void showRegistrationStatus() {
    registrationLabel.setText("Registered to " + Registration.getRegisteredName());
  }

  public void showSharewareStatus() {
    registrationLabel.setText("Unregistered shareware");
  }

  /**
   * May be set while executeDelay is waiting, which changes the seconds still left.
   */
  public void setDelay(int seconds) {
    delay = seconds;
  }

  /**
   * Waits out the delay, one second at a time, showing the seconds left; it must not be called on
   * the event thread. Closing the window does not shorten the wait.
   */
  public void executeDelay() {
    while (delay > 0) {
      // A final copy for the posted task, because delay keeps changing; a delay of 10 shows 10
      // down to 1 over ten seconds.
      final int left = delay;
      UIUtils.runOnEventDispatchThread(() -> showStatus("Continuing in " + left + (left == 1 ? " second" : " seconds")));
      try {
        Thread.sleep(1000);
      }
      catch (InterruptedException e) {
        // only shortens the wait
        break;
      }
      // Not reached on interrupt, so delay keeps the seconds that were left.
      delay--;
    }
  }

  /**
   * Shows the shareware splash over the owner for the shareware delay, then closes it and runs next on
   * the event thread. Called on the event thread.
   */
  public static void showSplash(Window owner, Runnable next) {
    SplashWindow splash = new SplashWindow();
    splash.showSharewareStatus();
    splash.setDelay(10);
    splash.setLocationRelativeTo(owner);
    splash.setVisible(true);
    // The wait runs on a background thread so that it never blocks the event thread.
    BackgroundExecutor.execute(new SplashCloser(splash, next));
  }

  /**
   * Hidden first, then disposed to free the window's native resources.
   */
  public void close() {
    setVisible(false);
    dispose();
  }
}
