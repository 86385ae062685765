/*
 * Dialog form for editing one breakpoint rule through a scheme box, a location editor and request
 * and response checkboxes. setValue loads a rule into the fields, preSave rejects a rule that
 * breaks on neither direction, and save writes the fields back into that same rule object.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.HostEditor;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

class BreakpointsTool$MySettingsPanel$BreakpointFormPanel extends AbstractSettingsFormPanel<BreakpointsTool$BreakpointsConfiguration$Breakpoint> {
  /**
   * Package-private because SchemeFieldPanel reads it to place the box in the location editor's
   * panel.
   */
  final JComboBox<String> scheme;
  private final HostEditor location;
  private final JCheckBox request;
  private final JCheckBox response;

  private BreakpointsTool$BreakpointsConfiguration$Breakpoint value;
  final BreakpointsTool$MySettingsPanel settingsPanel;

  public BreakpointsTool$MySettingsPanel$BreakpointFormPanel(BreakpointsTool$MySettingsPanel settingsPanel, Component parentComponent) {
    super("Edit Breakpoint", parentComponent);
    this.settingsPanel = settingsPanel;

    setHelp(ctx.getBundle().getString("tools.Breakpoints.editor.help"));

    scheme = new JComboBox<String>();
    scheme.setEditable(true);
    // The null first entry lets a rule carry no scheme, which is what selectLocation creates; the
    // box is editable, so other values can be typed in.
    scheme.addItem(null);
    scheme.addItem("GET");
    scheme.addItem("POST");

    // Must come after scheme is assigned, because SchemeFieldPanel's constructor adds
    // formPanel.scheme to its panel.
    location = new SchemeFieldPanel(this, settingsPanel);
    add(location.getPanel());

    request = new JCheckBox("Request");
    response = new JCheckBox("Response");
    add(request, "span,split 2");
    add(response);

    String blurb = ctx.getBundle().getString("tools.Breakpoints.editor.blurb");
    if (blurb != null && blurb.length() > 0) {
      add(FormUtils.createTextArea(blurb), "span,left,growx");
    }
  }

  @Override
  public void setValue(BreakpointsTool$BreakpointsConfiguration$Breakpoint breakpoint) {
    // The rule object is kept, not copied, so save later changes this same object in place.
    this.value = breakpoint;
    location.setLocation(breakpoint.getLocation());
    request.setSelected(breakpoint.isRequest());
    response.setSelected(breakpoint.isResponse());
    scheme.setSelectedItem(breakpoint.getScheme());
  }

  @Override
  public BreakpointsTool$BreakpointsConfiguration$Breakpoint getValue() {
    return value;
  }

  @Override
  public boolean preSave() throws SettingsException {
    // With both boxes clear the save is stopped with an error before save runs; one or both
    // checked passes on to the superclass check.
    if (!request.isSelected() && !response.isSelected()) {
      throw new SettingsException("Please choose to break on the Request or Response or both.");
    }
    return super.preSave();
  }

  @Override
  public boolean save() {
    // Every field is written back, including the scheme, which comes from the selected item and
    // may be null or typed text.
    value.setLocation(location.getLocation());
    value.setRequest(request.isSelected());
    value.setResponse(response.isSelected());
    value.setScheme((String) scheme.getSelectedItem());
    return true;
  }
}
