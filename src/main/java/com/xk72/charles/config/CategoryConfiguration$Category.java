/*
 * Holds one highlight rule as a plain bean that fires no change events of its own.
 * CharlesConfiguration.setCategoryConfiguration passes no old value, so a rule edited in place can
 * still be announced. CategoryConfiguration.init() calls init() here to restore a missing
 * condition list.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.lib.EnableableItem;
import com.xk72.net.ClientSSLCertificateEntry;
import com.xk72.net.Location;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * One highlight rule: a location pattern, the conditions a transaction must also meet, and the
 * colour it gets.
 */
@XStreamAlias("category")
public class CategoryConfiguration$Category implements EnableableItem, ClientSSLCertificateEntry {

	private Location location;
	private Color color;
	private List<CategoryConfiguration$CategoryCondition> conditions = new ArrayList<>();
	private boolean enabled = true;

	/**
	 * Package-private. When the object is built without running its field initialisers and the
	 * file held no conditions, this field is null; it is replaced with an empty list before
	 * anything iterates it.
	 */
	void init() {
		if (conditions == null) {
			conditions = new ArrayList<>();
		}
	}

	@Override
	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Returns the live list, so adding or removing conditions here changes this rule directly,
	 * with no event.
	 */
	public List<CategoryConfiguration$CategoryCondition> getConditions() {
		return conditions;
	}

	public void setConditions(List<CategoryConfiguration$CategoryCondition> conditions) {
		this.conditions = conditions;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
