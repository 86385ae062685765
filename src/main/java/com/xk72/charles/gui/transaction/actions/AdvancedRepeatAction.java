/*
 * Opens a modal dialog that configures a ThrottledRepeater for the given nodes and starts it. The
 * dialog offers the iteration count, concurrency, optional delay ranges and a new-session option.
 * Values are remembered in static fields shared by all instances and prefilled into each new
 * dialog, and they are updated only when save accepts the input. The settings panel reads the
 * repeater from its owning action, so it is built only when a repeater exists.
 */
package com.xk72.charles.gui.transaction.actions;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.repeat.ThrottledRepeater;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AdvancedRepeatAction extends AbstractAction {
  /**
   * These are shared across every instance for the life of the class and change only on a
   * successful save; the defaults are 10 iterations, concurrency 1, all delays 0 and a new
   * session.
   */
  static int lastIterations = 10;
  static int lastConcurrency = 1;
  static int lastMinRequestDelay = 0;
  static int lastMaxRequestDelay = 0;
  static int lastMinRepeatDelay = 0;
  static int lastMaxRepeatDelay = 0;
  static boolean lastNewSession = true;

  final ThrottledRepeater repeater;

  public AdvancedRepeatAction(ModelNode[] nodes) {
    super("Repeat Advanced…");
    // A null array leaves the repeater null, and actionPerformed then does nothing; the
    // single-node constructor always passes an array, so it always gets a repeater.
    repeater = nodes == null ? null : new ThrottledRepeater(nodes);
  }

  public AdvancedRepeatAction(ModelNode node) {
    this(new ModelNode[] { node });
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (repeater != null) {
      // This guard is required, because the MySettingsPanel constructor calls
      // owner.repeater.transactionCount().
      SettingsDialog dialog = new SettingsDialog(CharlesFrame.getFrame(), "Advanced Repeat", new MySettingsPanel(this));
      dialog.setModal(true);
      dialog.setVisible(true);
    }
  }

  static class MySettingsPanel extends SettingsPanel {
    private static final int DEFAULT_ITERATIONS = 10;

    private final JTextField iterations;
    private final JTextField concurrency;

    private final JTextField minRequestDelay;
    final JTextField maxRequestDelay;

    private final JTextField minRepeatDelay;
    final JTextField maxRepeatDelay;

    private final JCheckBox newSession;

    final AdvancedRepeatAction owner;

    final private boolean isMultipleRequests;

    public MySettingsPanel(AdvancedRepeatAction advancedRepeatAction) {
      super("Advanced Repeat");

      iterations = new JTextField();
      concurrency = new JTextField();
      minRequestDelay = new JTextField();
      maxRequestDelay = new JTextField();
      minRepeatDelay = new JTextField();
      maxRepeatDelay = new JTextField();
      newSession = new JCheckBox("Show results in new Session");

      owner = advancedRepeatAction;

      int nodeCount = owner.repeater.transactionCount();
      // The intra-request delay row is added only when more than one transaction is repeated.
      isMultipleRequests = nodeCount > 1;

      iterations.setText("" + lastIterations);
      concurrency.setText("" + lastConcurrency);
      minRequestDelay.setText("" + lastMinRequestDelay);
      maxRequestDelay.setText("" + lastMaxRequestDelay);
      minRepeatDelay.setText("" + lastMinRepeatDelay);
      maxRepeatDelay.setText("" + lastMaxRepeatDelay);
      newSession.setSelected(lastNewSession);

      JPanel panel = new JPanel(FormUtils.createLabelFormLayout("hidemode 1"));

      // For example, 3 transactions give "Repeat 3 requests." and 1 gives "Repeat 1 request.".
      panel.add(new JLabel("Repeat " + nodeCount + (isMultipleRequests ? " requests." : " request.")), "span, left");

      panel.add(new JLabel("Iterations:"));
      panel.add(iterations);

      panel.add(new JLabel("Concurrency:"), "gap i");
      panel.add(concurrency);

      JTextArea area = FormUtils.createScaledTextArea("Charles will create a new connection for each concurrent iteration, so using a high Concurrency will cause a large number of simultaneous connections to be established.");
      // The initial visibility follows the remembered concurrency, not the text typed in the
      // field; the area itself goes to the listener on the concurrency field.
      area.setVisible(lastConcurrency >= 10); // don't bother to show warning for small concurrency
      concurrency.getDocument().addDocumentListener(new DelayFieldListener(this, advancedRepeatAction, area));
      panel.add(area, "skip");

      panel.add(newSession, "skip");

      FormUtils.addSeparator(panel);

      JPanel delayPanel = new JPanel(new MigLayout("hidemode 0,fill,ins 0", "[][fill,grow][][fill,grow]"));

      JLabel label1 = new JLabel("to");
      JLabel label2 = new JLabel("to");

      // With a single request the intra-request fields are never added, but they stay visible as
      // Swing components, so parseField still reads their prefilled text; save then forces both
      // transaction delays to 0.
      if (isMultipleRequests) {
        delayPanel.add(new JLabel("Intra-Request delay (ms):"), "gap i, label");
        delayPanel.add(minRequestDelay);

        delayPanel.add(label1);
        delayPanel.add(maxRequestDelay, "wrap");
      }

      delayPanel.add(new JLabel("Repeat delay (ms):"), "gap i, label");
      delayPanel.add(minRepeatDelay);

      delayPanel.add(label2);
      delayPanel.add(maxRepeatDelay, "wrap");

      // Example: one request with lastMaxRepeatDelay 0 gives false, so the box is unchecked and
      // both max fields and their labels are hidden.
      boolean useRanges = lastMaxRepeatDelay > 0 || (isMultipleRequests && lastMaxRequestDelay > 0);
      JCheckBox check = new JCheckBox("Use ranges");
      check.setSelected(useRanges);
      label1.setVisible(useRanges);
      // A hidden max field makes parseField return 0, so saving with ranges off stores 0 as the
      // max and the next dialog opens with ranges off again.
      maxRequestDelay.setVisible(useRanges);
      label2.setVisible(useRanges);
      maxRepeatDelay.setVisible(useRanges);
      delayPanel.add(check, "skip, span");

      check.addItemListener(new DelayVisibilityListener(this, advancedRepeatAction, label1, label2));

      panel.add(delayPanel, "span, left, grow, gaptop u");

      add(panel);
    }

    @Override
    public Dimension getPreferredSize() {
      Dimension d = super.getPreferredSize();
      // Enforces a minimum width of 300 pixels and keeps the computed height.
      if (d.width < 300) d.width = 300;
      return d;
    }

    @Override
    public boolean save() {
      try {
        int i = parseField(iterations);
        int c = parseField(concurrency);

        int minrd = parseField(minRequestDelay);
        int maxrd = parseField(maxRequestDelay);
        int mird = parseField(minRepeatDelay);
        int mard = parseField(maxRepeatDelay);

        if (i <= 0 || c <= 0)
          return false;

        // Remembered values change only after the iteration and concurrency checks pass, so a
        // rejected dialog leaves the next prefill as it was.
        lastIterations = i;
        lastConcurrency = c;

        lastMinRequestDelay = minrd;
        lastMaxRequestDelay = maxrd;

        lastMinRepeatDelay = mird;
        lastMaxRepeatDelay = mard;

        lastNewSession = newSession.isSelected();

        // Every setter runs before execute, so the repeater starts with the full configuration;
        // without the checkbox no session is set here.
        owner.repeater.setRepeatCount(i);
        owner.repeater.setThreadCount(c);
        owner.repeater.setTransactionDelayMin(isMultipleRequests ? minrd : 0);
        owner.repeater.setTransactionDelayMax(isMultipleRequests ? maxrd : 0);
        owner.repeater.setIterationDelayMin(mird);
        owner.repeater.setIterationDelayMax(mard);
        if (newSession.isSelected()) {
          Session session = CharlesContext.getInstance().getFileManager().createSession();
          owner.repeater.setSession(session);
        }

        owner.repeater.execute();

        return true;

      } catch (NumberFormatException e) {
        // The alert is titled with the action's name, "Repeat Advanced…".
        ExtendedJOptionPane.showAlert(this, "Invalid input: " + e.getMessage(), (String)owner.getValue(Action.NAME), JOptionPane.ERROR_MESSAGE);
      }

      return false;
    }

    /**
     * Returns 0 for a hidden field or empty text. Otherwise Integer.parseInt applies, which does
     * not trim, so " 5" or "abc" throws NumberFormatException; "-5" parses but is rejected with
     * the message "Negative value: -5".
     */
    private static int parseField(JTextField textField) {
      if (textField.isVisible()) {
        String s = textField.getText();
        if (s != null && !s.isEmpty()) {
          int value = Integer.parseInt(s);

          if (value < 0)
            throw new NumberFormatException("Negative value: " + s);

          return value;
        }
      }
      return 0;
    }
  }

}
