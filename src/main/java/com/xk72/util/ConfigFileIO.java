package com.xk72.util;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes configuration objects as XStream XML files. Aliases come from the
 * {@code @XStreamAlias} annotations of the classes listed in the resource {@code config-classes}
 * beside this class, so that a file can be read before the tools that own its settings are loaded.
 */
public final class ConfigFileIO {

    /**
     * Built when the class loads. A missing class listed in the resource makes that first use
     * fail.
     */
    private static final XStream XSTREAM = createXStream();

    private ConfigFileIO() {
    }

    private static XStream createXStream() {
        XStream xstream = new XStream();
        xstream.autodetectAnnotations(true);
        // Only types under these packages are allowed when reading. XStream refuses others.
        xstream.allowTypesByWildcard(new String[] {"com.xk72.**", "com.proxy.**"});
        // One fully qualified class name per line; surrounding spaces are trimmed.
        try (BufferedReader classes = new BufferedReader(new InputStreamReader(ConfigFileIO.class.getResourceAsStream("config-classes"), StandardCharsets.UTF_8))) {
            for (String name = classes.readLine(); name != null; name = classes.readLine()) {
                // Loaded without running static initializers, only to read annotations.
                xstream.processAnnotations(Class.forName(name.trim(), false, ConfigFileIO.class.getClassLoader()));
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Configuration classes not found: " + e, e);
        }
        return xstream;
    }

    /**
     * @throws java.io.FileNotFoundException if the file does not exist
     */
    public static Object read(File file) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // Returns whatever type the root element maps to. Callers cast.
            return XSTREAM.fromXML(in);
        }
    }

    public static void write(File file, Object object) throws IOException {
        try (Writer out = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)), StandardCharsets.UTF_8)) {
            // The declaration matches the UTF-8 writer.
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            XSTREAM.toXML(object, out);
            out.write('\n');
        }
    }
}
