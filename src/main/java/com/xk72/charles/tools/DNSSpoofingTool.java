package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.net.ClientSSLCertificateEntry;
import com.xk72.net.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Tool that resolves the configured host names to addresses of its own choosing in place of DNS.
 */
public class DNSSpoofingTool extends AbstractFilterTool {

    public DNSSpoofingTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.DNSSpoofing.name"));
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return DNSSpoofingConfiguration.class;
    }

    @Override
    protected final CharlesToolFilter createFilter() {
        return new DNSSpoofingFilter(this);
    }

    /**
     * The spoofed host names and the address each resolves to.
     */
    @XStreamAlias("dnsSpoofing")
    public static class DNSSpoofingConfiguration extends AbstractEnabledToolConfiguration implements LocationUsingToolConfiguration {
        private List<DNSSpoof> spoofs = new ArrayList<>();

        public List<DNSSpoof> getSpoofs() {
            return spoofs;
        }

        public void setSpoofs(List<DNSSpoof> spoofs) {
            List<DNSSpoof> old = this.spoofs;
            this.spoofs = spoofs;
            firePropertyChange("spoofs", old, spoofs);
        }

        /**
         * Open connections to spoofed hosts are cut when the spoofs change, so the next request
         * connects to the new address.
         */
        @Override
        public Collection<? extends ClientSSLCertificateEntry> getUsedLocations() {
            return getSpoofs();
        }

        /**
         * A host name pattern (wildcards allowed) and the host name or IP address it resolves to.
         */
        @XStreamAlias("dnsSpoof")
        public static class DNSSpoof implements ClientSSLCertificateEntry {
            private String name;
            private String address;
            private boolean enabled = true;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getAddress() {
                return address;
            }

            public void setAddress(String address) {
                this.address = address;
            }

            @Override
            public boolean isEnabled() {
                return enabled;
            }

            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }

            /**
             * The host name pattern as a location on any protocol and port.
             */
            @Override
            public Location getLocation() {
                return name != null ? new Location(null, name) : null;
            }
        }
    }
}
