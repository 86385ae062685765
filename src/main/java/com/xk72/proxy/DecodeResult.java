/*
 * Extends the read-only ProxyServer view with setters for its host, port, credentials, domain and
 * flags; ProxyServer.getMutable returns this type.
 */
package com.xk72.proxy;

public interface DecodeResult extends ProxyServer {

	public void setActive(boolean active);

	public void setHost(String address);

	public void setPassword(String password);

	public void setPort(int portNumber);

	public void setRequiresAuthentication(boolean requiresAuthentication);

	public void setUsername(String username);

	public void setDomain(String domain);

}
