/*
 * Opens a session file and then brings the application forward, running on the Swing event thread.
 * main takes the file path from args[0] and queues one instance with invokeLater. The instance
 * asks the context's file manager to load the file. It reports an IOException both to the log and
 * as an "Open Failed" message to the user.
 */
package com.xk72.charles.win32;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.lib.ErrorMessages;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

public class Win32DDEManager$Execute implements Runnable {
   private final String filePath;
   public static void main(String[] args) {
      // args must hold at least one element; an empty array throws ArrayIndexOutOfBoundsException
      // before anything is queued.
      SwingUtilities.invokeLater(new Win32DDEManager$Execute(args[0]));
   }

   private Win32DDEManager$Execute(String filePath) {
      this.filePath = filePath;
   }

   @Override
   public void run() {
      try {
         CharlesContext.getInstance().getFileManager().loadSession(new File(this.filePath));
      } catch (IOException e) {
         Win32DDEManager.LOG.log(Level.WARNING, e.toString(), e);
         CharlesContext.getInstance().error("Open Failed", "Charles could not open this file due to the following error: " + ErrorMessages.describe(e));
      }

      // Runs after both a successful load and a handled IOException. Any other exception from
      // loadSession ends run before this call.
      CharlesContext.getInstance().activate();
   }
}
