/*
 * Turns proxy support on and off for Firefox profiles that contain the extension, by writing or
 * deleting a "charles_port" file in each such profile. enable checks that a profile location
 * exists and that at least one profile holds the extension, writes the ports and exclude list,
 * sets the shared static enabled flag, fires an "enabled" property change and starts an
 * ExtensionMonitor thread. Profiles come from the configured profile path if one is set, otherwise
 * from the platform's Firefox directory via profiles.ini or a directory scan; they are then
 * filtered to those holding the extension. The enabled flag and propertyChangeSupport are
 * package-visible so the monitor can clear the flag and notify listeners once the port files are
 * gone.
 */
package com.xk72.charles.mozilla;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.nativesupport.NativeLibrary;
import com.xk72.charles.nativesupport.NativeUtils;
import com.xk72.util.Desktop2;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Enables/disables proxy support in Firefox profiles. For each detected Firefox
 * profile containing the Charles extension this class writes a port file with
 * the proxy ports and the exclude list.
 * 
 * A Firefox profile is considered to be valid if it contains an extensions/{id}
 * directory/XPI file with the Charles Firefox extension's GUID
 */
public class MozillaProxySettings {
   private static final Logger LOG = Logger
         .getLogger(MozillaProxySettings.class.getName());

   private static final String FIREFOX_URL = "https://www.webdebugger.example/firefox";

   /**
    * ExtensionMonitor also writes this flag, setting it false when no port file remains.
    */
   static boolean enabled = false;

   /**
    * Listeners get "enabled" events from enable, disable and the monitor thread; the class object
    * is the event source because all state here is static.
    */
   static PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(
         MozillaProxySettings.class);

   /**
    * Guarded by the class lock in startMonitor and clearMonitor, so a new thread is started only
    * when no monitor is recorded.
    */
   private static ExtensionMonitor monitor;

   /**
    * Extension ID of the Charles Firefox extension.
    */
   private static final String EXTENSION_ID = "{3e9a3920-1b27-11da-8cd6-0800200c9a66}";

   public static void enable(int httpPort, int sslPort, List<String> excludeList) {
      if (!hasProfilePath()) {
         return;
      }

      if (!isInstalled())
         return;

      try {
         // isInstalled passed above, but the profiles are searched again here, so the null case is
         // still handled.
         File[] portFiles = getPortFiles();
         if (portFiles == null)
            throw new IOException("Cannot find installed Firefox extension");

         for (File portFile : portFiles) {
            // FileWriter replaces any earlier content of the port file, and the finally closes
            // each writer even if a write throws.
            PrintWriter out = new PrintWriter(new FileWriter(portFile));
            try {
               out.println(httpPort + " " + sslPort);
               out.println(join(excludeList));
            } finally {
               out.close();
            }
         }

         MozillaProxySettings.enabled = true;
         propertyChangeSupport.firePropertyChange("enabled", false,
               MozillaProxySettings.enabled);

         // Started only after the flag is set, because the monitor checks the port files only
         // while enabled is true.
         startMonitor();
      } catch (IOException ioe) {
         LOG.log(Level.WARNING, "MozillaProxySettings failed: " + ioe, ioe);
         MozillaProxySettings.enabled = false;
         propertyChangeSupport.firePropertyChange("enabled", true,
               MozillaProxySettings.enabled);
      }
   }

   /**
    * Synchronized with clearMonitor so the null check and assignment cannot interleave with an
    * exiting monitor clearing the field.
    */
   private static synchronized void startMonitor() {
      if (monitor == null) {
         monitor = new ExtensionMonitor();
         monitor.start();
      }
   }

   /**
    * Called from the monitor's finally block when its loop ends, so a later enable starts a fresh
    * thread.
    */
   public static synchronized void clearMonitor() {
      monitor = null;
   }

