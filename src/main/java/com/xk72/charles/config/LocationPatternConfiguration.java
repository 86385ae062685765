package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.lib.DefaultLocationMatch;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of location patterns, each of which can be switched off, such as the hosts to record or
 * to proxy with SSL.
 */
@XStreamAlias("locationPatterns")
public class LocationPatternConfiguration {

	private List<DefaultLocationMatch> locationPatterns = new ArrayList<>();

	public LocationPatternConfiguration() {
	}

	/**
	 * Holds a copy of the given rows, which must be DefaultLocationMatch objects.
	 */
	@SuppressWarnings("unchecked")
	public LocationPatternConfiguration(List rows) {
		// A null list throws NullPointerException; an element of another type fails only when read
		// back as DefaultLocationMatch.
		this.locationPatterns = new ArrayList<>(rows);
	}

	/**
	 * Reads old configurations that were written without the list.
	 */
	public void init() {
		if (locationPatterns == null) {
			locationPatterns = new ArrayList<>();
		}
	}

	/**
	 * The live list; changes to it change this configuration.
	 */
	public List<DefaultLocationMatch> getLocationPatterns() {
		return locationPatterns;
	}

	public boolean containsMatch(DefaultLocationMatch match) {
		return locationPatterns.contains(match);
	}

	public void addMatch(DefaultLocationMatch match) {
		// No duplicate check.
		locationPatterns.add(match);
	}

	public void removeMatch(DefaultLocationMatch match) {
		// Removes only the first equal row; duplicates added by addMatch stay.
		locationPatterns.remove(match);
	}

	/**
	 * A copy whose patterns can be edited without changing this one.
	 */
	public LocationPatternConfiguration copy() {
		List<DefaultLocationMatch> rows = new ArrayList<>(locationPatterns.size());
		for (DefaultLocationMatch match : locationPatterns) {
			// Locations are cloned so edits to the copy's locations do not reach this one; a null
			// location stays null.
			DefaultLocationMatch copy = new DefaultLocationMatch(match.getLocation() != null ? match.getLocation().clone() : null);
			copy.setEnabled(match.isEnabled());
			rows.add(copy);
		}
		return new LocationPatternConfiguration(rows);
	}
}
