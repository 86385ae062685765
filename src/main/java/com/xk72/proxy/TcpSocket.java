/*
 * Lets a Socket subclass be closed and returned to its unconnected state, so the same object can
 * connect again. A static initializer looks up the private state flags and setImpl of
 * java.net.Socket once; subclasses check canReset before calling reset, which otherwise throws
 * IllegalStateException.
 */
package com.xk72.proxy;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;

/**
 * Socket whose internal state can be reset through reflection so that it can be used again.
 */
public class TcpSocket extends Socket {
    /**
     * Stays false if any lookup or setAccessible call fails, for example when the platform refuses
     * access to java.net.Socket internals.
     */
    private static boolean resetSupported = false;
    private static Method setImplMethod;
    private static Field createdField;
    private static Field boundField;
    private static Field connectedField;
    private static Field closedField;

    static {
        try {
            setImplMethod = Socket.class.getDeclaredMethod("setImpl");
            setImplMethod.setAccessible(true);
            createdField = Socket.class.getDeclaredField("created");
            createdField.setAccessible(true);
            boundField = Socket.class.getDeclaredField("bound");
            boundField.setAccessible(true);
            connectedField = Socket.class.getDeclaredField("connected");
            connectedField.setAccessible(true);
            closedField = Socket.class.getDeclaredField("closed");
            closedField.setAccessible(true);

            resetSupported = true;
        } catch (Throwable t) {
            // Ignore.
        }

    }

    protected static boolean canReset() {
        return resetSupported;
    }

    protected final void reset() throws IOException {
        if(!resetSupported)
            throw new IllegalStateException("Cannot reset socket");

        try {
            // Close comes first because closing sets the closed flag, which is cleared below; a
            // failure while closing does not stop the reset.
            close();
        } catch (Throwable t) {
            // Ignore.
        }
        try {
            boundField.set(this, Boolean.FALSE);
            createdField.set(this, Boolean.FALSE);
            connectedField.set(this, Boolean.FALSE);
            closedField.set(this, Boolean.FALSE);
            setImplMethod.invoke(this);

        } catch (Throwable t) {
            // Any reflective failure becomes an IOException with the cause attached, and flags
            // already set are not restored.
            throw new IOException("Failed to reset socket", t);
        }
    }
}