   /**
    * Appends every entry followed by a comma and then drops the last character; null or empty
    * gives "". Example: [a, b] builds "a,b," and returns "a,b".
    */
   private static String join(List<String> excludeList) {
      if (excludeList == null || excludeList.isEmpty())
         return "";
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < excludeList.size(); i++) {
         String entry = excludeList.get(i);
         sb.append(entry);
         sb.append(',');
      }
      return sb.substring(0, sb.length() - 1);
   }

   /**
    * Does nothing unless enabled; otherwise deletes the port files found now, ignores the delete
    * results and fires a true-to-false change. The monitor thread keeps running but skips its
    * checks while the flag is false.
    */
   public static void disable() {
      if (enabled) {
         File[] portFiles = getPortFiles();
         if (portFiles != null) {
            for (File portFile : portFiles) {
               portFile.delete();
            }
         }

         enabled = false;
         propertyChangeSupport.firePropertyChange("enabled", true, enabled);
      }
   }

   /**
    * Only builds a path inside each profile that has the extension and does not create the file;
    * returns null when no such profile is found.
    */
   static File[] getPortFiles() {
      File[] profiles = findProfiles();
      if (profiles != null) {
         File[] files = new File[profiles.length];
         for (int i = 0; i < profiles.length; i++) {
            files[i] = new File(profiles[i], "charles_port");
         }
         return files;
      }
      return null;
   }

   public static boolean isEnabled() {
      return enabled;
   }

   public static synchronized void addListener(PropertyChangeListener listener) {
      propertyChangeSupport.addPropertyChangeListener(listener);
   }

   private static synchronized void addNamedListener(String name,
         PropertyChangeListener listener) {
      propertyChangeSupport.addPropertyChangeListener(name, listener);
   }

   /**
    * True when a profile path is configured, even one that does not exist, or when a platform
    * Firefox directory is found.
    */
   private static boolean hasProfilePath() {
      ProxyConfiguration configuration = CharlesContext.getInstance()
            .getConfiguration().getProxyConfiguration();
      if (configuration.getFirefoxProfilePath() != null) {
         return true;
      }

      if (getFirefoxDir() == null)
         return false;

      return true;
   }

   public static boolean isInstalled() {
      return findProfiles() != null;
   }

   public static boolean isProfile(File path) {
      return findProfilesIn(path) != null;
   }

   /**
    * Returns null rather than an empty array when no candidate holds the extension, so callers
    * test only for null.
    */
   private static File[] findProfiles() {
      File[] files = getProfileCandidates();
      if (files == null)
         return null;

      List<File> profiles = new ArrayList<File>(files.length);
      for (File file : files) {
         if (hasCharlesExtension(file)) {
            profiles.add(file);
         }
      }
      if (profiles.isEmpty())
         return null;

      return profiles.toArray(new File[profiles.size()]);
   }

   /**
    * A configured profile path takes precedence, and the default Firefox directory is then not
    * searched at all.
    */
   private static File[] getProfileCandidates() {
      ProxyConfiguration configuration = CharlesContext.getInstance()
            .getConfiguration().getProxyConfiguration();
      if (configuration.getFirefoxProfilePath() != null) {
         return findProfilesIn(new File(configuration.getFirefoxProfilePath()));
      }
      return findDefaultProfiles();
   }

   private static File[] findDefaultProfiles() {
      File firefoxDir = getFirefoxDir();
      if (firefoxDir == null) {
         return null;
      }

      // A readable profiles.ini is the only source when present; the directory scan below runs
      // only without it, so an ini listing no valid profile gives null.
      File profilesIni = new File(firefoxDir, "profiles.ini");
      if (profilesIni.exists() && profilesIni.canRead()) {
         return readProfilesIni(firefoxDir, profilesIni);
      }

      File[] files;

      File profiles = new File(firefoxDir, "Profiles");
      if (profiles.exists()) {
         // Look for profiles under Firefox/Profiles
         files = profiles.listFiles(new ProfileFilter((byte) 0));
      } else {
         // Look for profiles under Firefox/
         files = firefoxDir.listFiles(new ProfileFilter((byte) 0));
      }

      if (files == null || files.length <= 0)
         return null;

      return files;
   }

   /**
    * Accepts the directory itself if it looks like a profile, otherwise its direct children that
    * do; nothing deeper is searched.
    */
   private static File[] findProfilesIn(File profileDir) {
      if (!profileDir.exists())
         return null;

      // The directory is itself a profile
      if (isProfileDirectory(profileDir)) {
         File[] files = new File[1];
         files[0] = profileDir;
         return files;
      }

      // Otherwise look for profiles inside the directory
      File[] files = profileDir.listFiles(new ProfileFilter((byte) 0));
      if (files == null || files.length <= 0)
         return null;

      return files;
   }

   /**
    * Scans key=value lines across all sections; each IsRelative value applies to every later Path
    * until another IsRelative changes it. Example: IsRelative=1 followed by
    * Path=Profiles/x.default resolves to firefoxDir/Profiles/x.default. Section headers and lines
    * without '=' are skipped, and a read error is logged and gives null.
    */
   private static File[] readProfilesIni(File firefoxDir, File profilesIni) {
      try {
         BufferedReader reader = new BufferedReader(new FileReader(profilesIni));
         try {
            boolean isRelative = false;
            List<File> profiles = new ArrayList<File>();
            String line = reader.readLine();
            while (line != null) {
               // Splits at the first '=', so a value that itself contains '=' is kept whole.
               int index = line.indexOf("=");
               if (index != -1) {
                  String key = line.substring(0, index);
                  String value = line.substring(index + 1);
                  if (key.equals("IsRelative")) {
                     isRelative = value.equals("1");
                  } else if (key.equals("Path")) {
                     File profileDir;
                     if (isRelative) {
                        profileDir = new File(firefoxDir, value);
                     } else {
                        profileDir = new File(value);
                     }

                     if (isProfileDirectory(profileDir)) {
                        profiles.add(profileDir);
                     }
                  }
               }
               line = reader.readLine();
            }

            if (profiles.isEmpty())
               return null;

            File[] files = new File[profiles.size()];
            profiles.toArray(files);
            return files;
         } finally {
            reader.close();
         }
      } catch (IOException ioe) {
         LOG.log(Level.WARNING, ioe.toString(), ioe);
      }
      return null;
   }

   private static File getFirefoxDir() {
      // On Windows, APPDATA\Mozilla\Firefox is tried first, with user.home plus "\Application
      // Data" used when APPDATA is unset, and a native lookup used if System.getenv throws. The
      // two Mac paths and then the Linux path are tried on every platform, in that order; the
      // first that exists is returned, or null.
      if (NativeLibrary.isWindows()) { // Windows
         String appData = null;
         try {
            appData = System.getenv("APPDATA");
         } catch (Throwable e) {
            appData = NativeUtils.getEnv("APPDATA");
         }
         if (appData == null) {
            appData = System.getProperty("user.home") + "\\Application Data";
         }

         File winFfDir = new File(appData + "\\Mozilla\\Firefox");
         if (winFfDir.exists()) {
            return winFfDir;
         }
      }

      // Mac
      File macFfDir = new File(System.getProperty("user.home")
            + "/Library/Application Support/Firefox");
      if (macFfDir.exists()) {
         return macFfDir;
      }
      macFfDir = new File(System.getProperty("user.home")
            + "/Library/Mozilla/Firefox");
      if (macFfDir.exists()) {
         return macFfDir;
      }

      // Linux
      File nixFfDir = new File(System.getProperty("user.home")
            + "/.mozilla/firefox");
      if (nixFfDir.exists()) {
         return nixFfDir;
      }

      return null;
   }

   /**
    * The extension counts as installed when extensions holds a directory named with the ID or a
    * file named with the ID plus ".xpi".
    */
   private static boolean hasCharlesExtension(File profileDir) {
      if (!profileDir.exists() || !profileDir.isDirectory()) {
         return false;
      }

      File extensionsDir = new File(profileDir, "extensions");
      if (!extensionsDir.exists() || !extensionsDir.isDirectory()) {
         return false;
      }

      File file = new File(extensionsDir, EXTENSION_ID);
      if (file.exists() && file.isDirectory())
         return true;

      file = new File(extensionsDir, EXTENSION_ID + ".xpi");
      if (file.exists())
         return true;

      return false;
   }

   /**
    * Looser than hasCharlesExtension: any directory with an extensions directory or an
    * extensions.ini file counts. ProfileFilter and readProfilesIni both rely on it.
    */
   static boolean isProfileDirectory(File profileDir) {
      if (!profileDir.exists() || !profileDir.isDirectory())
         return false;

      File extensionsDir = new File(profileDir, "extensions");
      if (extensionsDir.exists() && extensionsDir.isDirectory())
         return true;

      File extensionsIni = new File(profileDir, "extensions.ini");
      return extensionsIni.exists();
   }

   private static void openFirefoxPage() {
      Desktop2.browse(FIREFOX_URL);
   }
}
