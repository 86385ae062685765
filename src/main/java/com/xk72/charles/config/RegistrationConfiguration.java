package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The registered name and licence key as entered by the user; checking them is not done here.
 */
@XStreamAlias("registrationConfiguration")
public class RegistrationConfiguration extends AbstractConfiguration {

	private String name;
	private String key;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		String old = this.name;
		// Stored as entered; neither setter trims or checks the value.
		this.name = name;
		firePropertyChange("name", old, name);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		String old = this.key;
		this.key = key;
		firePropertyChange("key", old, key);
	}
}
