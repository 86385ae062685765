/*
 * Every test takes the one running program from HeadlessProgram.start, changes a setting, saves it
 * or loads the saved file afresh with ConfigurationManager.loadConfiguration, and checks the
 * result. Because the program and its config file are shared by the whole JVM, each test remembers
 * the values it changes and, in a finally block, sets them back and saves again. The profile tests
 * also check refusals: a profile is not created or renamed over an existing one, and the current
 * profile is not deleted.
 */
package com.proxy.charles;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.config.ToolConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.tools.rewrite.RewriteConfiguration;
import com.xk72.charles.tools.rewrite.RewriteRule;
import com.xk72.charles.tools.rewrite.RewriteSet;
import com.xk72.charles.tools.rewrite.RewriteTool;
import com.xk72.net.Location;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The configuration round trip: the -config file is read at start, the configuration is saved back to it and
 * read again, and a profile saved earlier brings its settings back.
 */
class ConfigurationRoundTripTest {

    @Test
    void configFileGivenWithDashConfigIsRead() throws Exception {
        CharlesConfiguration configuration = HeadlessProgram.start().getConfiguration();
        // The ports were picked at random by HeadlessProgram and written into the -config file, so
        // matching them shows that the file was read.
        assertEquals(HeadlessProgram.proxyPort(), configuration.getProxyConfiguration().getPort());
        assertEquals(HeadlessProgram.socksPort(), configuration.getProxyConfiguration().getSOCKSPort());
        assertTrue(configuration.getProxyConfiguration().isEnableSOCKSProxy());
        assertFalse(configuration.getStartupConfiguration().isCheckUpdates());
    }

    @Test
    void savedConfigurationIsReadBack() throws Exception {
        CharlesContext context = HeadlessProgram.start();
        RecordingConfiguration recording = context.getConfiguration().getRecordingConfiguration();
        int limit = recording.getLimit();
        try {
            // Adding 7 gives a value that differs from the stored one: if the limit was 1000, 1007
            // is saved and must come back.
            recording.setLimit(limit + 7);
            context.saveConfig();
            CharlesConfiguration read = ConfigurationManager.loadConfiguration();
            // loadConfiguration must build a new object from the file; getting the live
            // configuration back would prove nothing.
            assertNotSame(context.getConfiguration(), read);
            assertEquals(limit + 7, read.getRecordingConfiguration().getLimit());
            // Settings the test did not touch must survive the save as well.
            assertEquals(HeadlessProgram.proxyPort(), read.getProxyConfiguration().getPort());
            assertFalse(read.getStartupConfiguration().isCheckUpdates());
        } finally {
            recording.setLimit(limit);
            context.saveConfig();
        }
    }

    @Test
    void restoringAProfileBringsBackItsSettings() throws Exception {
        CharlesContext context = HeadlessProgram.start();
        // The name holds a space, a colon and a slash, so creating, listing and restoring must
        // cope with characters that are special in file paths.
        String name = "R1 test: a/b";
        String current = context.getConfiguration().getStartupConfiguration().getCurrentProfile();
        int limit = context.getConfiguration().getRecordingConfiguration().getLimit();
        try {
            // The profile captures the settings as they are now, including the unchanged recording
            // limit.
            context.createProfile(name);
            assertTrue(context.getProfiles().contains(name), context.getProfiles().toString());
            assertThrows(IOException.class, () -> context.createProfile(name), "an existing profile is not overwritten");

            // The limit is changed after the profile was made, so restoring the profile must undo
            // this change.
            context.getConfiguration().getRecordingConfiguration().setLimit(limit + 3);
            context.restoreProfile(name);
            assertEquals(limit, context.getConfiguration().getRecordingConfiguration().getLimit());
            assertEquals(name, context.getCurrentProfile());
            // Restoring also saves the profile's name as the current one, so a fresh load of the
            // file already names it.
            assertEquals(name, ConfigurationManager.loadConfiguration().getStartupConfiguration().getCurrentProfile(),
                "the next start opens the restored profile");
            assertThrows(IOException.class, () -> context.deleteProfile(name), "the current profile is not deleted");
        } finally {
            context.getConfiguration().getRecordingConfiguration().setLimit(limit);
            context.getConfiguration().getStartupConfiguration().setCurrentProfile(current);
            // The profile may not exist if the test failed before createProfile finished.
            if (context.getProfiles().contains(name)) {
                context.deleteProfile(name);
            }
            context.saveConfig();
        }
    }

