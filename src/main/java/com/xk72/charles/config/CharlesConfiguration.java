/*
 * Keeps every configuration section as one bean field, each created with its defaults, so a fresh
 * object is complete. After the object is read back, init() replaces each missing section and lets
 * most sections repair their own lists. Ten sections have setters that fire a change under the
 * field's name; the protobuf, gist integration, registration and tool sections have getters only.
 * loadLegacyProperties walks a "section.property" key through JavaBeans introspection: the
 * section's getter on this object, then the property's setter on that section, converting the text
 * to the setter's type.
 */
package com.xk72.charles.config;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The whole configuration, saved as one XML file. Each section is a bean of its own; replacing a
 * section tells the listeners registered for its property name, e.g. "proxyConfiguration". The root
 * element is written under the class name, so a file can be read before any alias is known.
 */
public class CharlesConfiguration extends AbstractConfiguration {

	/**
	 * Used only when a legacy property key fails to convert or apply.
	 */
	private static final Logger LOG = Logger.getLogger("com.xk72.charles.config.CharlesConfiguration");

	/**
	 * These initialisers give a new configuration all its sections; a bean read back by XStream
	 * skips them, which is why init() exists.
	 */
	private StartupConfiguration startupConfiguration = new StartupConfiguration();
	private UserInterfaceConfiguration userInterfaceConfiguration = new UserInterfaceConfiguration();
	private ProxyConfiguration proxyConfiguration = new ProxyConfiguration();
	private RecordingConfiguration recordingConfiguration = new RecordingConfiguration();
	private AccessControlConfiguration accessControlConfiguration = new AccessControlConfiguration();
	private CategoryConfiguration categoryConfiguration = new CategoryConfiguration();
	private ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration = new ClientSSLCertificatesConfiguration();
	private ThrottlingConfiguration throttlingConfiguration = new ThrottlingConfiguration();
	private ExternalProxyConfiguration externalProxyConfiguration = new ExternalProxyConfiguration();
	private ProtobufConfiguration protobufConfiguration = new ProtobufConfiguration();
	private FocusConfiguration focusConfiguration = new FocusConfiguration();
	private GistIntegrationConfiguration gistIntegrationConfiguration = new GistIntegrationConfiguration();
	private RegistrationConfiguration registrationConfiguration = new RegistrationConfiguration();
	private ToolConfiguration toolConfiguration = new ToolConfiguration();

	/**
	 * Makes a configuration read from a file complete: a section or list the file did not hold is
	 * created with its defaults.
	 */
	public void init() {
		// Each null check comes before that section's init() call, so the nested call always has a
		// section to work on.
		if (startupConfiguration == null) {
			startupConfiguration = new StartupConfiguration();
		}
		if (userInterfaceConfiguration == null) {
			userInterfaceConfiguration = new UserInterfaceConfiguration();
		}
		userInterfaceConfiguration.init();
		if (proxyConfiguration == null) {
			proxyConfiguration = new ProxyConfiguration();
		}
		proxyConfiguration.init();
		if (recordingConfiguration == null) {
			recordingConfiguration = new RecordingConfiguration();
		}
		recordingConfiguration.init();
		if (accessControlConfiguration == null) {
			accessControlConfiguration = new AccessControlConfiguration();
		}
		accessControlConfiguration.init();
		if (categoryConfiguration == null) {
			categoryConfiguration = new CategoryConfiguration();
		}
		// Repairs two levels: the category list and then every category's condition list.
		categoryConfiguration.init();
		if (clientSSLCertificatesConfiguration == null) {
			clientSSLCertificatesConfiguration = new ClientSSLCertificatesConfiguration();
		}
		clientSSLCertificatesConfiguration.init();
		if (throttlingConfiguration == null) {
			throttlingConfiguration = new ThrottlingConfiguration();
		}
		throttlingConfiguration.init();
		if (externalProxyConfiguration == null) {
			externalProxyConfiguration = new ExternalProxyConfiguration();
		}
		externalProxyConfiguration.init();
		// The protobuf, gist integration, registration and startup sections are only replaced when
		// missing; no init() is called on them here.
		if (protobufConfiguration == null) {
			protobufConfiguration = new ProtobufConfiguration();
		}
		if (focusConfiguration == null) {
			focusConfiguration = new FocusConfiguration();
		}
		focusConfiguration.init();
		if (gistIntegrationConfiguration == null) {
			gistIntegrationConfiguration = new GistIntegrationConfiguration();
		}
		if (registrationConfiguration == null) {
			registrationConfiguration = new RegistrationConfiguration();
		}
		if (toolConfiguration == null) {
			toolConfiguration = new ToolConfiguration();
		}
		toolConfiguration.init();
	}

