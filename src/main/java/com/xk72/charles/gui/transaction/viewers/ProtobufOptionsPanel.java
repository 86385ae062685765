/*
 * Holds the controls for picking a protobuf message type and payload encoding but is not a
 * component itself: addToPanel places them in a caller's panel using MigLayout constraints. The
 * constructor and refreshMessageTypes load message-type names from the descriptor registry, and a
 * status icon shows whether the current name matches one of them. Encoding is binary or JSON. For
 * binary there is also a three-way delimited choice, where unknown, single and delimited map to
 * null, false and true. updateContentTypeConfig copies the choices into a config, and the setters
 * load them back.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.google.protobuf.Descriptors;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.JAutocompleteTextField;
import com.xk72.charles.gui.lib.IconLibrary;
import com.xk72.charles.gui.transaction.viewers.protobuf.AbstractProtocolBuffersViewer;
import com.xk72.protobuf.DescriptorRegistry;
import com.xk72.protobuf.ProtobufDescriptors;
import com.xk72.util.StringUtils;

import java.awt.Dialog;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public final class ProtobufOptionsPanel {
  private static final Icon validIcon = IconLibrary.getIcon("valid", "tree");
  private static final Icon warningIcon = IconLibrary.getIcon("valid-warnings", "tree");

  /**
   * Package-visible so that RegistryButtonListener can find the enclosing dialog from it.
   */
  final JButton registryButton = new JButton("Open Descriptor Registry");

  private final JAutocompleteTextField messageTypeField = new JAutocompleteTextField();
  /**
   * Shows the warning icon until updateStatusIcon runs against the loaded options.
   */
  private final JLabel statusLabel = new JLabel(warningIcon);
  private final JRadioButton binaryRadio = new JRadioButton("Binary", true);
  private final JRadioButton jsonRadio = new JRadioButton("JSON");
  private final JRadioButton unknownRadio = new JRadioButton("Unknown", true);
  private final JRadioButton singleMessageRadio = new JRadioButton("Single Message");
  private final JRadioButton delimitedRadio = new JRadioButton("Delimited List");

  private JPanel encodingPanel;
  private JLabel messageTypeLabel;

  public ProtobufOptionsPanel() {
    JTextField editor = (JTextField) messageTypeField.getEditorComponent();
    editor.getDocument().addDocumentListener(new TextViewerBinding(this));

    ButtonGroup encodingRadioGroup = new ButtonGroup();
    encodingRadioGroup.add(binaryRadio);
    encodingRadioGroup.add(jsonRadio);

    ButtonGroup delimitedGroup = new ButtonGroup();
    delimitedGroup.add(unknownRadio);
    delimitedGroup.add(singleMessageRadio);
    delimitedGroup.add(delimitedRadio);

    final EnableAwareJPanel delimitedPanel = new EnableAwareJPanel(new MigLayout("ins 0, fillx", "[]"));
    delimitedPanel.setOpaque(false);
    delimitedPanel.add(unknownRadio);
    delimitedPanel.add(singleMessageRadio);
    delimitedPanel.add(delimitedRadio);
    // Sets the starting state by hand, since the item listener added below only reacts to later
    // changes.
    delimitedPanel.setEnabled(binaryRadio.isSelected());
    binaryRadio.addItemListener(new PanelToggleListener(this, delimitedPanel));

    encodingPanel = new JPanel();
    encodingPanel.setLayout(new MigLayout("ins 0, wrap", "[][]"));
    encodingPanel.add(new JLabel("Payload encoding:"));
    encodingPanel.add(binaryRadio, "split 2");
    encodingPanel.add(jsonRadio);
    // "skip" leaves the first column empty, which puts the delimited choices in the second column
    // under the encoding radios.
    encodingPanel.add(delimitedPanel, "skip");

    messageTypeLabel = new JLabel("Message type:");

    registryButton.addActionListener(new RegistryButtonListener(this));
    refreshMessageTypes();
  }

  final void refreshMessageTypes() {
    DescriptorRegistry registry = AbstractProtocolBuffersViewer.getRegistry();
    ProtobufDescriptors descriptors = registry.getDescriptors();
    Collection<Descriptors.Descriptor> messageTypes = descriptors.getMessageTypes();
    String[] options = new String[messageTypes.size()];
    int i = 0;
    for (Descriptors.Descriptor descriptor : messageTypes) {
      // The descriptor named "Unknown" is listed as an empty string, which sorts first. For
      // example, {"b.Msg", "Unknown", "a.Msg"} becomes {"", "a.Msg", "b.Msg"}.
      if ("Unknown".equals(descriptor.getFullName())) {
        options[i++] = "";
      } else {
        options[i++] = descriptor.getFullName();
      }
    }
    // Sorting does not remove duplicate names.
    Arrays.sort(options);

    setMessageOptions(options);
  }

  /**
   * The label's visibility stands for the whole group, because setEditorVisible always toggles
   * every control together.
   */
  public final boolean isEditorVisible() {
    return messageTypeLabel.isVisible();
  }

  public final void setEditorVisible(boolean visible) {
    messageTypeLabel.setVisible(visible);
    messageTypeField.setVisible(visible);
    statusLabel.setVisible(visible);
    registryButton.setVisible(visible);
    encodingPanel.setVisible(visible);
  }

  public final void addToPanel(JPanel panel) {
    panel.add(messageTypeLabel);
    panel.add(messageTypeField, "split 2, grow");
    panel.add(statusLabel);
    // "skip" puts the button in the field's column on the next row.
    panel.add(registryButton, "skip, grow 0");
    panel.add(encodingPanel, "span, grow");
  }

  private void setMessageOptions(String[] options) {
    // Keeps the current choice so it can be selected again after the options are replaced.
    String previous = messageTypeField.getSelectedOption();
    messageTypeField.setOptions(options);
    if (previous != null) {
      messageTypeField.setSelectedOption(previous);
    }
    // Repacks the enclosing dialog, if there is one, so it fits the changed options.
    Dialog dialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, messageTypeField);
    if (dialog != null) {
      dialog.pack();
    }
    updateStatusIcon(messageTypeField.getSelectedOption());
  }

  public final void setMessageType(String messageType) {
    messageTypeField.setSelectedOption(messageType);
    updateStatusIcon(messageType);
  }

  void updateStatusIcon(String messageType) {
    // Null or empty names always get the warning icon, so the empty entry that stands for
    // "Unknown" is never shown as valid.
    if (isKnownMessageType(messageType)) {
      statusLabel.setIcon(validIcon);
    } else {
      statusLabel.setIcon(warningIcon);
    }
  }

  private boolean isKnownMessageType(String messageType) {
    if (StringUtils.isEmpty(messageType)) {
      return false;
    }
    // A name is valid only if it equals one of the current options exactly, with case counted.
    for (String option : messageTypeField.getOptions()) {
      if (messageType.equals(option)) {
        return true;
      }
    }
    return false;
  }

  /** Copies the message type, encoding and delimiting shown here into the given config */
  public final void updateContentTypeConfig(TransactionViewerContentTypeManager.ViewerContentTypeConfig config) {
    config.setProtobufMessageType(getMessageType());
    config.setJson(isJsonSelected());
    config.setProtobufDelimited(getDelimited());
  }

  public final String getMessageType() {
    return messageTypeField.getSelectedOption();
  }

  public final void setJsonSelected(boolean json) {
    jsonRadio.setSelected(json);
  }

  public final boolean isJsonSelected() {
    return jsonRadio.isSelected();
  }

  /**
   * Null selects Unknown and TRUE selects Delimited. Any other non-null value is FALSE, so the
   * last branch always applies.
   */
  public final void setDelimited(Boolean value) {
    if (value == null) {
      unknownRadio.setSelected(true);
    } else if (Boolean.TRUE.equals(value)) {
      delimitedRadio.setSelected(true);
    } else if (Boolean.FALSE.equals(value)) {
      singleMessageRadio.setSelected(true);
    }
  }

  /**
   * Returns the delimited choice whether or not JSON is selected; Unknown gives null.
   */
  public final Boolean getDelimited() {
    if (singleMessageRadio.isSelected()) {
      return Boolean.FALSE;
    } else if (delimitedRadio.isSelected()) {
      return Boolean.TRUE;
    } else {
      return null;
    }
  }
}
