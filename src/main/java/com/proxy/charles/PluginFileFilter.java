/*
 * Accepts any file whose name ends with .jar, case-sensitively; a directory with that suffix also
 * passes.
 */
package com.proxy.charles;

import java.io.File;
import java.io.FileFilter;

final class PluginFileFilter implements FileFilter
{
    @Override
    public final boolean accept(File file)
    {
        return file.getName().endsWith(".jar");
    }
}