	public StartupConfiguration getStartupConfiguration() {
		return startupConfiguration;
	}

	/**
	 * PropertyChangeSupport skips the event when old and new are equal and non-null, so setting
	 * the same instance again notifies no one; the other setters below behave the same way.
	 */
	public void setStartupConfiguration(StartupConfiguration startupConfiguration) {
		StartupConfiguration old = this.startupConfiguration;
		this.startupConfiguration = startupConfiguration;
		firePropertyChange("startupConfiguration", old, startupConfiguration);
	}

	public UserInterfaceConfiguration getUserInterfaceConfiguration() {
		return userInterfaceConfiguration;
	}

	public void setUserInterfaceConfiguration(UserInterfaceConfiguration userInterfaceConfiguration) {
		UserInterfaceConfiguration old = this.userInterfaceConfiguration;
		this.userInterfaceConfiguration = userInterfaceConfiguration;
		firePropertyChange("userInterfaceConfiguration", old, userInterfaceConfiguration);
	}

	public ProxyConfiguration getProxyConfiguration() {
		return proxyConfiguration;
	}

	public void setProxyConfiguration(ProxyConfiguration proxyConfiguration) {
		ProxyConfiguration old = this.proxyConfiguration;
		this.proxyConfiguration = proxyConfiguration;
		// Listeners added with no property name receive this event as well as those registered for
		// "proxyConfiguration".
		firePropertyChange("proxyConfiguration", old, proxyConfiguration);
	}

	public RecordingConfiguration getRecordingConfiguration() {
		return recordingConfiguration;
	}

	public void setRecordingConfiguration(RecordingConfiguration recordingConfiguration) {
		RecordingConfiguration old = this.recordingConfiguration;
		this.recordingConfiguration = recordingConfiguration;
		firePropertyChange("recordingConfiguration", old, recordingConfiguration);
	}

	public AccessControlConfiguration getAccessControlConfiguration() {
		return accessControlConfiguration;
	}

	public void setAccessControlConfiguration(AccessControlConfiguration accessControlConfiguration) {
		AccessControlConfiguration old = this.accessControlConfiguration;
		this.accessControlConfiguration = accessControlConfiguration;
		firePropertyChange("accessControlConfiguration", old, accessControlConfiguration);
	}

	public CategoryConfiguration getCategoryConfiguration() {
		return categoryConfiguration;
	}

	public void setCategoryConfiguration(CategoryConfiguration categoryConfiguration) {
		this.categoryConfiguration = categoryConfiguration;
		// No old value, so setting the same instance again after editing it in place still fires.
		firePropertyChange("categoryConfiguration", null, categoryConfiguration);
	}

	public ClientSSLCertificatesConfiguration getClientSSLCertificatesConfiguration() {
		return clientSSLCertificatesConfiguration;
	}

	public void setClientSSLCertificatesConfiguration(ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration) {
		ClientSSLCertificatesConfiguration old = this.clientSSLCertificatesConfiguration;
		this.clientSSLCertificatesConfiguration = clientSSLCertificatesConfiguration;
		firePropertyChange("clientSSLCertificatesConfiguration", old, clientSSLCertificatesConfiguration);
	}

	public ThrottlingConfiguration getThrottlingConfiguration() {
		return throttlingConfiguration;
	}

	public void setThrottlingConfiguration(ThrottlingConfiguration throttlingConfiguration) {
		ThrottlingConfiguration old = this.throttlingConfiguration;
		this.throttlingConfiguration = throttlingConfiguration;
		firePropertyChange("throttlingConfiguration", old, throttlingConfiguration);
	}

	public ExternalProxyConfiguration getExternalProxyConfiguration() {
		return externalProxyConfiguration;
	}

	public void setExternalProxyConfiguration(ExternalProxyConfiguration externalProxyConfiguration) {
		ExternalProxyConfiguration old = this.externalProxyConfiguration;
		this.externalProxyConfiguration = externalProxyConfiguration;
		firePropertyChange("externalProxyConfiguration", old, externalProxyConfiguration);
	}

