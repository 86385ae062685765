/*
 * Options panel for the IPv6 preference and the list of hosts and domains that bypass the proxy.
 * Before saving, preSave reduces each bypass entry to a bare host and rejects entries with other
 * characters. When it changes anything, it shows a warning, rewrites the text area and returns
 * false so the user sees the result. save then writes both settings and asks the top-level panel
 * to reapply the proxy.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.lib.ErrorMessages;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

class ProxySettingsPanel$OptionsPanel extends SettingsPanel {

    private final JCheckBox preferIPv6addresses;

    private final JTextArea bypassDomains;

    final ProxySettingsPanel owner;

    public ProxySettingsPanel$OptionsPanel(ProxySettingsPanel pProxySettingsPanel) {
        super(CharlesContext.getInstance().getBundle().getString("settings.proxy.options.name"));
        owner = pProxySettingsPanel;
        preferIPv6addresses = new JCheckBox("Prefer IPv6 addresses when connecting to dual-stack hosts");
        bypassDomains = new JTextArea(3, 20);

        setHelp(CharlesContext.getInstance().getBundle().getString("settings.proxy.options.help"));

        ProxyConfiguration config = ctx.getConfiguration().getProxyConfiguration();

        preferIPv6addresses.setSelected(config.isPreferIPv6addresses());
        bypassDomains.setText(ErrorMessages.join(config.getBypassDomains()));

        add(new JLabel("Bypass Charles for these Hosts & Domains:"));
        add(bypassDomains);
        add(FormUtils.createTextArea("Configures the browser or OS bypass proxy settings."));
        add(preferIPv6addresses, "gapy u");
    }

    private void loadFromConfiguration(ProxyConfiguration config) {
        preferIPv6addresses.setSelected(config.isPreferIPv6addresses());
        bypassDomains.setText(ErrorMessages.join(config.getBypassDomains()));
    }


    @Override
    public boolean preSave() throws SettingsException {
        // A null result from split skips validation entirely and leaves messageDisplayed false.
        List domains = com.xk72.charles.lib.ErrorMessages.split(this.bypassDomains.getText());

        boolean messageDisplayed = false;
        if (domains != null) {
            for (int i = 0; i < domains.size(); i++) {
                String domainString = (String) domains.get(i);
                String originalDomainString = domainString;

                int protocolIndex;
                if ((protocolIndex = domainString.indexOf("://")) != -1)
                    domainString = domainString.substring(protocolIndex + 3);

                int portIndex;
                if ((portIndex = domainString.indexOf(':')) != -1)
                    domainString = domainString.substring(0, portIndex);

                int pathIndex;
                if ((pathIndex = domainString.indexOf('/')) != -1)
                    domainString = domainString.substring(0, pathIndex);

                // Only letters, digits, dots, asterisks and hyphens pass. A wildcard like
                // '*.example.com' is accepted, but an underscore or a space throws, and the error
                // reports the entry as typed.
                for (int j = 0; j < domainString.length(); j++) {
                    char c = domainString.charAt(j);
                    if (!Character.isLetter(c) && !Character.isDigit(c) && c != '.' && c != '*' && c != '-')
                        throw new SettingsException("Invalid domain value '" + originalDomainString + "'.");
                }

                if (!domainString.equals(originalDomainString)) {
                    if (domainString.length() == 0)
                        throw new SettingsException("Invalid domain value '" + originalDomainString + "'.");

                    domains.set(i, domainString);
                    messageDisplayed = true;
                }
            }
        }

        if (messageDisplayed) {
            ExtendedJOptionPane.showAlert(this, "One or more of the bypass values you supplied included unnecessary information such as a protocol or port number.  Charles has automatically corrected these values.", getTitle() + " Warning", JOptionPane.WARNING_MESSAGE);
            this.bypassDomains.setText(ErrorMessages.join(domains));
        }

        // When a value was corrected, super.preSave is not reached and false is returned. The
        // corrected text has no colon or slash left, so a second attempt passes unchanged.
        return !messageDisplayed && super.preSave();
    }


    /**
     * Applies the same stripping, checks and warning as preSave, but the result is not combined
     * with super.preSave.
     */
    private boolean validateBypassDomains() throws SettingsException {
        List domains = ErrorMessages.split(this.bypassDomains.getText());

        boolean messageDisplayed = false;
        if (domains != null) {
            for (int i = 0; i < domains.size(); i++) {
                String domainString = (String) domains.get(i);
                String originalDomainString = domainString;

                int protocolIndex;
                if ((protocolIndex = domainString.indexOf("://")) != -1)
                    domainString = domainString.substring(protocolIndex + 3);

                int portIndex;
                if ((portIndex = domainString.indexOf(':')) != -1)
                    domainString = domainString.substring(0, portIndex);

                int pathIndex;
                if ((pathIndex = domainString.indexOf('/')) != -1)
                    domainString = domainString.substring(0, pathIndex);

                for (int j = 0; j < domainString.length(); j++) {
                    char c = domainString.charAt(j);
                    if (!Character.isLetter(c) && !Character.isDigit(c) && c != '.' && c != '*' && c != '-')
                        throw new SettingsException("Invalid domain value '" + originalDomainString + "'.");
                }

                if (!domainString.equals(originalDomainString)) {
                    if (domainString.length() == 0)
                        throw new SettingsException("Invalid domain value '" + originalDomainString + "'.");

                    domains.set(i, domainString);
                    messageDisplayed = true;
                }
            }
        }

        if (messageDisplayed) {
            ExtendedJOptionPane.showAlert(this, "One or more of the bypass values you supplied included unnecessary information such as a protocol or port number.  Charles has automatically corrected these values.", getTitle() + " Warning", JOptionPane.WARNING_MESSAGE);
            this.bypassDomains.setText(ErrorMessages.join(domains));
        }

        return !messageDisplayed;
    }


    @Override
    public boolean save() {
        ProxyConfiguration config = ctx.getConfiguration().getProxyConfiguration();
        config.setPreferIPv6addresses(preferIPv6addresses.isSelected());
        // Splits the current text again. preSave's corrections reach the configuration only
        // through the rewritten text area, and the panel's save result is whatever
        // applyProxySettings returns.
        config.setBypassDomains(com.xk72.charles.lib.ErrorMessages.split(this.bypassDomains.getText()));

        return ProxySettingsPanel.applyProxySettings();
    }
}
