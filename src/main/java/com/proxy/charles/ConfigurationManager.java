/*
 * Locates and persists Charles settings: the main configuration file, a per-user data directory,
 * and named profiles kept as export files in the data directory's profiles folder. Config and data
 * locations are picked by platform, with the charles.config and charles.data system properties
 * taking precedence and a leading ~ expanded to user.home. Loading falls back from a candidate
 * config file to charles.config in the working directory and then to a new configuration seeded
 * from legacy properties, while saving always targets the first candidate. Profile names are
 * encoded into file names on write and decoded when listed, and "default" is reserved for delete
 * and rename.
 */
package com.proxy.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;
import com.xk72.charles.lib.ErrorMessages;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.charles.nativesupport.NativeLibrary;
import com.xk72.charles.nativesupport.NativeUtils;
import com.xk72.util.FileUtils;
import com.xk72.util.ConfigFileIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ConfigurationManager {
    private static final Logger LOG = Logger.getLogger("com.xk72.charles.ConfigurationManager");
    /**
     * The Windows suffixes are appended to APPDATA, and paths starting with ~ are resolved against
     * user.home by expandHome.
     */
    private static final String HOME_CONFIG = "~/.charles.config";
    private static final String WINDOWS_CONFIG_SUFFIX = "\\Charles\\charles.config";
    private static final String MAC_USER_PREFS = "~/Library/Preferences/com.xk72.charles.config";
    private static final String MAC_SYSTEM_PREFS = "/Library/Preferences/com.xk72.charles.config";
    private static final String HOME_DATA_DIR = "~/.charles";
    private static final String WINDOWS_DATA_SUFFIX = "\\Charles\\data";
    private static final String MAC_USER_DATA_DIR = "~/Library/Application Support/Charles/";
    private static final String MAC_SYSTEM_DATA_DIR = "/Library/Application Support/Charles/";
    private static final String PROFILE_SUFFIX = ".cfg.xml";
    private static String currentProfileName = "default";
    /**
     * Evaluated during class initialisation, so first use of the class already resolves and caches
     * the data directory; dataDirCache has no initializer of its own, so the value cached here is
     * not reset afterwards.
     */
    private static final File profilesDir = new File(new File(ConfigurationManager.getDataDirectory()), "profiles");
    private static String dataDirCache;

    /**
     * Drops the last eight characters (the suffix) and decodes the rest, so work.cfg.xml yields
     * the decoded form of work; a name shorter than the suffix makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private static String profileNameOf(File profileFile) {
        String name = profileFile.getName();
        int extStart = name.length() - PROFILE_SUFFIX.length();
        return ErrorMessages.decodeFileName(name.substring(0, extStart));
    }

    /**
     * A null name maps straight to default.cfg.xml; any other name is encoded by encodeFileName
     * before the suffix is added, the counterpart of the decoding in profileNameOf.
     */
    private static File profileFileOf(String profileName) {
        if (profileName == null) {
            return new File(profilesDir, "default.cfg.xml");
        }
        return new File(profilesDir, ErrorMessages.encodeFileName(profileName, false) + PROFILE_SUFFIX);
    }

    /**
     * The charles.data property wins; then on Windows APPDATA plus \Charles\data (or ~/.charles
     * when APPDATA is unset); then the macOS Application Support folder; else ~/.charles. For
     * example APPDATA set to D:\Roaming gives D:\Roaming\Charles\data.
     */
    public static String getDataDirectory() {
        if (dataDirCache != null) {
            return dataDirCache;
        }
        String resolved;
        if (System.getProperty("charles.data") != null) {
            resolved = expandHome(System.getProperty("charles.data"));
        } else if (NativeLibrary.isWindows()) {
            String appDir;
            appDir = getEnvironmentVariable("APPDATA");
            if (appDir != null) {
                resolved = appDir + WINDOWS_DATA_SUFFIX;
            } else {
                resolved = expandHome(HOME_DATA_DIR);
            }
        } else if (MacOSManager.isAvailable()) {
            resolved = expandHome(MAC_USER_DATA_DIR);
        } else {
            resolved = expandHome(HOME_DATA_DIR);
        }
        // The cache is filled before the writability check and later calls return early, so the
        // check and its error dialog happen only on the resolving call, and the path is returned
        // even when it is not writable.
        dataDirCache = resolved;
        String path = resolved;
        if (!FileUtils.ensureWritableDirectory(new File(path))) {
            CharlesContext.getInstance().error("Error Accessing Application Data", "Unable to write to " + path + "\n\nCheck that Charles has write permissions to this directory.  Various features in Charles such as Profile management and SSL Proxying will not work correctly.");
        }
        return dataDirCache;
    }

    private static void checkWritable(String candidate) {
        File dataDir = new File(candidate);
        if (!FileUtils.ensureWritableDirectory(dataDir)) {
            CharlesContext.getInstance().error("Error Accessing Application Data", "Unable to write to " + candidate + "\n\nCheck that Charles has write permissions to this directory.  Various features in Charles such as Profile management and SSL Proxying will not work correctly.");
        }
    }

    private static String resolveDataDirectory() {
        if (System.getProperty("charles.data") != null) {
            return expandHome(System.getProperty("charles.data"));
        }
        if (NativeLibrary.isWindows()) {
            String appData = getEnvironmentVariable("APPDATA");
            if (appData != null) {
                return appData + WINDOWS_DATA_SUFFIX;
            }
        } else if (MacOSManager.isAvailable()) {
            return expandHome(MAC_USER_DATA_DIR);
        }
        return expandHome(HOME_DATA_DIR);
    }

    /**
     * System.getenv can throw, for instance a SecurityException under a security manager; any
     * Throwable falls back to the native lookup.
     */
    private static String getEnvironmentVariable(String name) {
        try {
            return System.getenv(name);
        } catch (Throwable t) {
            return NativeUtils.getEnv(name);
        }
    }

    /**
     * Machine-wide location: on Windows ALLUSERSAPPDATA, else ALLUSERSPROFILE, plus \Charles\data;
     * /etc/charles on Linux, checked before macOS. Returns null on other platforms and on Windows
     * when both variables are unset; the directory is neither created nor checked here.
     */
    public static String getSystemDataDirectory() {
        String baseDir = null;
        if (NativeLibrary.isWindows()) {
            String windowsBaseDir = getEnvironmentVariable("ALLUSERSAPPDATA");
            if (windowsBaseDir == null) {
                windowsBaseDir = getEnvironmentVariable("ALLUSERSPROFILE");
            }
            if (windowsBaseDir != null) {
                baseDir = windowsBaseDir + WINDOWS_DATA_SUFFIX;
            }
        } else if (NativeLibrary.isLinux()) {
            baseDir = "/etc/charles";
        } else if (MacOSManager.isAvailable()) {
            baseDir = MAC_SYSTEM_DATA_DIR;
        }
        return baseDir;
    }

    static void saveConfiguration(CharlesConfiguration configuration) throws IOException {
        // findConfigFile(false) always gives the first candidate, so saving targets the
        // highest-priority location even when loading read a lower one such as the macOS system
        // preferences file.
        File configFile = new File(ConfigurationManager.findConfigFile(false));
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("SAVE CONFIG: " + configFile.getAbsolutePath());
        }
        try {
            FileUtils.writeFile(configFile, new ConfigurationStreamWriter(configuration));
        }
        catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to save Charles configuration: " + e, e);
            throw e;
        }
    }

    static void saveProfile(CharlesConfiguration configuration, String profileName, boolean overwrite) throws IOException {
        File profileFile = ConfigurationManager.profileFileOf(profileName);
        // With overwrite false an existing file stops the save before anything is written; the
        // profiles folder, which may not exist on a first save, is ensured only after this check.
        if (!overwrite && profileFile.exists()) {
            throw new IOException("Not permitted to overwrite existing profile " + profileName);
        }
        FileUtils.ensureWritableDirectory(profilesDir);
        try {
            FileUtils.writeFile(ConfigurationManager.profileFileOf(profileName), new ConfigurationFileWriter(configuration));
        }
        catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to save Charles profile - " + profileName + ": " + e, e);
            throw e;
        }
    }

    /**
     * Exports only the profile sections, then clears the startup, user interface and gist
     * integration sections so they are not carried in a profile; ConfigurationFileWriter writes
     * this result.
     */
    static CharlesExport createExport(CharlesConfiguration configuration) {
        CharlesExport export = new CharlesExport();
        ConfigurationImportExport.exportConfiguration(configuration, export, Arrays.asList(ConfigurationImportExport.getInstance().getProfileSections()));
        export.setStartupConfiguration(null);
        export.setUserInterfaceConfiguration(null);
        export.setGistIntegrationConfiguration(null);
        return export;
    }

    /**
     * The first existing candidate file is read, or the first candidate when none exists; init()
     * runs on whichever configuration is finally chosen.
     */
    static CharlesConfiguration loadConfiguration() {
        String configPath = ConfigurationManager.findConfigFile(true);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("LOAD CONFIG: " + new File(configPath).getAbsolutePath());
        }
        CharlesConfiguration config = ConfigurationManager.readConfigFile(new File(configPath));
        // Only a successfully read primary file is backed up, once per version name: an existing
        // backup is left untouched and a failed copy is only logged.
        if (config != null) {
            File configFile = new File(configPath);
            File backupDir = new File(ConfigurationManager.getDataDirectory(), "backup");
            File backupFile = new File(backupDir, "charles-" + CharlesContext.getInstance().getVersionName() + "-backup.config");
            if (!backupFile.exists()) {
                backupFile.getParentFile().mkdirs();
                try {
                    FileUtils.copy(new FileInputStream(configFile), new FileOutputStream(backupFile));
                }
                catch (IOException e) {
                    LOG.log(Level.WARNING, "Failed to backup config file: " + e, e);
                }
            }
        }
        if (config == null) {
            // Relative path, so this reads charles.config from the current working directory.
            config = ConfigurationManager.readConfigFile(new File("charles.config"));
        }
        if (config == null) {
            config = new CharlesConfiguration();
            // The path comes from the charles.properties system property, else charles.properties
            // in the working directory; a missing file is silently skipped and other read errors
            // are logged, leaving the new configuration as constructed.
            String legacyPath = System.getProperty("charles.properties");
            if (legacyPath == null) {
                legacyPath = "charles.properties";
            }
            Properties legacyProperties = new Properties();
            try {
                legacyProperties.load(new FileInputStream(legacyPath));
                config.loadLegacyProperties(legacyProperties);
            }
            catch (FileNotFoundException e) {
            }
            catch (IOException e) {
                LOG.log(Level.WARNING, "Error loading old charles.properties file", e);
            }
        }
        config.init();
        return config;
    }

    /**
     * The list is never empty, since it holds either the charles.config property path or at least
     * ~/.charles.config, so get(0) cannot fail.
     */
    private static String findConfigFile(boolean checkPath) {
        List<String> candidates = ConfigurationManager.configCandidates();
        if (checkPath) {
            for (String path : candidates) {
                File file;
                if (!(file = new File(path)).exists()) continue;
                return path;
            }
            return candidates.get(0);
        }
        return candidates.get(0);
    }

    private static List<String> configCandidates() {
        ArrayList<String> candidates;
        candidates = new ArrayList<String>();
        // The property replaces the whole search list. On macOS the order is user preferences,
        // system preferences, then ~/.charles.config; on Windows with APPDATA set it is
        // APPDATA\Charles\charles.config then ~/.charles.config.
        if (System.getProperty("charles.config") != null) {
            candidates.add(ConfigurationManager.expandHome(System.getProperty("charles.config")));
        } else {
            String appData;
            if (NativeLibrary.isWindows()) {
                appData = ConfigurationManager.getEnvironmentVariable("APPDATA");
                if (appData != null) {
                    candidates.add(appData + WINDOWS_CONFIG_SUFFIX);
                }
            } else if (MacOSManager.isAvailable()) {
                candidates.add(ConfigurationManager.expandHome(MAC_USER_PREFS));
                candidates.add(ConfigurationManager.expandHome(MAC_SYSTEM_PREFS));
            }
            candidates.add(ConfigurationManager.expandHome(HOME_CONFIG));
        }
        return candidates;
    }

    /**
     * Only a leading ~ is replaced, so ~/.charles becomes user.home followed by /.charles; other
     * paths come back unchanged.
     */
    private static String expandHome(String path) {
        if (path.startsWith("~")) {
            return System.getProperty("user.home") + path.substring(1);
        }
        return path;
    }

    /**
     * Returns null both when the file is missing and when reading or the cast fails, so the caller
     * moves on to its next source; only failures other than a missing file are logged.
     */
    private static CharlesConfiguration readConfigFile(File configFile) {
        try {
            return (CharlesConfiguration) ConfigFileIO.read(configFile);
        }
        catch (FileNotFoundException e) {
            return null;
        }
        catch (Exception e) {
            LOG.log(Level.WARNING, "Error loading charles XML configuration", e);
            return null;
        }
    }

    private static void backupConfigFile(File configFile) {
        File backupDir = new File(ConfigurationManager.getDataDirectory(), "backup");
        File backupFile = new File(backupDir, "charles-" + CharlesContext.getInstance().getVersionName() + "-backup.config");
        if (backupFile.exists()) {
            return;
        }
        backupFile.getParentFile().mkdirs();
        try {
            FileUtils.copy(new FileInputStream(configFile), new FileOutputStream(backupFile));
        }
        catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to backup config file: " + e, e);
        }
    }

    /**
     * Throws FileNotFoundException unless the path is a regular file; otherwise the options
     * listOptions reports for the export are imported into the given configuration in place.
     */
    static void loadProfile(String profileName, CharlesConfiguration configuration) throws FileNotFoundException {
        ConfigurationImportExport importExport;
        File profileFile = ConfigurationManager.profileFileOf(profileName);
        if (profileFile.isFile()) {
            importExport = ConfigurationImportExport.getInstance();
            CharlesExport export = importExport.readExport(profileFile);
            ConfigurationImportExport.importConfiguration(export, configuration, importExport.listOptions(export));
        } else {
            throw new FileNotFoundException("Unable to find profile file: " + profileFile.getAbsolutePath());
        }
    }

    static void deleteProfile(String profileName) throws IOException {
        // Null is refused too, since profileFileOf would map it to default.cfg.xml.
        if (profileName == null || "default".equals(profileName)) {
            throw new IOException("Cannot delete the default profile");
        }
        File profileFile = ConfigurationManager.profileFileOf(profileName);
        // delete also returns false for a missing file, so deleting an unknown profile throws.
        if (!profileFile.delete()) {
            throw new IOException("Failed to delete " + profileName);
        }
    }

    static void renameProfile(String oldName, String newName) throws IOException {
        if (oldName == null || "default".equals(oldName)) {
            throw new IOException("Cannot rename the default profile");
        }
        if (newName == null || "default".equals(newName)) {
            throw new IOException("Cannot rename the default profile");
        }
        // An existing target stops the rename before the old file is touched; a false result from
        // renameTo becomes an IOException.
        File newFile = ConfigurationManager.profileFileOf(newName);
        if (newFile.exists()) {
            throw new IOException("Failed to rename " + oldName + " as a profile with name " + newName + " already exists.");
        }
        File oldFile = ConfigurationManager.profileFileOf(oldName);
        if (!oldFile.renameTo(newFile)) {
            throw new IOException("Failed to rename " + oldName);
        }
    }

    /**
     * default always comes first even without a file, followed by one decoded name per file the
     * filter accepts, in listFiles order, which is unspecified; a missing profiles folder yields
     * just default.
     */
    static List<String> listProfiles() {
        File[] profileFiles = profilesDir.isDirectory() ? profilesDir.listFiles(new ProfileFileFilter()) : new File[]{};
        ArrayList<String> profileNames = new ArrayList<String>();
        profileNames.add("default");
        for (File profileFile : profileFiles) {
            profileNames.add(ConfigurationManager.profileNameOf(profileFile));
        }
        return profileNames;
    }
}
