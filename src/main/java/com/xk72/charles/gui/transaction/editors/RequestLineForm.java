package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * The request line as a form: method, URL and protocol. RequestFormState fills it in for the
 * transaction being edited.
 */
final class RequestLineForm extends JPanel {

  /**
   * The choices offered. Both combos are editable, so other values can be typed.
   */
  private static final String[] METHODS = { "GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "PATCH", "TRACE", "CONNECT" };
  private static final String[] PROTOCOLS = { "HTTP/1.1", "HTTP/1.0", "HTTP/2.0" };

  final JComboBox<String> methodCombo = new JComboBox<String>(METHODS);
  final JTextField uriField = new JTextField();
  final JComboBox<String> protocolCombo = new JComboBox<String>(PROTOCOLS);

  /** The transaction whose request line is shown */
  Transaction transaction;
  /** Its URL when it was shown */
  Location location;

  /**
   * @param showAdvanced whether the protocol can be chosen as well
   */
  RequestLineForm(boolean showAdvanced) {
    // Labels sit in the first column. The second column grows, and "growx 0" keeps the combos at
    // their preferred width while the URL field stretches.
    super(new MigLayout("fillx", "[][grow,fill]", "[][]"));
    // Methods and protocols not in the lists can be typed in.
    methodCombo.setEditable(true);
    protocolCombo.setEditable(true);

    add(new JLabel("Method:"));
    add(methodCombo, "growx 0, wrap");
    add(new JLabel("URL:"));
    add(uriField, "wrap");
    // Without this, the protocol combo is still built and keeps its selection; it just isn't
    // shown.
    if (showAdvanced) {
      add(new JLabel("Protocol:"));
      add(protocolCombo, "growx 0, wrap");
    }
  }
}
