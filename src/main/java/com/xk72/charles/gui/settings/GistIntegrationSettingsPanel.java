/*
 * Builds the form for gist publishing, fills it from the gist integration configuration in the
 * constructor, validates it in preSave and writes it back in save. save assumes preSave has
 * passed, since URI.create would throw on URL text that preSave rejects. The token field belongs
 * to this panel but is placed inside the nested PatPanel, next to a Save Token button whose
 * listener is given that field. saveAuth and applyToken let code outside the panel store or fill
 * the token without going through the rest of the form.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.GistIntegrationConfiguration;
import com.xk72.charles.gui.lib.FormUtils;

import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Settings panel for publishing gists: the GitHub server, the personal access token used to
 * publish, and how gists are published.
 */
public class GistIntegrationSettingsPanel extends SettingsPanel {

    private final JCheckBox enterpriseGitHub = new JCheckBox("Use a GitHub Enterprise server");
    final JTextField enterpriseURL = new JTextField(30);
    /**
     * Package-private, as is enterpriseURL. PatPanel adds this field to its own layout, so the one
     * field is both shown there and read by save and saveAuth.
     */
    final JTextField token = new JTextField(30);
    private final JTextField publishLimit = new JTextField(4);
    private final JCheckBox secret = new JCheckBox("Publish secret gists");
    private final JCheckBox openGist = new JCheckBox("Open the gist in the browser after publishing");

    public GistIntegrationSettingsPanel() {
        super("Publish Gist Settings");

        add(FormUtils.createBoldLabel("GitHub"));
        add(enterpriseGitHub);
        add(new JLabel("Server URL:"), "gap i, split 2");
        add(enterpriseURL, "growx");
        add(new PatPanel(this), "growx");

        add(FormUtils.createBoldLabel("Publishing"), "gapy u");
        add(new JLabel("Maximum size to publish (MB):"), "split 2");
        add(publishLimit);
        add(secret);
        add(openGist);

        final GistIntegrationConfiguration config = getConfiguration();
        token.setText(config.getAuthToken());
        enterpriseGitHub.setSelected(config.isEnterpriseGitHub());
        // A missing enterprise URI shows as an empty field rather than the text null.
        enterpriseURL.setText(config.getEnterpriseURI() != null ? config.getEnterpriseURI().toString() : "");
        // The URL field starts enabled only when the saved setting uses an enterprise server.
        enterpriseURL.setEnabled(config.isEnterpriseGitHub());
        publishLimit.setText(String.valueOf(config.getPublishLimit()));
        secret.setSelected(config.isSecret());
        openGist.setSelected(config.isOpenGist());
        // Added after the values are loaded, so loading a saved token does not warn.
        enterpriseGitHub.addItemListener(new GitHubAuthorisationPanel(this));
    }

    @Override
    public boolean preSave() throws SettingsException {
        // The limit is checked first, so a bad limit is reported before the URL. Its text goes to
        // prefToInt with the bounds 1 and Integer.MAX_VALUE.
        prefToInt("Maximum size to publish", publishLimit.getText(), 1, Integer.MAX_VALUE);
        if (enterpriseGitHub.isSelected()) {
            try {
                if (new URI(enterpriseURL.getText().trim()).getHost() == null) {
                    throw new SettingsException("Server URL", "Please enter the URL of the GitHub Enterprise server, e.g. https://github.example.com");
                }
            } catch (URISyntaxException e) {
                throw new SettingsException("Server URL", e.getMessage());
            }
        }
        return super.preSave();
    }

    @Override
    public boolean save() {
        final GistIntegrationConfiguration config = getConfiguration();
        config.setEnterpriseGitHub(enterpriseGitHub.isSelected());
        // The saved URI is replaced only when the box is ticked, so unticking it keeps the old
        // URI.
        if (enterpriseGitHub.isSelected()) {
            config.setEnterpriseURI(URI.create(enterpriseURL.getText().trim()));
        }
        config.setPublishLimit(prefToIntSafe(publishLimit.getText()));
        config.setSecret(secret.isSelected());
        config.setOpenGist(openGist.isSelected());
        // Blank text stores null, not an empty token.
        config.setAuthToken(tokenValue());
        return true;
    }

    /**
     * Stores the token at once, apart from the panel's normal save.
     */
    void saveAuth() {
        // Only the token is set here, and saveConfig writes it out without the other fields and
        // without preSave's checks.
        getConfiguration().setAuthToken(tokenValue());
        ctx.saveConfig();
    }

    static void applyToken(GistIntegrationSettingsPanel panel, String token) {
        // Surrounding whitespace is trimmed, and a null token stays null.
        panel.token.setText(token != null ? token.trim() : null);
    }

    private String tokenValue() {
        final String text = token.getText();
        // Empty or whitespace-only text becomes null, and "  abc " becomes "abc".
        return text == null || text.trim().length() == 0 ? null : text.trim();
    }

    private GistIntegrationConfiguration getConfiguration() {
        return ctx.getConfiguration().getGistIntegrationConfiguration();
    }

    /**
     * Where the user enters the personal access token that authorises publishing.
     */
    static class PatPanel extends JPanel {

        final GistIntegrationSettingsPanel outer;

        PatPanel(GistIntegrationSettingsPanel outer) {
            super(FormUtils.createZeroInsetLayout(null, false, false));
            this.outer = outer;

            add(FormUtils.createTextArea("Create a personal access token with the gist scope on your GitHub server, and enter it here."));
            add(new JLabel("Access token:"), "split 3");
            // This is the outer panel's own token field, so the Save Token listener, which is
            // given the same field, and the outer save read one value.
            add(outer.token, "growx");
            final JButton authorise = new JButton("Save Token");
            authorise.addActionListener(new GistAuthActionListener(this, outer.token));
            add(authorise);
            final JButton help = new JButton("Help");
            help.addActionListener(new GithubHelpLinkListener(this));
            add(help);
        }
    }
}
