/*
 * Holds the start-up choices and the last window state as plain fields, and most setters fire a
 * property change carrying the value before and after. Window bounds and the logging level are
 * stored as an int array and a level name, and converted to and from Rectangle and Level on each
 * get and set.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.awt.Rectangle;
import java.util.Date;
import java.util.logging.Level;

/**
 * What the application does when it starts, and the window state it left behind.
 */
@XStreamAlias("startupConfiguration")
public class StartupConfiguration extends AbstractConfiguration {

	private boolean newSession = true;
	private boolean throttling;
	private boolean checkUpdates = true;
	private Date lastCheckUpdates;
	private String currentProfile;
	private String currentDirectory;
	/** Bounds of the main window as x, y, width and height, as java.awt.Rectangle cannot be written as XML. */
	private int[] mainWindow;
	private boolean maximised;
	private boolean fullscreen;
	/** Name of the level, as java.util.logging.Level cannot be written as XML. */
	private String loggingLevel;

	public boolean isNewSession() {
		return newSession;
	}

	public void setNewSession(boolean newSession) {
		boolean old = this.newSession;
		this.newSession = newSession;
		firePropertyChange("newSession", old, newSession);
	}

	public boolean isThrottling() {
		return throttling;
	}

	public void setThrottling(boolean throttling) {
		boolean old = this.throttling;
		this.throttling = throttling;
		firePropertyChange("throttling", old, throttling);
	}

	public boolean isCheckUpdates() {
		return checkUpdates;
	}

	public void setCheckUpdates(boolean checkUpdates) {
		boolean old = this.checkUpdates;
		this.checkUpdates = checkUpdates;
		firePropertyChange("checkUpdates", old, checkUpdates);
	}

	public Date getLastCheckUpdates() {
		return lastCheckUpdates;
	}

	/**
	 * Like the current directory, the window bounds and the two window flags, this is stored
	 * without firing a property change.
	 */
	public void setLastCheckUpdates(Date lastCheckUpdates) {
		this.lastCheckUpdates = lastCheckUpdates;
	}

	public String getCurrentProfile() {
		return currentProfile;
	}

	public void setCurrentProfile(String currentProfile) {
		String old = this.currentProfile;
		this.currentProfile = currentProfile;
		firePropertyChange("currentProfile", old, currentProfile);
	}

	public String getCurrentDirectory() {
		return currentDirectory;
	}

	public void setCurrentDirectory(String currentDirectory) {
		this.currentDirectory = currentDirectory;
	}

	public Rectangle getMainWindow() {
		// Builds a new Rectangle on each call, so changing the returned one leaves the stored
		// bounds alone; a window at 10,20 sized 800 by 600 is kept as [10, 20, 800, 600].
		return mainWindow != null ? new Rectangle(mainWindow[0], mainWindow[1], mainWindow[2], mainWindow[3]) : null;
	}

	public void setMainWindow(Rectangle mainWindow) {
		// Copies the four values out, so later changes to the caller's Rectangle are not seen;
		// null clears the stored bounds.
		this.mainWindow = mainWindow != null ? new int[] { mainWindow.x, mainWindow.y, mainWindow.width, mainWindow.height } : null;
	}

	public boolean isMaximised() {
		return maximised;
	}

	public void setMaximised(boolean maximised) {
		this.maximised = maximised;
	}

	public boolean isFullscreen() {
		return fullscreen;
	}

	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}

	/**
	 * The level set on the application's logger; null leaves the level from the logging
	 * properties.
	 */
	public Level getLoggingLevel() {
		// Level.parse turns the stored name, such as FINE, back into a Level, and throws
		// IllegalArgumentException for a name it does not know.
		return loggingLevel != null ? Level.parse(loggingLevel) : null;
	}

	public void setLoggingLevel(Level loggingLevel) {
		// Read through the getter before the name is overwritten, so the event carries the
		// previous Level rather than its name.
		Level old = getLoggingLevel();
		this.loggingLevel = loggingLevel != null ? loggingLevel.getName() : null;
		firePropertyChange("loggingLevel", old, loggingLevel);
	}
}
