/*
 * Pairs a location pattern with the certificate configuration to present there and an on/off flag;
 * a plain bean whose setters fire no property change, so edits to an entry reach no listener of
 * the section that lists it.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.lib.EnableableItem;
import com.xk72.charles.ssl.CertificateConfiguration;
import com.xk72.net.ClientSSLCertificateEntry;
import com.xk72.net.Location;

/**
 * A client certificate and the location pattern of the servers it is offered to.
 */
@XStreamAlias("clientSSLCertificate")
public class ClientSSLCertificatesConfiguration$ClientSSLCertificate implements ClientSSLCertificateEntry, EnableableItem {

	private Location location;
	private CertificateConfiguration certificate;
	/**
	 * Starts true, so a new entry is on until switched off.
	 */
	private boolean enabled = true;

	@Override
	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public CertificateConfiguration getCertificate() {
		return certificate;
	}

	public void setCertificate(CertificateConfiguration certificate) {
		this.certificate = certificate;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
