package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.net.URI;

/**
 * Publishing sessions as GitHub gists: the account's token, the GitHub server and how gists are
 * made.
 */
@XStreamAlias("gistIntegrationConfiguration")
public class GistIntegrationConfiguration extends AbstractConfiguration {

	/**
	 * No init: every field is a primitive or an immutable value that may stay null.
	 */
	private String authToken;
	/** Whether gists go to a GitHub Enterprise server at {@link #enterpriseURI} rather than github.com. */
	private boolean enterpriseGitHub;
	private URI enterpriseURI;
	/** Largest session published, in MB. */
	private int publishLimit = 10;
	/** Whether gists are secret rather than public. */
	private boolean secret = true;
	/** Whether a published gist is opened in the browser. */
	private boolean openGist = true;

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		String old = this.authToken;
		this.authToken = authToken;
		firePropertyChange("authToken", old, authToken);
	}

	public boolean isEnterpriseGitHub() {
		return enterpriseGitHub;
	}

	public void setEnterpriseGitHub(boolean enterpriseGitHub) {
		boolean old = this.enterpriseGitHub;
		this.enterpriseGitHub = enterpriseGitHub;
		firePropertyChange("enterpriseGitHub", old, enterpriseGitHub);
	}

	public URI getEnterpriseURI() {
		return enterpriseURI;
	}

	/**
	 * Null is accepted; nothing here checks that the URI is absolute.
	 */
	public void setEnterpriseURI(URI enterpriseURI) {
		URI old = this.enterpriseURI;
		this.enterpriseURI = enterpriseURI;
		firePropertyChange("enterpriseURI", old, enterpriseURI);
	}

	public int getPublishLimit() {
		return publishLimit;
	}

	/**
	 * Not checked: 0 or a negative value is stored as given.
	 */
	public void setPublishLimit(int publishLimit) {
		int old = this.publishLimit;
		this.publishLimit = publishLimit;
		firePropertyChange("publishLimit", old, publishLimit);
	}

	public boolean isSecret() {
		return secret;
	}

	public void setSecret(boolean secret) {
		boolean old = this.secret;
		this.secret = secret;
		firePropertyChange("secret", old, secret);
	}

	public boolean isOpenGist() {
		return openGist;
	}

	public void setOpenGist(boolean openGist) {
		boolean old = this.openGist;
		this.openGist = openGist;
		firePropertyChange("openGist", old, openGist);
	}
}