    @Test
    void renamedProfileIsListedUnderItsNewName() throws Exception {
        CharlesContext context = HeadlessProgram.start();
        String from = "R1 rename: old";
        String to = "R1 rename: new";
        try {
            context.createProfile(from);
            context.renameProfile(from, to);
            assertTrue(context.getProfiles().contains(to), context.getProfiles().toString());
            assertFalse(context.getProfiles().contains(from), context.getProfiles().toString());
            // The old name is made again so that both names exist, and the rename onto a taken
            // name must throw.
            context.createProfile(from);
            assertThrows(IOException.class, () -> context.renameProfile(from, to), "an existing profile is not replaced");
        } finally {
            // Either name may be left over, depending on where the test stopped.
            for (String name : new String[]{from, to}) {
                if (context.getProfiles().contains(name)) {
                    context.deleteProfile(name);
                }
            }
        }
    }

    /**
     * A tool's settings go into the saved configuration; read back from it (as at the next start) they
     * replace the running tool's changed settings, and the tool applies them again.
     */
    @Test
    void savedToolSettingsAreAppliedAgainWhenRestored() throws Exception {
        CharlesContext context = HeadlessProgram.start();
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "tool"));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tool";
        RewriteTool tool = context.getTool(RewriteTool.class);
        ToolConfiguration tools = context.getConfiguration().getToolConfiguration();
        // The tool's earlier configuration is put back in the finally block.
        Configuration original = tools.getConfig(tool.getName());
        RewriteConfiguration configuration = new RewriteConfiguration();
        try {
            RewriteSet set = new RewriteSet().name("saved").active(true);
            set.getHosts().addMatch(new DefaultLocationMatch(new Location(null, "127.0.0.1", server.getAddress().getPort())));
            set.addRule(new RewriteRule().active(true).ruleType(RewriteRule.TYPE_HEADER_ADD).matchResponse(true)
                .newHeader("X-Saved").newValue("yes").replaceType(RewriteRule.REPLACE_FIRST));
            configuration.setSets(new ArrayList<>(List.of(set)));
            configuration.setToolEnabled(true);
            // Installing the configuration takes effect at once, as the next line checks.
            tools.createConfig(tool.getName(), configuration);
            assertEquals("yes", responseHeader(url, "X-Saved"));
            context.saveConfig();

            // The installed object is changed in place and tool.update makes the tool apply it, so
            // the header disappears while the saved file still has the tool enabled.
            configuration.setToolEnabled(false);
            tool.update();
            assertNull(responseHeader(url, "X-Saved"));

            Configuration saved = ConfigurationManager.loadConfiguration().getToolConfiguration().getConfig(tool.getName());
            assertInstanceOf(RewriteConfiguration.class, saved);
            assertNotSame(configuration, saved);
            // The copy read from the file is still enabled, and installing it turns the rewrite
            // back on.
            tools.createConfig(tool.getName(), saved);
            assertTrue(tool.isActive());
            assertEquals("yes", responseHeader(url, "X-Saved"));
        } finally {
            tools.createConfig(tool.getName(), original);
            context.saveConfig();
            server.stop(0);
        }
    }

    /**
     * Fetches the URL through the proxy and returns the named response header, or null when it is
     * absent.
     */
    private static String responseHeader(String url, String name) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(HeadlessProgram.httpProxy());
        connection.setUseCaches(false);
        // The body is read to the end so the whole exchange has finished before the header is
        // looked up.
        connection.getInputStream().readAllBytes();
        String value = connection.getHeaderField(name);
        connection.disconnect();
        return value;
    }
}
