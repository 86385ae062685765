package com.proxy.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.RecordingConfiguration;

import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The configuration round trip: the -config file is read at start, the configuration is saved back to it and
 * read again, and a profile saved earlier brings its settings back.
 */
class ConfigurationRoundTripTest {

    @Test
    void configFileGivenWithDashConfigIsRead() throws Exception {
        CharlesConfiguration configuration = HeadlessProgram.start().getConfiguration();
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
            recording.setLimit(limit + 7);
            context.saveConfig();
            CharlesConfiguration read = ConfigurationManager.loadConfiguration();
            assertNotSame(context.getConfiguration(), read);
            assertEquals(limit + 7, read.getRecordingConfiguration().getLimit());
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
        String name = "R1 test: a/b";
        String current = context.getConfiguration().getStartupConfiguration().getCurrentProfile();
        int limit = context.getConfiguration().getRecordingConfiguration().getLimit();
        try {
            context.createProfile(name);
            assertTrue(context.getProfiles().contains(name), context.getProfiles().toString());
            assertThrows(IOException.class, () -> context.createProfile(name), "an existing profile is not overwritten");

            context.getConfiguration().getRecordingConfiguration().setLimit(limit + 3);
            context.restoreProfile(name);
            assertEquals(limit, context.getConfiguration().getRecordingConfiguration().getLimit());
            assertEquals(name, context.getCurrentProfile());
            assertEquals(name, ConfigurationManager.loadConfiguration().getStartupConfiguration().getCurrentProfile(),
                "the next start opens the restored profile");
            assertThrows(IOException.class, () -> context.deleteProfile(name), "the current profile is not deleted");
        } finally {
            context.getConfiguration().getRecordingConfiguration().setLimit(limit);
            context.getConfiguration().getStartupConfiguration().setCurrentProfile(current);
            if (context.getProfiles().contains(name)) {
                context.deleteProfile(name);
            }
            context.saveConfig();
        }
    }
}
