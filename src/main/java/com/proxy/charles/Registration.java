package com.proxy.charles;

/**
 * Licence state of this installation. A name and key are checked by validate(); only a pair that
 * passes is recorded by register(), and no key scheme is present in this build, so none passes
 * and the program runs as an unregistered copy (shareware notice and trial limit).
 */
public final class Registration {

    /**
     * Read and written only by the synchronized methods. validate reads no state, so it needs no
     * lock.
     */
    private static String registeredName;

    private Registration() {
    }

    /**
     * Returns null when the name and key form a valid licence, otherwise the message to show.
     */
    public static String validate(String name, String key) {
        // The name is checked first, so with both fields blank the name message is shown. A name
        // of only spaces counts as blank.
        if (name == null || name.trim().length() == 0) {
            return "Please enter your registered name.";
        }
        if (key == null || key.trim().length() == 0) {
            return "Please enter your license key.";
        }
        return "The license key is not valid for the registered name \"" + name.trim() + "\". Please check the name and key and try again.";
    }

    /**
     * Records the registration when the name and key are valid; an invalid pair leaves the copy
     * unregistered.
     */
    public static synchronized void register(String name, String key) {
        if (validate(name, key) == null) {
            // Stored trimmed, matching the name that validate checked.
            registeredName = name.trim();
        }
    }

    public static synchronized void unregister() {
        registeredName = null;
    }

    public static synchronized boolean isRegistered() {
        return registeredName != null;
    }

    public static synchronized String getRegisteredName() {
        return registeredName;
    }
}
