/*
 * Configuration for the local-mapping tool, saved by XStream under the alias mapLocal: the
 * inherited enable flag plus an ordered list of mappings that starts empty. getMappings and
 * getUsedLocations return the same list object, so a caller that changes it changes the stored
 * configuration, and every mapping counts as a used location whatever its enabled flag.
 */
package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.net.ClientSSLCertificateEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@XStreamAlias("mapLocal")
public class MapLocalTool$MapLocalConfiguration extends AbstractEnabledToolConfiguration implements LocationUsingToolConfiguration {
    private List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> mappings = new ArrayList<>();

    public List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> mappings) {
        this.mappings = mappings;
    }

    @Override
    public Collection<? extends ClientSSLCertificateEntry> getUsedLocations() {
        return getMappings();
    }
}
