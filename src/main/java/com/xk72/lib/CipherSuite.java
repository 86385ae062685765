package com.xk72.lib;

import java.net.URL;
import java.net.URLClassLoader;

//
// Class loader that prefers its own URLs over the parent's, except for classes in
// org.eclipse.jetty.alpn, which are left to the normal delegation.
//

public final class CipherSuite
    extends URLClassLoader
{
    public CipherSuite(URLClassLoader parent)
    {
        // Uses the parent's URLs but skips the parent itself. Delegation goes straight to the
        // grandparent, so this loader defines its own copies of the classes.
        super(parent.getURLs(), parent.getParent());
    }
    
    protected final synchronized Class<?> loadClass(final String className, final boolean resolve) throws ClassNotFoundException
    {
        // Defines the class from this loader's URLs before normal delegation. Failure is ignored
        // so the super call can still find it elsewhere. The ALPN classes go through normal
        // delegation.
        if (isNotAlpnClass(className) && super.findLoadedClass(className) == null)
        {
            try {
                findClass(className);
            } catch (ClassNotFoundException ignored) { }
        }

        return super.loadClass(className, resolve);
    }

    private static boolean isNotAlpnClass(String className) {
        return !className.startsWith("org.eclipse.jetty.alpn.");
    }

    public final URL getResource(final String name)
    {
        // Resources from this loader's own URLs win over the parent chain.
        final URL r = super.findResource(name);
        if (r != null) {
            return r;
        }

        return super.getResource(name);
    }
}
