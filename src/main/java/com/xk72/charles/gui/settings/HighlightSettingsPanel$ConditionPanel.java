/*
 * Form for editing one highlight condition: its type, a header name, match or negated match, a
 * value, and the regex, whole-value and case-sensitive flags. validateRegex compiles the value
 * when Regex is ticked and reports any syntax error through showMatchError. showMatchError shows
 * the message in a red text area and re-packs the enclosing dialog so the area fits without the
 * dialog becoming narrower. setValue loads a condition into the controls, and save writes them
 * back into that same object.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CategoryConfiguration$CategoryCondition;
import com.xk72.charles.config.CategoryConfiguration$ConditionType;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.UIUtils;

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

class HighlightSettingsPanel$ConditionPanel extends AbstractSettingsFormPanel<CategoryConfiguration$CategoryCondition> {

    final JTextField name = new JTextField();
    final JTextField value = new JTextField();
    final JCheckBox regex = new JCheckBox("Regex");
    private final JComboBox<CategoryConfiguration$ConditionType> type = new JComboBox<CategoryConfiguration$ConditionType>(CategoryConfiguration$ConditionType.values());
    private final JCheckBox caseSensitive = new JCheckBox("Case sensitive");
    private final JCheckBox matchWholeValue = new JCheckBox("Match whole value");
    private final JRadioButton matches = new JRadioButton("Matches");
    private final JRadioButton doesNotMatch = new JRadioButton("Does not match");
    /**
     * Red error area, hidden until showMatchError receives a non-null message. The layout is built
     * with hidemode 3, the setting used for toggling this area.
     */
    private final JTextArea matchHelp;

    private CategoryConfiguration$CategoryCondition condition;

    public HighlightSettingsPanel$ConditionPanel(final Component component) {
        super("Edit Condition", component);

        this.setPreferredSize(new Dimension(400, 0));
        this.setLayout(FormUtils.createLabelFormLayout("ins " + UIUtils.getPanelLayoutConstraints() + ",hidemode 3"));
        this.setHelp(ctx.getBundle().getString("settings.highlight.editor.help"));

        matchHelp = FormUtils.createTextArea("");
        matchHelp.setForeground(Color.red);
        matchHelp.setVisible(false);

        value.getDocument().addDocumentListener(new ValueDocumentListener(this));
        regex.addItemListener(new ConditionPanelItemListener(this));

        // Matches and Does not match share one ButtonGroup, so only one of them is selected at a
        // time. Matches is the default, and save stores negate from the state of Does not match.
        final ButtonGroup group;
        (group = new ButtonGroup()).add(matches);
        group.add(doesNotMatch);
        matches.setSelected(true);

        add(new JLabel("Type:"), "label");
        add(type);
        add(new EnableAwareJLabel("Name:", name), "label");
        add(name);
        add(matches, "skip 1,split 2,span");
        add(doesNotMatch);
        add(new JLabel("Value:"), "label");
        add(value);
        add(regex, "skip 1,split 3,span");
        add(matchWholeValue);
        add(caseSensitive);
        add(matchHelp, "left,span,grow");

        final String string;
        if ((string = ctx.getBundle().getString("settings.highlight.editor.blurb")) != null && string.length() > 0) {
        	final JPanel panel;
            (panel = new JPanel(FormUtils.createLayout())).add(FormUtils.createTextArea(string), "width 400lp!, left");
            add(panel);
        }

        // The type listener is attached before the default RESPONSE_CODE is selected, so a change
        // of selection made here is reported to it.
        type.addItemListener(new ConditionTypeListener(this));
        type.setSelectedItem(CategoryConfiguration$ConditionType.RESPONSE_CODE);
    }

    private void validateRegex() {
        // With Regex off, any earlier error is cleared. With Regex on, the value is compiled only
        // to test its syntax, and the compiled pattern is thrown away.
        if (regex.isSelected()) {
            try {
                Pattern.compile(value.getText());
                showMatchError(null);
            } catch (PatternSyntaxException e) {
                showMatchError(e.getMessage());
            }
        } else {
            showMatchError(null);
        }
    }

    final void showMatchError(final String text) {
        final boolean visible;
        // A re-pack is needed when the error area was visible or is about to become visible. For
        // example, hidden and null text means the layout is unchanged, so the dialog is left
        // alone.
        final boolean b2 = (visible = matchHelp.isVisible()) || text != null;
        matchHelp.setText(text);
        matchHelp.setVisible(text != null);
        if (b2) {
        	final Dialog dialog;
            // The dialog is found by walking up from the error area. When the form is not inside a
            // dialog, nothing is resized.
            if ((dialog = (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, matchHelp)) != null) {
            	final Dimension preferredSize;
                (preferredSize = dialog.getPreferredSize()).width = Math.max(preferredSize.width, dialog.getWidth());
                dialog.setPreferredSize(preferredSize);
                dialog.pack();
                dialog.setPreferredSize(null);
            }
        }
    }

    @Override
    public void setValue(final CategoryConfiguration$CategoryCondition condition) {
        this.condition = condition;
        // A condition with no type falls back to RESPONSE_CODE, the same default the constructor
        // selects.
        type.setSelectedItem((condition.getType() != null) ? condition.getType() : CategoryConfiguration$ConditionType.RESPONSE_CODE);
        name.setText(condition.getName());
        value.setText(condition.getValue());
        regex.setSelected(condition.isRegex());
        caseSensitive.setSelected(condition.isCaseSensitive());
        matchWholeValue.setSelected(condition.isMatchWholeValue());
        doesNotMatch.setSelected(condition.isNegate());
    }

    @Override
    public CategoryConfiguration$CategoryCondition getValue() {
        return condition;
    }

    @Override
    public boolean preSave() throws SettingsException {
        return super.preSave();
    }

    @Override
    public boolean save() {
        condition.setType((CategoryConfiguration$ConditionType)type.getSelectedItem());
        condition.setName(name.getText());
        condition.setValue(value.getText());
        condition.setRegex(regex.isSelected());
        condition.setCaseSensitive(caseSensitive.isSelected());
        condition.setMatchWholeValue(matchWholeValue.isSelected());
        condition.setNegate(doesNotMatch.isSelected());
        return true;
    }

    /**
     * Static entry point that lets other classes in the package run the private regex check.
     */
    static void validateRegex(HighlightSettingsPanel$ConditionPanel panel) {
        panel.validateRegex();
    }
}
