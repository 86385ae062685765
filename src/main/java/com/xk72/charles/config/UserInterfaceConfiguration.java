/*
 * Holds the interface preferences as fields, and each setter fires a property change named after
 * its field with the old and the new value. Other values live in one map keyed by string and are
 * read back through typed getters that fall back to a default when the key is missing or holds
 * another type; setting a key fires a change under the key itself. A set of keys records which
 * one-time warnings have been seen and is changed without firing any event.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Preferences of the user interface. Besides the named settings it keeps a map of keyed values for
 * the windows and viewers, and the keys of the one-time warnings the user has already seen.
 */
@XStreamAlias("userInterfaceConfiguration")
public class UserInterfaceConfiguration extends AbstractConfiguration {

	private String displayFont;
	private Integer displayFontSize;
	private boolean alwaysOnTop;
	/**
	 * The fields set to true here, autoScroll, enableHotkeys, highlightTreeChanges, both prompts
	 * and showTrayIcon, start on for a new instance; the rest start off, at zero or null.
	 */
	private boolean autoScroll = true;
	private boolean combineHeadersAndBody;
	private boolean combineRequestAndResponse;
	private boolean enableHotkeys = true;
	private boolean highlightTreeChanges = true;
	private boolean lineWrap;
	private boolean minimiseToTray;
	private boolean promptToClearSession = true;
	private boolean promptToSaveSessions = true;
	private boolean sequenceFocused;
	private boolean showLineNumbers;
	private boolean showMemoryUsage;
	private boolean showTrayIcon = true;
	private int sessionNavSequenceLayout;
	private int sessionNavStructureLayout;
	private int unitsSpeed;
	private int unitsTime;
	/**
	 * Holds values of any type; getProperty returns one only when it is an instance of the
	 * requested class.
	 */
	private Map<String, Object> properties = new HashMap<>();
	/**
	 * A key is either present or absent, so marking a warning seen twice has no further effect.
	 */
	private Set<String> warningsSeen = new HashSet<>();

	public String getDisplayFont() {
		return displayFont;
	}

	public void setDisplayFont(String displayFont) {
		// Each setter keeps the old value before assigning, so the event carries both; the field
		// is updated before firePropertyChange is called, so anything reached from that call which
		// reads the getter sees the new value.
		String old = this.displayFont;
		this.displayFont = displayFont;
		firePropertyChange("displayFont", old, displayFont);
	}

	public Integer getDisplayFontSize() {
		return displayFontSize;
	}

	public void setDisplayFontSize(Integer displayFontSize) {
		// Null is accepted and stored like any size.
		Integer old = this.displayFontSize;
		this.displayFontSize = displayFontSize;
		firePropertyChange("displayFontSize", old, displayFontSize);
	}

	public boolean isAlwaysOnTop() {
		return alwaysOnTop;
	}

	public void setAlwaysOnTop(boolean alwaysOnTop) {
		boolean old = this.alwaysOnTop;
		this.alwaysOnTop = alwaysOnTop;
		firePropertyChange("alwaysOnTop", old, alwaysOnTop);
	}

	public boolean isAutoScroll() {
		return autoScroll;
	}

	public void setAutoScroll(boolean autoScroll) {
		boolean old = this.autoScroll;
		this.autoScroll = autoScroll;
		firePropertyChange("autoScroll", old, autoScroll);
	}

	public boolean isCombineHeadersAndBody() {
		return combineHeadersAndBody;
	}

	public void setCombineHeadersAndBody(boolean combineHeadersAndBody) {
		boolean old = this.combineHeadersAndBody;
		this.combineHeadersAndBody = combineHeadersAndBody;
		firePropertyChange("combineHeadersAndBody", old, combineHeadersAndBody);
	}

	public boolean isCombineRequestAndResponse() {
		return combineRequestAndResponse;
	}

	public void setCombineRequestAndResponse(boolean combineRequestAndResponse) {
		boolean old = this.combineRequestAndResponse;
		this.combineRequestAndResponse = combineRequestAndResponse;
		firePropertyChange("combineRequestAndResponse", old, combineRequestAndResponse);
	}

	public boolean isEnableHotkeys() {
		return enableHotkeys;
	}

	public void setEnableHotkeys(boolean enableHotkeys) {
		boolean old = this.enableHotkeys;
		this.enableHotkeys = enableHotkeys;
		firePropertyChange("enableHotkeys", old, enableHotkeys);
	}

	public boolean isHighlightTreeChanges() {
		return highlightTreeChanges;
	}

	public void setHighlightTreeChanges(boolean highlightTreeChanges) {
		boolean old = this.highlightTreeChanges;
		this.highlightTreeChanges = highlightTreeChanges;
		firePropertyChange("highlightTreeChanges", old, highlightTreeChanges);
	}

	public boolean isLineWrap() {
		return lineWrap;
	}

	public void setLineWrap(boolean lineWrap) {
		boolean old = this.lineWrap;
		this.lineWrap = lineWrap;
		firePropertyChange("lineWrap", old, lineWrap);
	}

	public boolean isMinimiseToTray() {
		return minimiseToTray;
	}

	public void setMinimiseToTray(boolean minimiseToTray) {
		boolean old = this.minimiseToTray;
		this.minimiseToTray = minimiseToTray;
		firePropertyChange("minimiseToTray", old, minimiseToTray);
	}

	public boolean isPromptToClearSession() {
		return promptToClearSession;
	}

	public void setPromptToClearSession(boolean promptToClearSession) {
		boolean old = this.promptToClearSession;
		this.promptToClearSession = promptToClearSession;
		firePropertyChange("promptToClearSession", old, promptToClearSession);
	}

	public boolean isPromptToSaveSessions() {
		return promptToSaveSessions;
	}

