/*
 * Configuration for the remote-mapping tool, saved by XStream under the alias map: the inherited
 * enable flag plus an ordered list of mappings that starts empty. getUsedLocations returns that
 * same list, so a caller that changes it changes the stored configuration, and every mapping
 * counts as a used location whatever its enabled flag.
 */
package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.net.ClientSSLCertificateEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@XStreamAlias("map")
public class MapTool$MapConfiguration extends AbstractEnabledToolConfiguration implements LocationUsingToolConfiguration {
    private List<MapTool$MapConfiguration$MapMapping> mappings = new ArrayList<>();

    public List<MapTool$MapConfiguration$MapMapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<MapTool$MapConfiguration$MapMapping> mappings) {
        this.mappings = mappings;
    }

    @Override
    public Collection<? extends ClientSSLCertificateEntry> getUsedLocations() {
        return getMappings();
    }
}
