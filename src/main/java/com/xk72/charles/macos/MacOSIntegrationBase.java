/*
 * Connects the application to macOS: it switches the system proxy settings through MacOSNative,
 * registers app-level event listeners and adds full-screen support to windows. enableProxies first
 * makes sure the native proxy helper is available, offering to install it if not, then takes a
 * snapshot of the current proxy settings and applies the new ones; disable puts that snapshot
 * back. The enabled flag lives in proxyEnabled, and every change is announced to listeners as the
 * "proxyEnabled" property. Full-screen handling uses reflection on com.apple.eawt classes, and any
 * failure there is logged rather than thrown.
 */
package com.xk72.charles.macos;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.StartupConfiguration;

import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

public class MacOSIntegrationBase implements MacOSIntegration {

   static final Logger LOG = Logger.getLogger("com.xk72.charles.macos.MacOSImpl");

   /**
    * Opaque settings snapshot from MacOSNative.dumpProxies. It is captured on the first enable and
    * never cleared here, so every later disable restores the settings from before that first
    * enable.
    */
   private String savedProxies;
   private boolean proxyEnabled;

   /**
    * Events from this support carry the MacOSIntegrationBase class object as their source, not the
    * instance.
    */
   private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(MacOSIntegrationBase.class);

   @Override
   public final synchronized void addChangeListener(PropertyChangeListener listener) {
      changeSupport.addPropertyChangeListener(listener);
   }

   @Override
   public final synchronized void addNamedPropertyListener(String name, PropertyChangeListener listener) {
      changeSupport.addPropertyChangeListener(name, listener);
   }

   @Override
   public final boolean isEnabled() {
      return proxyEnabled;
   }

   private void setProxyEnabled(boolean proxyEnabled) {
      this.proxyEnabled = proxyEnabled;
      // The old value is given as the opposite of the new one, so an event fires on every call,
      // even when the state has not actually changed.
      changeSupport.firePropertyChange("proxyEnabled", !proxyEnabled, proxyEnabled);
   }

   @Override
   public final boolean isActive() {
      // Case-insensitive substring test; for example "Mac OS X" lowercases to "mac os x", which
      // contains "mac".
      final String str = System.getProperty("os.name").toLowerCase();
      return str.indexOf("mac") != -1;
   }

   @Override
   public final SystemListenerHolder createSystemListener(AppVisibilityCallbacks callbacks) {
      AppHiddenDelegate listener = new AppHiddenDelegate(this, callbacks);

      final SystemListenerHolder result = new SystemListenerHolder(listener);
      final Desktop desktop = Desktop.getDesktop();
      // The caller keeps the returned holder so the same listener object can be removed later
      // through setSystemListener.
      desktop.addAppEventListener(result.getListener());

      return result;
   }

   @Override
   public final void setSystemListener(SystemListenerHolder listeners) {
      // Unregisters the listener inside the holder from the Desktop.
      Desktop.getDesktop().removeAppEventListener(listeners.getListener());
   }

   private boolean testProxyHelper() {
      try {
         // Waits at most 5 seconds for the native check. A false or null answer, or a timeout,
         // leads to the install prompt; an execution failure or interruption returns false without
         // asking.
         Boolean b = MacOSNative.isProxyHelperAvailable().get(5, TimeUnit.SECONDS);
         if (Boolean.TRUE.equals(b)) {
            return true;
         }
         return configureProxyHelper();
      } catch (ExecutionException | InterruptedException e) {
         LOG.log(Level.SEVERE, "macOS testProxyHelper failed", e);
         return false;
      } catch (TimeoutException e) {
         LOG.info("Timed out testing if the proxy helper is available");
         return configureProxyHelper();
      }
   }

