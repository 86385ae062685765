package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configurations of the tools, each stored under the tool's name. Storing one tells the
 * listeners registered for that name.
 */
@XStreamAlias("toolConfiguration")
public class ToolConfiguration extends AbstractConfiguration {

	/**
	 * Insertion order is kept, so configurations are iterated in the order their names were first
	 * stored. Replacing one keeps its place.
	 */
	private Map<String, Configuration> configs = new LinkedHashMap<>();

	void init() {
		if (configs == null) {
			configs = new LinkedHashMap<>();
		}
	}

	/**
	 * The configuration stored under the name, or null if there is none yet.
	 */
	public Configuration getConfig(String name) {
		return configs.get(name);
	}

	/**
	 * Stores the configuration under the name, replacing any stored before.
	 */
	public void createConfig(String name, Configuration config) {
		Configuration old = configs.put(name, config);
		// The tool name is the property name, so only listeners for that name are told. The old
		// value is null on the first store.
		firePropertyChange(name, old, config);
	}
}
