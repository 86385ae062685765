/*
 * Asks the user what to do about a newly released version. Download opens a download page in the
 * browser. Ignore records a warned flag for that exact version and saves the configuration. Not
 * Yet, or any other result, does nothing.
 */
package com.proxy.charles;

import com.xk72.util.Desktop2;

final class UpdateAvailableDialog implements Runnable {
	private String updateVersion;

	UpdateAvailableDialog(String version) {
		this.updateVersion = version;
	}

	@Override
	public final void run() {
		int opt;
		if ((opt = CharlesContext.getInstance().options("New Charles Proxy Version",
				"Charles v" + this.updateVersion + " has been released.\nWould you like to go to the website to download it now?",
				"New Charles Proxy version available",
				1,
				new String[]{"Download",
						"Not Yet",
						"Ignore"}, "Download")) == 0) {
			// A version string containing 'b' anywhere is treated as a beta and sent to the beta
			// page; all others go to the regular download page.
			if (this.updateVersion.indexOf("b") == -1) {
				Desktop2.browse("https://www.vendor.example/download/");
			} else {
				Desktop2.browse("https://www.vendor.example/download/beta/");
			}
		} else if (opt == 2) {
			// The key includes the version, so ignoring one release does not silence later ones.
			CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().changeWarned("charles.update." + this.updateVersion, true);
			CharlesContext.getInstance().saveConfig();
		}
	}
}
