/*
 * Points the operating system's and a browser's proxy settings at the running proxy's HTTP and
 * SOCKS ports, and undoes that on shutdown. It also works as a NodeFilter that accepts only the
 * transactions its FocusManager reports as focused. enableProxies acts only when at least one port
 * is not -1. It then sets the static proxyOverridden flag and runs each per-platform enabler whose
 * enable-at-startup option is on. disableProxies reads that flag to decide whether to switch off
 * the integrations that report themselves enabled, and always stops a running proxy afterwards.
 */
package com.proxy.charles;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.config.ProxyConfiguration$IntegrationConfiguration;
import com.xk72.charles.gui.session.FocusManager;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.mozilla.MozillaProxySettings;
import com.xk72.charles.win32.Win32ProxyManager;

public class ProxyIntegration implements NodeFilter {
	
	/**
	 * Shared by all instances. It is set only by enableProxies after a port check passes and
	 * cleared by disableProxies, so settings are reverted only after an enable pass has run.
	 */
	private static boolean proxyOverridden;
	
	/**
	 * Leaves sessionFilter unset, so only the FocusManager constructor gives accepts something to
	 * delegate to.
	 */
	public ProxyIntegration() {
	}
	
	public ProxyIntegration(FocusManager filter) {
		super();
		this.sessionFilter = filter;
	}

	@Override
	public boolean accepts(ModelNode modelNode) {
		if (modelNode instanceof Transaction) {
			return matchesTransaction((Transaction)modelNode);
		} else if (modelNode instanceof EditableTransaction) { 
			return matchesTransaction(((EditableTransaction)modelNode).getSource());
		} else {		
			return false;
		}
	}
	
	private boolean matchesTransaction(Transaction transaction) {
		return sessionFilter.isFocused(transaction);
	}
	
	public static void enableProxies(CharlesContext context) {
		final ProxyConfiguration config = context.getConfiguration().getProxyConfiguration();
		final int http = context.getProxyManager().httpPort();
		final int socks = context.getProxyManager().socksPort();  
		// With http 8888 and socks -1 the integrations still run, but when both are -1 nothing is
		// changed and the flag stays false.
		if ((http != -1) || (socks != -1)) {
			proxyOverridden = true;
			if (config.getWindowsConfiguration().isEnableAtStartup()) {
				enableWindowsProxy();
			}
			if (config.getMacOSXConfiguration().isEnableAtStartup()) {
				enableMacOSProxy();
			}
			if (config.getMozillaFirefoxConfiguration().isEnableAtStartup()) {
				enableFirefoxProxy(false);
			}
		}
	}
	
	public static void disableProxies(CharlesContext context) {
		// Each integration is queried before it is disabled, so only those currently active are
		// switched off.
		if (proxyOverridden) {
			if (Win32ProxyManager.isEnabled()) {
				Win32ProxyManager.disableProxy();
			}
			if (MacOSManager.isAvailable() && MacOSManager.getInstance().isEnabled()) {
				MacOSManager.getInstance().disable();
			}
			if (MozillaProxySettings.isEnabled()) {
				MozillaProxySettings.disable();
			}
			proxyOverridden = false;
		}
		// Runs whether or not settings were overridden, so the proxy is stopped on every call.
		if (context.getProxyManager().isRunning()) {
			context.getProxyManager().stop();
		}
	}
	
	public static boolean enableWindowsProxy() {
	    // Returns false without touching any settings when the platform integration is
	    // unsupported.
	    if (Win32ProxyManager.isSupported()) {
            CharlesContext context = CharlesContext.getInstance();
            ProxyConfiguration config = context.getConfiguration().getProxyConfiguration();
            ProxyConfiguration$IntegrationConfiguration intConfig = config.getWindowsConfiguration();
            // A protocol this integration does not use is passed as -1. For example, with HTTP on
            // port 8888 and SOCKS off, enableProxy gets (8888, -1, bypass domains) and the method
            // returns true.
            int http = intConfig.isUseHTTP() ? context.getProxyManager().httpPort() : -1;
            int socks = intConfig.isUseSOCKS() ? context.getProxyManager().socksPort() : -1;
            Win32ProxyManager.enableProxy(http, socks, config.getBypassDomains());
            return ((http != -1) || (socks != -1));
        } else {
            return false;
        }
    }    
	
	public static boolean enableMacOSProxy() {
		if (MacOSManager.isAvailable()) {
	        CharlesContext context = CharlesContext.getInstance();
	        ProxyConfiguration config = context.getConfiguration().getProxyConfiguration();
            ProxyConfiguration$IntegrationConfiguration intConfig = config.getMacOSXConfiguration();
            int http = intConfig.isUseHTTP() ? context.getProxyManager().httpPort() : -1;
            int socks = intConfig.isUseSOCKS() ? context.getProxyManager().socksPort() : -1;
            MacOSManager.getInstance().enableProxies(http, socks, config.getBypassDomains());
            return ((http != -1) || (socks != -1));
        } else {
            return false;
        }
    }	
	
	public static boolean enableFirefoxProxy(boolean prompt) {
		// Unlike the Windows and macOS enablers, there is no availability check here, and the
		// prompt argument is not read.
		CharlesContext context = CharlesContext.getInstance();
		ProxyConfiguration config = context.getConfiguration().getProxyConfiguration();
        ProxyConfiguration$IntegrationConfiguration intConfig = config.getMozillaFirefoxConfiguration();
        int http = intConfig.isUseHTTP() ? context.getProxyManager().httpPort() : -1;
        int socks = intConfig.isUseSOCKS() ? context.getProxyManager().socksPort() : -1;
        MozillaProxySettings.enable(http, socks, config.getBypassDomains());
        return ((http != -1) || (socks != -1));
    }	
	
	private FocusManager sessionFilter;

	
}