	/**
	 * Getter only, so this section cannot be replaced through the bean, yet loadLegacyProperties
	 * can still set its properties, since it needs only the section's read method.
	 */
	public ProtobufConfiguration getProtobufConfiguration() {
		return protobufConfiguration;
	}

	public FocusConfiguration getFocusConfiguration() {
		return focusConfiguration;
	}

	public void setFocusConfiguration(FocusConfiguration focusConfiguration) {
		FocusConfiguration old = this.focusConfiguration;
		this.focusConfiguration = focusConfiguration;
		firePropertyChange("focusConfiguration", old, focusConfiguration);
	}

	public GistIntegrationConfiguration getGistIntegrationConfiguration() {
		return gistIntegrationConfiguration;
	}

	public RegistrationConfiguration getRegistrationConfiguration() {
		return registrationConfiguration;
	}

	public ToolConfiguration getToolConfiguration() {
		return toolConfiguration;
	}

	/**
	 * Takes over the settings of an old properties file. Each key names a section and one of its
	 * properties, e.g. "proxyConfiguration.port=8888"; text, number and true/false values are
	 * understood, and keys that match no such property are skipped.
	 */
	public void loadLegacyProperties(Properties properties) {
		for (String key : properties.stringPropertyNames()) {
			// Only the first dot splits the key, so "proxyConfiguration.a.b" looks for a property
			// named "a.b", which no descriptor has, and is skipped.
			int dot = key.indexOf('.');
			// Skips keys with no dot and keys starting with one, such as "port" or ".port", since
			// they name no section.
			if (dot <= 0) {
				continue;
			}
			try {
				// The section is read through its getter, so the value lands on the live section
				// bean; its own setter may fire, but no event fires for the section field here.
				Object section = findProperty(this, key.substring(0, dot));
				if (section != null) {
					// Trimming turns "8888 " into "8888"; without it Integer.valueOf would throw
					// on the trailing space.
					setProperty(section, key.substring(dot + 1), properties.getProperty(key).trim());
				}
			} catch (IntrospectionException | IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
				LOG.log(Level.WARNING, "Failed to load legacy property " + key + ": " + e, e);
			}
		}
	}

	/**
	 * Returns null when the name matches no property or the property has no getter, which the
	 * caller treats as an unknown section.
	 */
	private static Object findProperty(Object bean, String name) throws IntrospectionException, IllegalAccessException, InvocationTargetException {
		PropertyDescriptor descriptor = findDescriptor(bean, name);
		Method getter = descriptor != null ? descriptor.getReadMethod() : null;
		return getter != null ? getter.invoke(bean) : null;
	}

	/**
	 * Only String, int, long, double and boolean properties, or their wrappers, are set; any other
	 * type, or a property with no setter, is skipped without a warning.
	 */
	private static void setProperty(Object bean, String name, String value) throws IntrospectionException, IllegalAccessException, InvocationTargetException {
		PropertyDescriptor descriptor = findDescriptor(bean, name);
		Method setter = descriptor != null ? descriptor.getWriteMethod() : null;
		if (setter == null) {
			return;
		}
		Class<?> type = descriptor.getPropertyType();
		if (type == String.class) {
			setter.invoke(bean, value);
		} else if (type == int.class || type == Integer.class) {
			// Integer.valueOf("8888") gives a boxed 8888, which reflection unboxes for an int
			// parameter.
			setter.invoke(bean, Integer.valueOf(value));
		} else if (type == long.class || type == Long.class) {
			setter.invoke(bean, Long.valueOf(value));
		} else if (type == double.class || type == Double.class) {
			setter.invoke(bean, Double.valueOf(value));
		} else if (type == boolean.class || type == Boolean.class) {
			// Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" set
			// false rather than failing.
			setter.invoke(bean, Boolean.valueOf(value));
		}
	}

	/**
	 * Names match exactly and case-sensitively, so "Port" does not find a property named "port".
	 */
	private static PropertyDescriptor findDescriptor(Object bean, String name) throws IntrospectionException {
		BeanInfo info = Introspector.getBeanInfo(bean.getClass());
		for (PropertyDescriptor descriptor : info.getPropertyDescriptors()) {
			if (descriptor.getName().equals(name)) {
				return descriptor;
			}
		}
		// Null means no such property; both callers then skip the key.
		return null;
	}
}