   private static boolean configureProxyHelper() {
      int i = CharlesContext.getInstance().options("Automatic macOS Proxy Configuration",
            "Charles can automatically configure your Network Settings for use with Charles. This requires that you grant privileges to" +
                  " the Charles Proxy Settings application. You only need to do this once. Would you like to do this now?",
            "Allow automatic macOS proxy configuration", 0, new String[]{
                  "Grant Privileges",
                  "Not Yet"
            }, "Grant Privileges");
      // options returns the index of the chosen button, and index 0 is "Grant Privileges".
      if (i == 0) {
         try {
            LOG.info("Installing macOS Proxy Helper");
            MacOSNative.installProxyHelper();
            LOG.info("Installed macOS Proxy Helper");
            try {
               // Short pause after installing before reporting success; an interruption only ends
               // the pause early.
               Thread.sleep(1000);
            } catch (InterruptedException ignored) {

            }
            return true;
         } catch (MacOSNative.MacOSProxyHelperException e) {
            CharlesContext.getInstance().error("Automatic macOS Proxy Configuration", e.getMessage());
            return false;
         }
      } else {
         // Declining turns off enable-at-startup and saves the configuration, telling the user
         // only when the setting was on before.
         if (CharlesContext.getInstance().getConfiguration().getProxyConfiguration().getMacOSXConfiguration().isEnableAtStartup()) {
            CharlesContext.getInstance().info("Automatic macOS Proxy Configuration",
                  "Automatic macOS proxy configuration has now been turned off. You can turn this back on in the Proxy Settings in the Proxy menu.");
            CharlesContext.getInstance().getConfiguration().getProxyConfiguration().getMacOSXConfiguration().setEnableAtStartup(false);
            CharlesContext.getInstance().saveConfig();
         }
         return false;
      }
   }

   private static String joinProxyList(List<String> proxyList) {
      if (proxyList != null && !proxyList.isEmpty()) {
         StringBuffer buffer = new StringBuffer();
         for (int i = 0; i < proxyList.size(); i++) {
            buffer.append(proxyList.get(i));
            buffer.append(' ');
         }
         // Drops the trailing space; for example ["localhost", "*.local"] becomes "localhost
         // *.local".
         return buffer.substring(0, buffer.length() - 1);
      } else {
         return "";
      }
   }

   @Override
   public final void enableProxies(int httpPort, int socksPort, List<String> httpExceptions) {
      if (!testProxyHelper()) {
         LOG.log(Level.INFO, "macOS Proxy helper not available, so cannot enable macOS proxies");
         setProxyEnabled(false);
         return;
      }
      // The snapshot is taken only once. If it cannot be taken, the system proxies are left
      // untouched and the flag is reported as false.
      if (savedProxies == null) {
         if (!saveProxies()) {
            setProxyEnabled(false);
            return;
         }
      }
      try {
         httpExceptions = addOnePasswordBypassRules(httpExceptions);
         // Blocks until the native call finishes; a failure leaves proxies reported as disabled.
         MacOSNative.enableProxies(httpPort, socksPort, joinProxyList(httpExceptions)).get();
         setProxyEnabled(true);
      } catch (ExecutionException | InterruptedException e) {
         LOG.log(Level.WARNING, e.toString(), e);
         setProxyEnabled(false);
      }
   }

   private List<String> addOnePasswordBypassRules(List<String> httpExceptions) {
      // Works on a copy, so the caller's list is never changed; a null list is treated as empty.
      List<String> result = new ArrayList<String>();
      if (httpExceptions != null) {
         result.addAll(httpExceptions);
      }
      // When a known application bundle is present, a fixed set of loopback host:port entries is
      // added to the bypass list.
      if (isOnePasswordInstalled()) {
         LOG.info("Found 1Password, adding proxy bypass rules to avoid interfering with 1Password browser extensions");
         result.add("127.0.0.1:6258");
         result.add("127.0.0.1:6263");
         result.add("127.0.0.1:10191");
         result.add("127.0.0.1:14821");
         result.add("127.0.0.1:24861");
         result.add("127.0.0.1:25007");
         result.add("127.0.0.1:38151");
         result.add("127.0.0.1:46360");
         result.add("127.0.0.1:49801");
         result.add("127.0.0.1:55730");
         result.add("127.0.0.1:59483");
      }
      return result;
   }

   private static boolean isOnePasswordInstalled() {
      // Checks versioned and unversioned bundle names in both /Applications and the user's
      // ~/Applications; the first match stops the search.
      return new File("/Applications/1Password 7.app").exists() ||
            new File("/Applications/1Password 6.app").exists() ||
            new File("/Applications/1Password 5.app").exists() ||
            new File("/Applications/1Password 4.app").exists() ||
            new File("/Applications/1Password.app").exists() ||
            new File(System.getProperty("user.home") + "/Applications/1Password 7.app").exists() ||
            new File(System.getProperty("user.home") + "/Applications/1Password 6.app").exists() ||
            new File(System.getProperty("user.home") + "/Applications/1Password 5.app").exists() ||
            new File(System.getProperty("user.home") + "/Applications/1Password 4.app").exists() ||
            new File(System.getProperty("user.home") + "/Applications/1Password.app").exists();
   }

