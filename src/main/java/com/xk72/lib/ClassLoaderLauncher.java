/*
 * Starts a named class's main or run method through a chosen class loader. getClassLoader builds
 * one shared loader on its first call and returns that same loader afterwards. runMain installs
 * the given loader as the thread's context loader while main runs, then restores the previous one
 * in a finally block.
 */
package com.xk72.lib;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;

public final class ClassLoaderLauncher
{
    private static ClassLoader cachedLoader;

    //
    // Returns a shared class loader, created once from the thread's context class loader.
    // A URLClassLoader is wrapped so that its own URLs are searched first.
    //

    public static ClassLoader getClassLoader()
    {
        if (cachedLoader == null)
        {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader instanceof URLClassLoader) {
                // CipherSuite searches the wrapped loader's own URLs before its parent, so classes
                // found there win over copies higher up.
                loader = new CipherSuite((URLClassLoader)loader);
            }

            cachedLoader = loader;
        }

        return cachedLoader;
    }

    public static void runMain(String className, String[] args, ClassLoader classLoader) throws Throwable
    {
        final ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();
        try
        {
            Thread.currentThread().setContextClassLoader(classLoader);
            final Class clazz = classLoader.loadClass(className);
            final Method mainMethod = clazz.getMethod("main", String[].class);

            try {
                // Wrapping args in an Object array makes the whole String array the single
                // argument to main, instead of it being spread as varargs.
                mainMethod.invoke(null, new Object[]{ args });
            } catch (InvocationTargetException e) {
                // Rethrows what main itself threw, so callers see the real exception rather than
                // the reflection wrapper.
                throw e.getTargetException();
            }
        } finally {
            // Restore previous class loader
            Thread.currentThread().setContextClassLoader(originalLoader);
        }
    }

    // --------------------------------------------------------------------------------------------
    // Private methods
    // --------------------------------------------------------------------------------------------

    private static void runRunnable(String className, ClassLoader classLoader) throws Throwable
    {
        // Unlike runMain, this needs a no-argument constructor and leaves the context class loader
        // unchanged.
        final Class clazz = classLoader.loadClass(className);
        final Object classInstance = clazz.getDeclaredConstructor().newInstance();
        final Method mainMethod = clazz.getMethod("run");

        try {
            mainMethod.invoke(classInstance);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}
