/*
 * Pairs a combo box of viewer content types with a protobuf options panel to make one form row.
 * addTo places the label, the combo and the options into a panel. setConfig loads a configuration
 * into both parts, and getConfig reads them back into a new configuration. The combo starts with
 * an empty entry, and choosing it makes getConfig return null. createLayout supplies the form
 * layout these rows are added to.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.FormUtils;

import java.awt.LayoutManager;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Builds one labelled content type row for a form.
 */
public class ContentTypeSelector {
  private String label;
  JComboBox<TransactionViewer.ViewerContentType> typeCombo;
  ProtobufOptionsPanel protobufOptions;

  public ContentTypeSelector(String label) {
    protobufOptions = new ProtobufOptionsPanel();
    this.label = label;

    // first entry is an empty choice
    TransactionViewer.ViewerContentType[] types = new TransactionViewer.ViewerContentType[TransactionViewer.ViewerContentType.values().length + 1];
    types[0] = null;
    System.arraycopy(TransactionViewer.ViewerContentType.values(), 0, types, 1, types.length - 1);
    typeCombo = new JComboBox<TransactionViewer.ViewerContentType>(types);

    // The options editor starts hidden.
    protobufOptions.setEditorVisible(false);
    typeCombo.addItemListener(new ProtobufOptionsListener(this)
    );
  }

  private ProtobufOptionsPanel getProtobufOptions() {
    return protobufOptions;
  }

  public final void addTo(JPanel panel, String constraints) {
    panel.add(new JLabel(label + ":"), constraints);
    panel.add(typeCombo);
    protobufOptions.addToPanel(panel);
  }

  public final void setConfig(TransactionViewerContentTypeManager.ViewerContentTypeConfig config) {
    // A null config selects the empty entry and resets the options: empty message type, null
    // delimited and JSON off.
    typeCombo.setSelectedItem(config == null ? null : config.getType());
    protobufOptions.setMessageType(config == null ? "" : config.getProtobufMessageType());
    protobufOptions.setDelimited(config == null ? null : config.isProtobufDelimited());
    protobufOptions.setJsonSelected(config == null ? false : config.isJson());
  }

  public final TransactionViewerContentTypeManager.ViewerContentTypeConfig getConfig() {
    TransactionViewer.ViewerContentType type = (TransactionViewer.ViewerContentType) typeCombo.getSelectedItem();
    // The empty entry means no configuration, whatever the protobuf options still hold.
    if (type == null) {
      return null;
    }
    return new TransactionViewerContentTypeManager.ViewerContentTypeConfig(type, protobufOptions.getMessageType(),
      protobufOptions.isJsonSelected(), protobufOptions.getDelimited());
  }

  public static LayoutManager createLayout() {
    return FormUtils.createLabelFormLayout("hidemode 3");
  }
}
