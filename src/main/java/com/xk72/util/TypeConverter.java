package com.xk72.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Converts text to a value of a given class through the class's static valueOf(String), or else
 * its String constructor. Primitive classes convert to their wrappers.
 */
public final class TypeConverter {

    private static final Map<Class<?>, Class<?>> WRAPPERS = Map.of(
            boolean.class, Boolean.class, byte.class, Byte.class, short.class, Short.class,
            int.class, Integer.class, long.class, Long.class, float.class, Float.class,
            double.class, Double.class, char.class, Character.class);

    private TypeConverter() {
    }

    /**
     * @throws ConversionException if the class offers no conversion from String, or the
     *         conversion fails; the failure (e.g. a ParseException) is the cause
     */
    public static Object convert(String text, Class<?> type) throws ConversionException {
        // Primitives convert through their wrapper, e.g. int uses Integer.valueOf.
        Class<?> target = WRAPPERS.getOrDefault(type, type);
        if (target == String.class || target == Object.class) {
            return text;
        }
        // Character has no valueOf(String), so its one character is taken directly.
        if (target == Character.class) {
            if (text.length() != 1) {
                throw new ConversionException("Not a single character: " + text);
            }
            return text.charAt(0);
        }
        try {
            try {
                Method valueOf = target.getMethod("valueOf", String.class);
                // valueOf is used only if it is static and returns the target type. Otherwise the
                // String constructor is tried.
                if (Modifier.isStatic(valueOf.getModifiers()) && target.isAssignableFrom(valueOf.getReturnType())) {
                    return valueOf.invoke(null, text);
                }
            } catch (NoSuchMethodException e) {
                // try the constructor
            }
            // A missing constructor ends in the ReflectiveOperationException handler below.
            Constructor<?> constructor = target.getConstructor(String.class);
            return constructor.newInstance(text);
        } catch (InvocationTargetException e) {
            // Unwrapped so the cause is what the conversion threw, e.g. a NumberFormatException
            // for "abc" to Integer.
            throw new ConversionException("Cannot convert \"" + text + "\" to " + target.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new ConversionException("Cannot convert to " + target.getName(), e);
        }
    }
}
