package com.xk72.charles.gui.transaction.viewers;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.tools.LocationUsingTool;
import com.xk72.net.CategoryMatcher;
import com.xk72.net.Location;
import com.xk72.util.ConfigClassMarker;
import com.xk72.util.ObjectStoreMarker;

import java.util.ArrayList;

/**
 * This tool allows a user to specify that specific locations should be viewed as a certain type.
 * The mappings from locations to request and response viewer configurations are held in the
 * tool configuration.
 */
public final class TransactionViewerContentTypeManager implements LocationUsingTool {

	/**
	 * Key of the stored mapping configuration. If it changes, existing stored mappings are not
	 * found and loadConfiguration starts from an empty list.
	 */
	private static final String MAPPINGS_KEY = "Viewer Mappings";

	private static String requestPropertyKey = "com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY";
	private static String responsePropertyKey = "com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY";

	final TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration configuration;
	private final String name;

	public TransactionViewerContentTypeManager() {
		// Holds the configuration found or created at construction for the life of the tool.
		this(loadConfiguration(), getToolName());
	}

	private TransactionViewerContentTypeManager(TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration configuration, String name) {
		this.configuration = configuration;
		this.name = name;
	}

	@Override
	public final String getName() {
		return name;
	}

	public static String getToolName() {
		return CharlesContext.getInstance().getBundle().getString("tools.ViewerContentType.name");
	}

	/**
	 * Returns the configuration held in the global tool configuration; if there is none,
	 * creates & stores a new empty configuration and returns that.
	 * @return The configuration
	 */
	public static TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration loadConfiguration() {
		// Whatever is stored under this key must be of this type, or the cast throws
		// ClassCastException.
		TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration mappingConfiguration = (TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration)
		CharlesContext.getInstance().getConfiguration().getToolConfiguration().getConfig(MAPPINGS_KEY);

		// On first use an empty configuration is registered, so later calls return that same
		// stored object.
		if (mappingConfiguration == null) {
			mappingConfiguration = new TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration();
			CharlesContext.getInstance().getConfiguration().getToolConfiguration().createConfig(MAPPINGS_KEY, mappingConfiguration);
		} else {
			if (mappingConfiguration.getMappings() == null) {
				// a stored configuration may lack its mappings list
				mappingConfiguration.setMappings(new ArrayList<>(0));
			}
		}

		return mappingConfiguration;
	}

	/**
	 * Given a transaction, returns the configuration associated with that transaction for
	 * the configuration type indicated.
	 * @param stateFlags Whether to get the request or response config - these are the constants FLAG_REQUEST or FLAG_RESPONSE on TransactionViewer
	 * @param transaction The transaction
	 * @return Null if the tool is disabled or no mapping matches, otherwise the config
	 */
	public final TransactionViewerContentTypeManager.ViewerContentTypeConfig getMappedConfig(Transaction transaction, int stateFlags) {
		// A disabled tool returns null, the same as when no mapping matches.
		if (!configuration.isToolEnabled())
			return null;

		TransactionViewerContentTypeManager$ViewerContentTypeMapping mapping = CategoryMatcher.findMatch(transaction.toLocation(), configuration.getMappings());

		// A missing mapping returns null before the flags are looked at. If stateFlags has bit 1
		// set, the request config is returned, e.g. 5 (REQUEST|CONTENT). Every other value,
		// including 0 and 6, returns the response config. Either config may itself be null.
		if (mapping == null)
			return null;

		else if ((stateFlags & TransactionViewer.FLAG_REQUEST) != 0)
			return mapping.getRequestType();
		else
			return mapping.getResponseType();
	}

	/** Opens an editor for the mapping of the given location, creating a new mapping if none exists */
	@Override
	public final void useLocation(Location location) {
		// An existing mapping is handed to the editor as is, so saving changes that object in
		// place.
		TransactionViewerContentTypeManager$ViewerContentTypeMapping mapping = CategoryMatcher.findMatch(location, configuration.getMappings(), false);
		boolean createNew;

		if (mapping == null) {
			mapping = new TransactionViewerContentTypeManager$ViewerContentTypeMapping();
			// A new mapping has only its location set: it starts enabled, with null request and
			// response configs.
			mapping.setLocation(location);

			createNew = true;
		} else {
			createNew = false;
		}

		TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel ftp = new TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel(null);
		// createNew tells MappingEnabler whether the mapping was found in the list or built here.
		ftp.editDirect(mapping, new MappingEnabler(this, createNew));
	}

	@Override
	public final boolean isUsingLocation(Location location) {
		return CategoryMatcher.matches(location, configuration.getMappings());
	}

	/**
	 * equals and hashCode are not overridden, so configs with equal fields are still different values
	 * when mappings are compared.
	 */
	@ConfigClassMarker
	@ObjectStoreMarker
	public static class ViewerContentTypeConfig implements Cloneable {

	    private TransactionViewer.ViewerContentType type;
	    private String protobufMessageType;
	    /**
	     * A Boolean, so null is a third state besides true and false.
	     */
	    private Boolean protobufDelimited;
	    /**
	     * A primitive, so it defaults to false and is never null.
	     */
	    private boolean json = false;

	    public ViewerContentTypeConfig() {
	    }

	    public ViewerContentTypeConfig(TransactionViewer.ViewerContentType type, String protobufMessageType, boolean json, Boolean protobufDelimited) {
	      this.type = type;
	      this.protobufMessageType = protobufMessageType;
	      this.json = json;
	      this.protobufDelimited = protobufDelimited;
	    }

	    public TransactionViewer.ViewerContentType getType() {
	      return type;
	    }

	    public void setType(TransactionViewer.ViewerContentType type) {
	      this.type = type;
	    }

	    public String getProtobufMessageType() {
	      return protobufMessageType;
	    }

	    public void setProtobufMessageType(String protobufMessageType) {
	      this.protobufMessageType = protobufMessageType;
	    }

	    /**
	     * May return null. Unboxing it into a boolean throws NullPointerException.
	     */
	    public Boolean isProtobufDelimited() {
	      return protobufDelimited;
	    }

	    public void setProtobufDelimited(Boolean protobufDelimited) {
	      this.protobufDelimited = protobufDelimited;
	    }

	    public boolean isJson() {
	      return json;
	    }

	    public void setJson(boolean json) {
	      this.json = json;
	    }
	}
}
