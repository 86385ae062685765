/*
 * Shows read-only HTML help in a non-resizable, always-on-top dialog that Escape hides. setBody
 * stores the fragment and calls updateHelpText. That method wraps the fragment in a page styled
 * with the bundle's help.css and a body colour picked from the current appearance, then packs,
 * re-centres and scrolls to the top. An appearance listener re-runs updateHelpText, so the text
 * colour follows switches between light and dark.
 */
package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.PackAwareJDialog;
import com.xk72.charles.gui.lib.DarkModeSupport;
import com.xk72.charles.gui.lib.UIUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class HelpJDialog extends PackAwareJDialog {
  private JTextPane helpText;
  private String htmlBody;

  public HelpJDialog() {
    super();
    initComponents();
  }

  public HelpJDialog(Dialog dialog, String title) {
    super(dialog, title);
    initComponents();
  }

  public HelpJDialog(Frame frame, String title) {
    super(frame, title);
    initComponents();
  }

  private void initComponents() {
    getContentPane().setLayout(new BorderLayout());

    JPanel panel = new JPanel(FormUtils.createDialogLayout());
    UIUtils.enableLcdText(panel);
    JTextPane textPane = new JTextPane();
    textPane.setContentType("text/html");
    textPane.setEditable(false);
    // Sets the pane's preferred size to 400 by 10 pixels; with no horizontal scrollbar below, this
    // width is what the content is laid out to.
    textPane.setPreferredSize(new Dimension(400, 10));
    helpText = textPane;
    // Non-opaque so the panel's background shows behind the text.
    textPane.setOpaque(false);
    panel.add(textPane);

    JScrollPane scrollPane = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setBorder(null);
    getContentPane().add(scrollPane, BorderLayout.CENTER);

    // Escape anywhere in the dialog only hides it and does not dispose it, so the same dialog and
    // body can be shown again.
    getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
    getRootPane().getActionMap().put("escape", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    });

    setAlwaysOnTop(true);
    setResizable(false);
    // Re-render with the matching text colour when the appearance changes
    DarkModeSupport.addAppearanceListener(helpText, event -> updateHelpText());
  }

  protected void packed() {
    // Caps the packed height at 450 pixels so long help scrolls inside the pane; e.g. a 700-pixel
    // pack becomes 450 high at the same width.
    if (getHeight() > 450) {
      setSize(getWidth(), 450);
    }
    setLocationRelativeTo(getParent());
  }

  public String getBody() {
    return htmlBody;
  }

  /**
   * The body is raw HTML placed as-is inside the body element, and the dialog re-renders at once.
   */
  public void setBody(String body) {
    htmlBody = body;
    updateHelpText();
  }

  private void updateHelpText() {
    // The whole page is rebuilt on each call so the colour matches the appearance at that moment,
    // which is what the appearance listener relies on.
    String color = getTextColor();
    String style = CharlesContext.getInstance().getBundle().getString("help.css");
    String html = "<html><head><style type='text/css'>" +
      style +
      "body { color: " + color + "; }" +
      "</style></head><body>" + htmlBody + "</body></html>";
    helpText.setText(html);
    // New content can change the size, so the dialog is packed and then re-centred on its parent.
    pack();
    setLocationRelativeTo(getParent());
    // Deferred to a later event so the scroll happens after the new text is laid out, leaving the
    // view at the top.
    SwingUtilities.invokeLater(() -> helpText.scrollRectToVisible(new Rectangle(0, 0, 1, 1)));
  }

  private String getTextColor() {
    // White text for a dark appearance, black otherwise.
    return DarkModeSupport.isDarkAppearance(helpText) ? "#ffffff" : "#000000";
  }
}
