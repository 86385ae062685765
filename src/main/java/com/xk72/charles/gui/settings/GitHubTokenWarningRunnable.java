/*
 * Shows an information alert over the owning authorisation panel's component, warning that a saved
 * token for the current server is not valid for other installations; as a Runnable, the caller
 * decides when and on which thread it runs.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import javax.swing.JOptionPane;

final class GitHubTokenWarningRunnable
        implements Runnable
{
    private GitHubAuthorisationPanel owner;

    GitHubTokenWarningRunnable(GitHubAuthorisationPanel owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        ExtendedJOptionPane.showAlert(owner.panel,
                "You have a saved authorisation token for your current GitHub server.  This token will not be valid for other GitHub installations.",
                "GitHub Authorization",
                JOptionPane.INFORMATION_MESSAGE);
    }
}
