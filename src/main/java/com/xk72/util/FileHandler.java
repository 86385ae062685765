package com.xk72.util;

import java.io.File;
import java.io.IOException;

/**
 * Writes content into the file it is handed; see FileUtils.writeFile.
 */
public interface FileHandler {

    /**
     * Gets the temporary file, not the target.
     */
    void handleFile(File file) throws IOException;
}
