/*
 * Parses version strings separated by dots or underscores, such as the Java and OS versions from
 * system properties, into up to four integer fields and compares them field by field. A field that
 * is missing or unparseable on either side is skipped, so a shorter version compares equal to a
 * longer one that shares its prefix.
 */
package com.xk72.lib;

public final class Version implements Comparable
{
    private Integer major;
    private Integer minor;
    private Integer patch;
    private Integer update;

    private Version(Integer major, Integer minor, Integer patch, Integer update) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.update = update;
    }

    private Version(Integer[] parts) {
        setParts(parts);
    }

    private Version(String versionNumber) {
        // Splits on dots and underscores, so "1.8.0_292" gives 1, 8, 0 and 292; a part that is not
        // a plain integer stays null.
        final String[] numericParts = versionNumber.split("(\\.|_)");
        final Integer[] integerParts = new Integer[numericParts.length];
        for (int i = 0; i < numericParts.length; i++)
        {
            try {
                integerParts[i] = Integer.parseInt(numericParts[i]);
            } catch (NumberFormatException ignored) { }
        }

        setParts(integerParts);
    }

    /**
     * Only the first four parts are used, and fields past the end of the array are null.
     */
    private void setParts(Integer[] parts) {
        this.major = parts.length > 0 ? parts[0] : null;
        this.minor = parts.length > 1 ? parts[1] : null;
        this.patch = parts.length > 2 ? parts[2] : null;
        this.update = parts.length > 3 ? parts[3] : null;
    }

    /**
     * Example: a version of 1.8.0_292 checked against "1.8" compares only major and minor, finds
     * them equal and returns true.
     */
    public final boolean isAtLeast(String other) {
        if (compare(new Version(other)) >= 0) {
            return true;
        }

        return false;
    }

    private boolean isNotEqualTo(String other) {
        if (compare(new Version(other)) != 0) {
            return true;
        }

        return false;
    }

    private Integer getMajor() {
        return major;
    }

    private Integer getMinor() {
        return minor;
    }

    private Integer getPatch() {
        return patch;
    }

    private Integer getUpdate() {
        return update;
    }

    public static Version getJavaVersion() {
        return new Version(System.getProperty("java.version"));
    }

    public static Version getOsVersion() {
        return new Version(System.getProperty("os.version"));
    }

    /**
     * Returns at the first field where both sides have values and they differ; 0 means every
     * comparable field matched, including when no field was comparable.
     */
    private int compare(Version other)
    {
        if (major != null && other.major != null) {
            if (major < other.major) return -1;
            if (major > other.major) return 1;
        }

        if (minor != null && other.minor != null) {
            if (minor < other.minor) return -1;
            if (minor > other.minor) return 1;
        }

        if (patch != null && other.patch != null) {
            if (patch < other.patch) return -1;
            if (patch > other.patch) return 1;
        }

        if (update != null && other.update != null) {
            if (update < other.update) return -1;
            if (update > other.update) return 1;
        }

        return 0;
    }

    @Override
    public final int compareTo(Object o) {
        return compare((Version) o);
    }
}
