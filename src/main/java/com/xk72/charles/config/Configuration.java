package com.xk72.charles.config;

import java.beans.PropertyChangeListener;

/**
 * A section of the configuration: a bean that is saved as XML and tells its listeners when one of
 * its properties changes.
 */
public interface Configuration {

	/**
	 * Told of changes to every property of the section.
	 */
	void addPropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Only changes of the named property reach this listener.
	 */
	void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);
}
