package com.xk72.charles.extension;

import com.xk72.proxy.CompositeProxyListener;

/**
 * Place in the proxy's listener chain where tools attach their own proxy listeners; every
 * event is passed on to them in the order they were added.
 */
public class ToolExtensionPoint extends CompositeProxyListener {
}
