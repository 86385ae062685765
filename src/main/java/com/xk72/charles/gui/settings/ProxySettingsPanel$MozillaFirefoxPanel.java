/*
 * Firefox proxy panel that adds an optional manual profile path to the shared integration
 * checkboxes. The path is kept in the top-level proxy configuration, not the Firefox integration
 * one. While the manual box is off, the path field is greyed and cleared. When a manual path does
 * not point to a profile, the field turns red. Toggling the manual box reaches updateForm through
 * the owner's item listener.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.ProxyIntegration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.mozilla.MozillaProxySettings;

import java.awt.Color;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

class ProxySettingsPanel$MozillaFirefoxPanel extends ProxySettingsPanel$AbstractIntegrationPanel {

    private final JCheckBox manualProfile;

    final JTextField profilePath;

    private final JButton chooseProfilePath;

    final ProxySettingsPanel owner;
    private final Color profilePathBackground;

    public ProxySettingsPanel$MozillaFirefoxPanel(ProxySettingsPanel pProxySettingsPanel) {
        super(pProxySettingsPanel, CharlesContext.getInstance().getBundle().getString("settings.proxy.mozilla.name"));
        owner = pProxySettingsPanel;
        manualProfile = new JCheckBox("Manually choose profile path");
        profilePath = new JTextField();
        chooseProfilePath = new JButton("Choose…");

        setHelp(ctx.getBundle().getString("settings.proxy.mozilla.help"));

        ProxyConfiguration config = ctx.getConfiguration().getProxyConfiguration();

        // Captured before any validation runs, so the field can be restored from red to its normal
        // colour.
        profilePathBackground = profilePath.getBackground();

        // Any non-null stored path turns manual mode on and fills the field.
        if (config.getFirefoxProfilePath() != null) {
            manualProfile.setSelected(true);
            profilePath.setText(config.getFirefoxProfilePath());
        }
        else {
            manualProfile.setSelected(false);
        }

        manualProfile.addItemListener(pProxySettingsPanel);

        chooseProfilePath.addActionListener(new FirefoxProfileBrowseListener(this, pProxySettingsPanel));

        profilePath.getDocument().addDocumentListener(new FirefoxPanelDocumentListener(this, pProxySettingsPanel));

        init(config.getMozillaFirefoxConfiguration(), MozillaProxySettings.isEnabled());
        add(manualProfile, "gapy u");
        add(profilePath, "split 2");
        add(chooseProfilePath, "grow 0");
    }

    @Override
    public boolean save() {
        ProxyConfiguration config = ctx.getConfiguration().getProxyConfiguration();

        boolean enabled = super.save(config.getMozillaFirefoxConfiguration());

        // With manual mode unticked, null is stored, so the next load leaves the box off. A ticked
        // path is saved as typed, even if validateProfilePath has marked it red.
        if (!manualProfile.isSelected())
            config.setFirefoxProfilePath(null);
        else
            config.setFirefoxProfilePath(profilePath.getText());

        if (enabled)
            ProxyIntegration.enableFirefoxProxy(false);
        else
            MozillaProxySettings.disable();

        return true;
    }

    /**
     * Only colours the field and never stops a save. A null text and a path that is not a profile
     * both give red.
     */
    final void validateProfilePath() {
        if (!manualProfile.isSelected())
            profilePath.setBackground(profilePathBackground);
        else if (profilePath.getText() == null)
            profilePath.setBackground(Color.red);
        else if (!MozillaProxySettings.isProfile(new File(profilePath.getText())))
            profilePath.setBackground(Color.red);
        else
            profilePath.setBackground(profilePathBackground);
    }


    @Override
    public void updateForm() {
        super.updateForm();

        if (manualProfile.isSelected()) {
            profilePath.setEnabled(true);
            chooseProfilePath.setEnabled(true);
        }
        else {
            // Clearing the text means a path typed before unticking is lost, even if the box is
            // ticked again.
            profilePath.setText(null);
            profilePath.setEnabled(false);
            chooseProfilePath.setEnabled(false);
        }

        validateProfilePath();
    }
}
