package com.xk72.charles.lib;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that accepts directories and files with one of its extensions, compared
 * without regard to case. A filter without extensions accepts every file unless setAcceptsAll(false)
 * was called.
 */
public class CertificateFileFilter extends FileFilter {

    private final List<String> extensions = new ArrayList<String>();
    private String description;
    /**
     * Checked only when no extension has been added.
     */
    private boolean acceptsAll = true;

    public CertificateFileFilter() {
    }

    public CertificateFileFilter(String extension) {
        addExtension(extension);
    }

    public CertificateFileFilter(String extension, String description) {
        addExtension(extension);
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        // Directories are always accepted so that the chooser can browse into them.
        if (f.isDirectory()) {
            return true;
        }
        if (extensions.isEmpty()) {
            return acceptsAll;
        }
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts. "a.pem.bak" is checked as "bak", a name with no
        // dot is rejected, and "a." gives an empty extension.
        return dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * Extensions are given without the dot, e.g. "pem".
     */
    public void addExtension(String extension) {
        // Extensions are stored lower case in Locale.ROOT, so the default locale's case rules
        // cannot change a match. Duplicates are kept, and a null extension throws
        // NullPointerException.
        extensions.add(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * Adds every extension of another format, so one filter can offer several formats together.
     */
    public void addFormat(List<String> extensions) {
        for (String extension : extensions) {
            addExtension(extension);
        }
    }

    /**
     * Replaces all extensions with this one.
     */
    public void setExtension(String extension) {
        extensions.clear();
        // The given extension becomes the first, so it is the one getExtension returns.
        addExtension(extension);
    }

    /**
     * The first extension, which is the one added to a file name typed without one; null if none.
     */
    public String getExtension() {
        return extensions.isEmpty() ? null : extensions.get(0);
    }

    public List<String> getExtensions() {
        // This is the filter's own list; extensions added through it are not lower-cased and may
        // never match.
        return extensions;
    }

    public void setAcceptsAll(boolean acceptsAll) {
        this.acceptsAll = acceptsAll;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
