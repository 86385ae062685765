/*
 * Decides once whether the default screen is scaled above 1x and uses that answer to load either
 * an "@2x" image resource or the plain one. isHiDpi first checks an integer "scale" field and then
 * a numeric "scaleX" field, each read by reflection from the default screen device's
 * implementation class; any exception counts as not scaled. The answer is cached in a static
 * field, so later changes of screen or scale are not picked up.
 */
package com.xk72.charles.gui.lib;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.net.URL;

/**
 * Utility class to provide HiDPI-awareness by inspecting the
 * scale of the default screen device.
 */
public class HiDpiUtils {
    
    /**
     * Null until the first isHiDpi call; afterwards holds that call's answer for every later call.
     */
    private static Boolean cachedHiDpi = null;
    
    /**
     * Returns true if the display considers itself HiDPI, using integer or
     * fractional scaling.
     */
    public static boolean isHiDpi() {
        if (cachedHiDpi != null) {
            return cachedHiDpi;
        }
        
        // The integer scale is tried first; a value of 2 returns true without reading scaleX.
        if (hasIntegerScale()) {
            cachedHiDpi = Boolean.TRUE;
            return true;
        }
        
        if (hasFractionalScale()) {
            cachedHiDpi = Boolean.TRUE;
            return cachedHiDpi.booleanValue();
        }
        
        cachedHiDpi = Boolean.FALSE;
        return false;
    }
    
    @SuppressWarnings("restriction")
    private static boolean hasIntegerScale() {
        try {
            GraphicsConfiguration config = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
            GraphicsDevice device = config.getDevice();
            // Reflection on the platform's device class; if it has no such field or access is
            // refused, the exception is swallowed below and the result is false.
            Field scaleField = device.getClass().getDeclaredField("scale");
            if (scaleField == null) {
                return false;
            }
            scaleField.setAccessible(true);
            Object scaleVal = scaleField.get(device);
            if (scaleVal instanceof Integer && ((Integer) scaleVal).intValue() > 1) {
                return true;
            }
        } catch (Throwable th) {
        }
        return false;
    }

    private static boolean hasFractionalScale() {
        try {
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsConfiguration config = env.getDefaultScreenDevice().getDefaultConfiguration();
            GraphicsDevice device = config.getDevice();
            Field scaleField = device.getClass().getDeclaredField("scaleX");
            if (scaleField == null) {
                return false;
            }
            scaleField.setAccessible(true);
            Object scaleVal = scaleField.get(device);
            // Any Number type is accepted here, so a fractional value such as 1.25 or 1.5 counts
            // as HiDPI, while exactly 1.0 does not.
            if (scaleVal instanceof Number && ((Number) scaleVal).doubleValue() > 1) {
                return true;
            }
        } catch (Throwable th) {
        }
        return false;
    }
    
    private static String toRetinaName(String url) {
        int lastSlash = url.lastIndexOf('/');
        int dot = url.lastIndexOf(".");
        
        if (dot != -1 && dot > lastSlash) {
            return url.substring(0, dot) + "@2x" + url.substring(dot);
        }
        return url + "@2x"; 
    }
    
    public static Image getScaledImage(String url) {
        // Resources resolve through Class.getResource, so a name without a leading slash is
        // relative to this class's package; it falls back to the plain name when no @2x resource
        // exists, and returns null if neither exists.
        if (isHiDpi()) {
            String retinaName = toRetinaName(url);
            URL retinaUrl;
            if ((retinaUrl = HiDpiUtils.class.getResource(retinaName)) != null) {
                return Toolkit.getDefaultToolkit().getImage(retinaUrl);
            }
        }
        URL regularUrl;
        if ((regularUrl = HiDpiUtils.class.getResource(url)) != null) {
            return Toolkit.getDefaultToolkit().getImage(regularUrl);
        }
        return null;
    }
    
}
