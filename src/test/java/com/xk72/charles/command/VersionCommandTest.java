/*
 * Checks that the version command prints exactly the charlesVersion property from the bundled
 * init.properties and returns 0, by capturing System.out around execute().
 */
package com.xk72.charles.command;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class VersionCommandTest {

    /** -version prints the version that init.properties names, as Main runs it: context first, then execute(). */
    @Test
    void printsTheVersionFromInitProperties() throws Exception {
        CharlesContext context = HeadlessProgram.start();
        Properties init = new Properties();
        try (InputStream in = CharlesContext.class.getResourceAsStream("/com/xk72/charles/init.properties")) {
            init.load(in);
        }

        VersionCommand command = new VersionCommand();
        command.setContext(context);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush sends every print into the buffer before it is decoded, and the finally block
        // restores the real stream even if execute throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        int status;
        try {
            status = command.execute();
        } finally {
            System.setOut(out);
        }
        assertEquals(0, status);
        // trim drops surrounding whitespace, such as a trailing line separator.
        assertEquals(init.getProperty("charlesVersion"), printed.toString(StandardCharsets.UTF_8).trim());
    }
}