	public void setPromptToSaveSessions(boolean promptToSaveSessions) {
		boolean old = this.promptToSaveSessions;
		this.promptToSaveSessions = promptToSaveSessions;
		firePropertyChange("promptToSaveSessions", old, promptToSaveSessions);
	}

	public boolean isSequenceFocused() {
		return sequenceFocused;
	}

	public void setSequenceFocused(boolean sequenceFocused) {
		boolean old = this.sequenceFocused;
		this.sequenceFocused = sequenceFocused;
		firePropertyChange("sequenceFocused", old, sequenceFocused);
	}

	public boolean isShowLineNumbers() {
		return showLineNumbers;
	}

	public void setShowLineNumbers(boolean showLineNumbers) {
		boolean old = this.showLineNumbers;
		this.showLineNumbers = showLineNumbers;
		firePropertyChange("showLineNumbers", old, showLineNumbers);
	}

	public boolean isShowMemoryUsage() {
		return showMemoryUsage;
	}

	public void setShowMemoryUsage(boolean showMemoryUsage) {
		boolean old = this.showMemoryUsage;
		this.showMemoryUsage = showMemoryUsage;
		firePropertyChange("showMemoryUsage", old, showMemoryUsage);
	}

	public boolean isShowTrayIcon() {
		return showTrayIcon;
	}

	public void setShowTrayIcon(boolean showTrayIcon) {
		boolean old = this.showTrayIcon;
		this.showTrayIcon = showTrayIcon;
		firePropertyChange("showTrayIcon", old, showTrayIcon);
	}

	public int getSessionNavSequenceLayout() {
		return sessionNavSequenceLayout;
	}

	public void setSessionNavSequenceLayout(int sessionNavSequenceLayout) {
		int old = this.sessionNavSequenceLayout;
		this.sessionNavSequenceLayout = sessionNavSequenceLayout;
		firePropertyChange("sessionNavSequenceLayout", old, sessionNavSequenceLayout);
	}

	public int getSessionNavStructureLayout() {
		return sessionNavStructureLayout;
	}

	public void setSessionNavStructureLayout(int sessionNavStructureLayout) {
		int old = this.sessionNavStructureLayout;
		this.sessionNavStructureLayout = sessionNavStructureLayout;
		firePropertyChange("sessionNavStructureLayout", old, sessionNavStructureLayout);
	}

	public int getUnitsSpeed() {
		return unitsSpeed;
	}

	public void setUnitsSpeed(int unitsSpeed) {
		int old = this.unitsSpeed;
		this.unitsSpeed = unitsSpeed;
		firePropertyChange("unitsSpeed", old, unitsSpeed);
	}

	public int getUnitsTime() {
		return unitsTime;
	}

	public void setUnitsTime(int unitsTime) {
		int old = this.unitsTime;
		this.unitsTime = unitsTime;
		firePropertyChange("unitsTime", old, unitsTime);
	}

	/**
	 * Reads old configurations that were written without the map or the warnings.
	 */
	void init() {
		// A null display font becomes Default, whether it was missing from a stored configuration
		// or never set on a new instance.
		if (displayFont == null) {
			displayFont = "Default";
		}
		if (properties == null) {
			properties = new HashMap<>();
		}
		if (warningsSeen == null) {
			warningsSeen = new HashSet<>();
		}
	}

	/**
	 * Returns the value stored under the key, or null when there is none or it is of another type.
	 */
	public <T> T getProperty(String key, Class<T> type) {
		Object value = properties.get(key);
		// Class.isInstance is false for null, so a missing key and a key holding another type both
		// give null; an Integer 3 read with Boolean.class gives null.
		return type.isInstance(value) ? type.cast(value) : null;
	}

	/**
	 * Stores the value under the key, or removes the key for null, and tells the listeners of that
	 * key.
	 */
	public void setProperty(String key, Object value) {
		// Map.remove and Map.put both return the previous value, so old is whatever was stored
		// before, or null; removing a missing key calls firePropertyChange with null for both
		// values.
		Object old = value == null ? properties.remove(key) : properties.put(key, value);
		firePropertyChange(key, old, value);
	}

	public boolean getBooleanProperty(String key, boolean defaultValue) {
		// A stored value of another type, such as the string true, gives the default rather than
		// being converted.
		Boolean value = getProperty(key, Boolean.class);
		return value != null ? value : defaultValue;
	}

	public void setBooleanProperty(String key, boolean value) {
		// The boolean is boxed to Boolean, the type getBooleanProperty reads back.
		setProperty(key, value);
	}

	public int getIntProperty(String key, int defaultValue) {
		// Only an Integer matches; a Long stored under the key gives the default.
		Integer value = getProperty(key, Integer.class);
		return value != null ? value : defaultValue;
	}

	public void setIntProperty(String key, int value) {
		setProperty(key, value);
	}

	public String getStringProperty(String key, String defaultValue) {
		String value = getProperty(key, String.class);
		// With a null default this returns null for a missing key.
		return value != null ? value : defaultValue;
	}

	public void setStringProperty(String key, String value) {
		// Passing null removes the key, through setProperty.
		setProperty(key, value);
	}

	/**
	 * Whether the one-time warning with this key has been shown already.
	 */
	public boolean alreadyWarned(String key) {
		return warningsSeen.contains(key);
	}

	public void changeWarned(String key, boolean warned) {
		// Fires no property change, unlike setProperty; the change is held only in the set.
		if (warned) {
			warningsSeen.add(key);
		} else {
			warningsSeen.remove(key);
		}
	}

	/**
	 * The live set of seen warnings; clearing it shows every warning again.
	 */
	public Set<String> getWarningsSeen() {
		return warningsSeen;
	}
}
