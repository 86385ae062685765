/*
 * Holds the client certificate entries as one configuration section. Only replacing the whole list
 * through setCertificates notifies listeners; getCertificates returns the live list, and edits
 * made through it fire nothing.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

/**
 * The client certificates offered to servers, each for the locations it is set up for.
 */
@XStreamAlias("clientSSLCertificatesConfiguration")
public class ClientSSLCertificatesConfiguration extends AbstractConfiguration {

	private List<ClientSSLCertificatesConfiguration$ClientSSLCertificate> certificates = new ArrayList<>();

	/**
	 * Puts an empty list back when the field is null, so getCertificates never hands out null
	 * after this runs.
	 */
	void init() {
		if (certificates == null) {
			certificates = new ArrayList<>();
		}
	}

	public List<ClientSSLCertificatesConfiguration$ClientSSLCertificate> getCertificates() {
		return certificates;
	}

	public void setCertificates(List<ClientSSLCertificatesConfiguration$ClientSSLCertificate> certificates) {
		List<ClientSSLCertificatesConfiguration$ClientSSLCertificate> old = this.certificates;
		this.certificates = certificates;
		firePropertyChange("certificates", old, certificates);
	}
}