   /**
    * Save existing Proxy configurations. Returns true if successful.
    */
   private boolean saveProxies() {
      try {
         String blob = MacOSNative.dumpProxies().get();
         // A null result from the native dump counts as a failure, and savedProxies stays null.
         if (blob != null) {
            savedProxies = blob;
            return true;
         } else {
            LOG.severe("Failed to save macOS proxies");
            return false;
         }
      } catch (ExecutionException | InterruptedException e) {
         LOG.log(Level.SEVERE, "macOS saveProxies failed", e);
         return false;
      }
   }

   @Override
   public final void disable() {
      // Acts only when a snapshot exists and proxies are on. If the restore returns false or
      // throws, proxyEnabled stays true, so a later disable call tries again.
      if (savedProxies != null) {
         if (proxyEnabled) {
            try {
               LOG.info("Restoring proxy settings");
               Boolean b = MacOSNative.restoreProxies(savedProxies).get();
               if (Boolean.TRUE.equals(b)) {
                  setProxyEnabled(false);
               } else {
                  LOG.log(Level.WARNING, "Failed to restore macOS proxies");
               }
            } catch (ExecutionException | InterruptedException e) {
               LOG.log(Level.WARNING, e.toString(), e);
            }
         }
      }
   }

   @Override
   public final void configureWindow(Window window, StartupConfiguration startupConfiguration) {
      try {
         // Looked up by reflection, so if the class or method is not there the exception is caught
         // below and only logged.
         final Class<?> fullScreenUtilities = Class.forName("com.apple.eawt.FullScreenUtilities");
         final Method setWindowCanFullScreen = fullScreenUtilities.getMethod("setWindowCanFullScreen", Window.class, Boolean.TYPE);
         setWindowCanFullScreen.invoke(fullScreenUtilities, window, Boolean.TRUE);

         final Class<?> fullScreenListener = Class.forName("com.apple.eawt.FullScreenListener");

         // Dynamic implementation of the listener interface that records full-screen transitions
         // in the startup configuration, so the state can be restored on the next launch. It
         // ignores other callbacks and returns null, which suits void listener methods.
         final Object fullScreenListenerImpl = Proxy.newProxyInstance(fullScreenListener.getClassLoader(), new Class[]{ fullScreenListener }, (proxy, method, args) -> {
            switch (method.getName()) {
               case "windowEnteredFullScreen":
                  startupConfiguration.setFullscreen(true);
                  break;
               case "windowExitedFullScreen":
                  startupConfiguration.setFullscreen(false);
                  break;
            }
            return null;
         });

         final Method addFullScreenListener = fullScreenUtilities.getMethod("addFullScreenListenerTo", Window.class, fullScreenListener);
         addFullScreenListener.invoke(fullScreenUtilities, window, fullScreenListenerImpl);

         if (startupConfiguration.isFullscreen()) {
            // Restore the saved fullscreen state later on the event thread
            SwingUtilities.invokeLater(new WindowActivationTask(this, window));
         }
      } catch (Throwable t) {
         LOG.log(Level.WARNING, "Failed to enable fullscreen mode", t);
      }
   }

   @Override
   public final Action createWindowAction(Window window) {
      // Each use of the action asks the system to switch the window into or out of full screen.
      return new AbstractAction("Toggle Full Screen") {
         @Override
         public void actionPerformed(ActionEvent e) {
            toggleFullScreen(window);
         }
      };
   }

   static void toggleFullScreen(Window window) {
      try {
         // Gets the shared Application object by reflection, then calls its
         // requestToggleFullScreen for the window; any failure is logged.
         Class<?> class_application = Class.forName("com.apple.eawt.Application");
         Method method_getApplication = class_application.getMethod("getApplication");
         Object application = method_getApplication.invoke(null);

         Method method_requestToggleFullScreen = application.getClass().getMethod("requestToggleFullScreen", Window.class);
         method_requestToggleFullScreen.invoke(application, window);
      } catch (Throwable t) {
         LOG.log(Level.WARNING, "Failed to toggle fullscreen mode", t);
      }
   }

}
