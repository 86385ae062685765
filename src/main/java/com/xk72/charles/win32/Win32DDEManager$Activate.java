package com.xk72.charles.win32;

import com.proxy.charles.CharlesContext;

import javax.swing.SwingUtilities;

public class Win32DDEManager$Activate implements Runnable {
   public static void main(String[] args) {
      // Launched with no arguments; bringing the window forward touches the GUI, so it is queued
      // onto the Swing event thread.
      SwingUtilities.invokeLater(new Win32DDEManager$Activate());
   }

   /**
    * Instances are made only by main.
    */
   private Win32DDEManager$Activate() {
   }

   @Override
   public void run() {
      // Runs on the Swing event thread.
      CharlesContext.getInstance().activate();
   }
}
