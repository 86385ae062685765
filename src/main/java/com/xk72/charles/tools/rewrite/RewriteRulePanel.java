/*
 * Swing editor form for a single RewriteRule. setRule copies the rule's values into the widgets.
 * preSave rejects an unknown type or an invalid regex. save writes the widgets back into that same
 * rule object, so setRule has to come first. Enabled state matters, because save stores null or
 * false for any disabled control. A red help area under the match fields shows regex syntax errors
 * and resizes the enclosing dialog when it appears or disappears.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

class RewriteRulePanel extends SettingsPanel {
  private final JCheckBox whereRequest;
  private final JCheckBox whereResponse;
  private final JRadioButton replaceFirst;
  private final JRadioButton replaceAll;
  /**
   * Its items are the display names from RewriteRule, so the selection maps back to a type code
   * through ruleNameToType.
   */
  private final JComboBox<String> ruleType;
  final JTextField matchHeader;
  final JTextField matchValue;
  final JTextField newHeader;
  final JCheckBox regexHeader;
  final JCheckBox regexValue;
  private final JTextField newValue;
  private final JCheckBox matchWholeValue;
  private final JCheckBox caseSensitive;
  /**
   * Red monospaced area for regex error text; it is hidden while there is no message.
   */
  private final JTextArea matchHelp;
  /**
   * The rule being edited: null until setRule is called; save writes into it in place.
   */
  private RewriteRule rule;

  public RewriteRulePanel() {
    super("Rewrite Action");
    var bundle = ctx.getBundle();
    setHelp(bundle.getString("tools.Rewrite.editor.help"));

    // Selected rule type
    // -------------------------------------------------------------------------
    ruleType = new JComboBox<>();
    // Fills the choices in ruleTypeNames order, keeping the same String instances so that
    // ruleNameToType's reference check matches the selection.
    for (String name : RewriteRule.getRuleTypeNames()) {
      ruleType.addItem(name);
    }

    // Where/when to apply the rewrite
    // -------------------------------------------------------------------------
    whereRequest = new JCheckBox("Request");
    whereResponse = new JCheckBox("Response");

    // Match parameters
    // -------------------------------------------------------------------------
    var matchHeaderNameLabel = new JLabel("Name:");
    matchHeader = new JTextField();
    regexHeader = new JCheckBox("Regex");

    matchValue = new JTextField();
    regexValue = new JCheckBox("Regex");

    matchWholeValue = new JCheckBox("Match whole value");
    caseSensitive = new JCheckBox("Case sensitive");

    matchHelp = FormUtils.createSmallMonospacedTextArea("");
    matchHelp.setForeground(Color.red);
    // Starts hidden; under the match panel's hidemode 3 it takes no space until showHelpMessage
    // gives it text.
    matchHelp.setVisible(false);

    var replaceHeaderNameLabel = new JLabel("Name:");
    newHeader = new JTextField();
    newValue = new JTextField();

    var replaceGroup = new ButtonGroup();
    replaceFirst = new JRadioButton("Replace first");
    replaceAll = new JRadioButton("Replace all");
    replaceGroup.add(replaceFirst);
    replaceGroup.add(replaceAll);
    // Default for a fresh form; setRule replaces it with the rule's own replace type.
    replaceAll.setSelected(true);

    // Add helpers and listeners
    // -------------------------------------------------------------------------
    matchHeader.getDocument().addDocumentListener(new PanelChangeListener(this));
    matchValue.getDocument().addDocumentListener(new RuleTextListener(this));
    regexHeader.addItemListener(new HeaderRegexListener(this));
    regexValue.addItemListener(new RegexValueItemListener(this));

    // Build main panel
    // -------------------------------------------------------------------------
    var mainPanel = new JPanel(FormUtils.createDefaultFormLayout());

    mainPanel.add(new JLabel("Type:"), "label");
    mainPanel.add(ruleType);

    var wherePan = new JPanel(new MigLayout("fill, ins " + UIUtils.getPanelLayoutConstraints()));
    UIUtils.setPanelTitle(wherePan, "Where");
    wherePan.add(whereRequest);
    wherePan.add(whereResponse);
    mainPanel.add(wherePan, "span,grow");

    // hidemode 3 makes invisible components, such as the help area, take no layout space.
    var matchPanel = new JPanel(new MigLayout("wrap,fill,ins "
        + UIUtils.getPanelLayoutConstraints()
        + ", hidemode 3", "[label][fill,grow][pref:pref]"));
    UIUtils.setPanelTitle(matchPanel, "Match");
    matchPanel.add(FormUtils.createTextArea("Enter text to match or leave blank to match all."), "left,span,grow");
    matchPanel.add(matchHeaderNameLabel);
    matchPanel.add(matchHeader);
    matchPanel.add(regexHeader);
    matchPanel.add(new JLabel("Value:"));
    matchPanel.add(matchValue);
    matchPanel.add(regexValue);
    // "skip 1" leaves the label column empty, so the two checkboxes line up under the text fields.
    matchPanel.add(matchWholeValue, "skip 1,split 2,span");
    matchPanel.add(caseSensitive);
    matchPanel.add(matchHelp, "left,span,grow");
    mainPanel.add(matchPanel, "span,grow");

    var replacePanel = new JPanel(FormUtils.createLabelFormLayout("ins "
        + UIUtils.getPanelLayoutConstraints()));
    UIUtils.setPanelTitle(replacePanel, "Replace");
    replacePanel.add(replaceHeaderNameLabel);
    replacePanel.add(newHeader);
    replacePanel.add(new JLabel("Value:"));
    replacePanel.add(newValue);
    replacePanel.add(replaceFirst, "skip 1,split 2,span");
    replacePanel.add(replaceAll);
    replacePanel.add(FormUtils.createTextArea(
        "Enter new values or leave blank for no change. If using regex matches you may enter references to groups, eg. $1"), "left,span,grow");
    mainPanel.add(replacePanel, "span,grow");

    // Coordinate UI components
    // -------------------------------------------------------------------------
    add(mainPanel);
    // Registered last because it needs the finished sub-panels and the two "Name:" labels. Adding
    // it after the combo box was filled also means the first item's automatic selection fires no
    // event to it.
    ruleType.addItemListener(new RuleTypeListener(this, wherePan, matchPanel, replacePanel, matchHeaderNameLabel, replaceHeaderNameLabel));
  }

  /**
   * Compiles the header text only when its Regex box is ticked: a syntax error shows the exception
   * message, and every other case clears the help area. This method and updateValueRegexHelp write
   * to the same area, so the later call wins.
   */
  void updateHeaderRegexHelp() {
    if (regexHeader.isSelected()) {
      try {
        Pattern.compile(matchHeader.getText());
        showHelpMessage(null);
      } catch (PatternSyntaxException ex) {
        showHelpMessage(ex.getMessage());
      }
    } else {
      showHelpMessage(null);
    }
  }

  void updateValueRegexHelp() {
    if (regexValue.isSelected()) {
      try {
        Pattern.compile(matchValue.getText());
        showHelpMessage(null);
      } catch (PatternSyntaxException ex) {
        showHelpMessage(ex.getMessage());
      }
    } else {
      showHelpMessage(null);
    }
  }

  /**
   * Resizes the owning dialog only when the area was visible or becomes visible, so repeated null
   * messages cost nothing. The width is kept at no less than the dialog's current width. For
   * example, a 600-wide dialog with a preferred width of 450 is packed at 600 and only changes
   * height. The preferred size is then reset to null so later packs compute it afresh.
   */
  final void showHelpMessage(String message) {
    final boolean wasVisible = matchHelp.isVisible();
    final boolean visible = message != null;
    matchHelp.setText(message);
    matchHelp.setVisible(visible);
    if (wasVisible || visible) {
      // size could change at runtime
      var dialog =  (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, matchHelp);
      // The panel may not be inside a Dialog yet; in that case no resize is done.
      if (dialog != null) {
        var preferredSize = dialog.getPreferredSize();
        preferredSize.width = Math.max(preferredSize.width, dialog.getWidth());
        dialog.setPreferredSize(preferredSize);
        dialog.pack();
        dialog.setPreferredSize(null);
      }
    }
  }

  /**
   * Checks in order: a known type, then the header regex, then the value regex. The first failure
   * throws with that field's label, and a text field is checked only when its Regex box is ticked.
   */
  @Override public boolean preSave() throws SettingsException {
    if (RewriteRule.ruleNameToType((String) ruleType.getSelectedItem()) == -1) {
      throw new SettingsException("Type", "Please choose the rule type");
    }
    if (regexHeader.isSelected()) {
      try {
        Pattern.compile(matchHeader.getText());
      } catch (PatternSyntaxException ex) {
        throw new SettingsException("Match Header", "Invalid regular expression");
      }
    }
    if (regexValue.isSelected()) {
      try {
        Pattern.compile(matchValue.getText());
      } catch (PatternSyntaxException ex) {
        throw new SettingsException("Match Value", "Invalid regular expression");
      }
    }
    return super.preSave();
  }

  /**
   * Assumes setRule has supplied a rule. A disabled control saves null or false, so fields the
   * chosen type disables are cleared. Case sensitivity is always stored as an explicit boolean,
   * which switches off RewriteRule's derived default. The replace mode is REPLACE_FIRST only when
   * that button is both enabled and selected; otherwise it is REPLACE_ALL.
   */
  @Override public boolean save() {
    rule.setRuleType(RewriteRule.ruleNameToType((String) ruleType.getSelectedItem()));
    rule.setMatchRequest(whereRequest.isEnabled() && whereRequest.isSelected());
    rule.setMatchResponse(whereResponse.isEnabled() && whereResponse.isSelected());
    rule.setMatchHeader(matchHeader.isEnabled() ? matchHeader.getText() : null);
    rule.setMatchValue(matchValue.isEnabled() ? matchValue.getText() : null);
    rule.setNewHeader(newHeader.isEnabled() ? newHeader.getText() : null);
    rule.setNewValue(newValue.isEnabled() ? newValue.getText() : null);
    rule.setMatchHeaderRegex(regexHeader.isEnabled() && regexHeader.isSelected());
    rule.setMatchValueRegex(regexValue.isEnabled() && regexValue.isSelected());
    rule.setMatchWholeValue(matchWholeValue.isEnabled() && matchWholeValue.isSelected());
    rule.setCaseSensitive(caseSensitive.isEnabled() && caseSensitive.isSelected());
    final var mode = replaceFirst.isEnabled() && replaceFirst.isSelected() ? RewriteRule.REPLACE_FIRST : RewriteRule.REPLACE_ALL;
    rule.setReplaceType(mode);
    return true;
  }

  /**
   * Loads every widget from the rule, and a type code with no name selects null. Reading
   * isCaseSensitive also stores its derived default in the rule.
   */
  public void setRule(RewriteRule rule) {
    this.rule = rule;
    ruleType.setSelectedItem(RewriteRule.ruleTypeToName(rule.getRuleType()));
    whereRequest.setSelected(rule.isMatchRequest());
    whereResponse.setSelected(rule.isMatchResponse());
    matchHeader.setText(rule.getMatchHeader());
    matchValue.setText(rule.getMatchValue());
    newHeader.setText(rule.getNewHeader());
    newValue.setText(rule.getNewValue());
    regexHeader.setSelected(rule.isMatchHeaderRegex());
    regexValue.setSelected(rule.isMatchValueRegex());
    matchWholeValue.setSelected(rule.isMatchWholeValue());
    caseSensitive.setSelected(rule.isCaseSensitive());
    // replaceAll is set before replaceFirst; a replace type of 0 equals neither constant.
    replaceAll.setSelected(rule.getReplaceType() == RewriteRule.REPLACE_ALL);
    replaceFirst.setSelected(rule.getReplaceType() == RewriteRule.REPLACE_FIRST);
  }

  public RewriteRule getRule() {
    return rule;
  }

  /**
   * Recurses into nested JPanels so a whole section, including its titled sub-panels, is switched
   * together. Components inside other container types are not reached.
   */
  final void setPanelEnabled(JPanel panel, boolean enabled) {
    panel.setEnabled(enabled);
    for (Component comp : panel.getComponents()) {
      comp.setEnabled(enabled);
      if (comp instanceof JPanel) {
        setPanelEnabled((JPanel) comp, enabled);
      }
    }
  }
}
