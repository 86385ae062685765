package com.xk72.charles.mozilla;

import java.io.File;

/**
 * This monitor thread checks for the existence of the port files used to
 * communicate with the Charles extension in Firefox. If none of the port
 * files exists any more, this thread clears the enabled property of
 * MozillaProxySettings and notifies its listeners.
 */
public final class ExtensionMonitor extends Thread {
   /**
    * Fixed when the monitor is built; profiles found later are not watched.
    */
   private final File[] portFiles;

   public ExtensionMonitor() {
      super("MozillaProxySettings Monitor");
      setPriority(MIN_PRIORITY);
      setDaemon(true);
      this.portFiles = MozillaProxySettings.getPortFiles();
   }

   /**
    * Polls once a second; enabled is cleared only when every watched port file is gone, so one
    * remaining file keeps proxying on.
    */
   public final void run() {
      try {
         while (true) {
            if (MozillaProxySettings.enabled) {
               boolean exists = false;
               for (File file : portFiles) {
                  if (file.exists()) {
                     exists = true;
                     break;
                  }
               }
               if (!exists) {
                  MozillaProxySettings.enabled = false;
                  MozillaProxySettings.propertyChangeSupport.firePropertyChange(
                        "enabled", true, MozillaProxySettings.enabled);
               }
            }

            try {
               Thread.sleep(1000L);
            } catch (InterruptedException ie) {
               // An interrupt ends the loop; the finally block still clears the monitor reference.
               break;
            }
         }
      } finally {
         MozillaProxySettings.clearMonitor();
      }
   }
}
