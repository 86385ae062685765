/*
 * Holds the list of viewer mappings as the stored tool configuration, next to the enabled state it
 * inherits. It reports those mappings as the locations the tool uses. fireUpdated lets the
 * settings panel announce that the mappings changed.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.tools.AbstractEnabledToolConfiguration;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.net.ClientSSLCertificateEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@XStreamAlias("viewerMappings")
public class TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration extends AbstractEnabledToolConfiguration implements LocationUsingToolConfiguration {

    private List<TransactionViewerContentTypeManager$ViewerContentTypeMapping> mappings;

    public TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration() {
      // Starts with an empty list rather than null, so a fresh configuration can be iterated at
      // once.
      mappings = new ArrayList<TransactionViewerContentTypeManager$ViewerContentTypeMapping>(0);
    }

    public List<TransactionViewerContentTypeManager$ViewerContentTypeMapping> getMappings() {
      return mappings;
    }

    /**
     * The given list is kept as is and may be null. loadConfiguration replaces a null list with an
     * empty one when it reads a stored configuration.
     */
    public void setMappings(List<TransactionViewerContentTypeManager$ViewerContentTypeMapping> mappings) {
      this.mappings = mappings;
    }

    @Override
    public Collection<? extends ClientSSLCertificateEntry> getUsedLocations() {
      // Each mapping is a ClientSSLCertificateEntry, so the list can be returned directly as the
      // used locations.
      return getMappings();
    }

    public void fireUpdated() {
      // Both values are null, so the event carries only the property name "configuration".
      propertyChangeSupport.firePropertyChange("configuration", null, null);
    }
}
