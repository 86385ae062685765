package com.xk72.charles.config;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base of the configuration beans. The listeners are not saved with the bean; a bean read back from
 * XML gets a fresh, empty listener list in {@link #readResolve()}.
 */
public abstract class AbstractConfiguration implements Configuration {

	/**
	 * Transient, so XStream neither writes the listeners nor reads them. After a read the field is
	 * null until readResolve runs.
	 */
	protected transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * PropertyChangeSupport fires nothing when old and new values are equal and not null, so
	 * replacing a bean with itself tells no listener.
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * The boolean and int forms likewise fire only when the value changes.
	 */
	protected void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
		propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	protected void firePropertyChange(String propertyName, int oldValue, int newValue) {
		propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * XStream builds beans without running their constructors, so transient fields start out null.
	 */
	protected Object readResolve() {
		// Returning this keeps the object XStream built. The new support has no listeners, so they
		// must be added again.
		propertyChangeSupport = new PropertyChangeSupport(this);
		return this;
	}
}
