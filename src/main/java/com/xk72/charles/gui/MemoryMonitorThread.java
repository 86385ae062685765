/*
 * Runs a low-priority loop every two seconds that writes used and maximum heap to the frame's
 * memory label. When free headroom is under 20 percent, it forces a collection and checks again.
 * If headroom is still low, it stops recording by clearing the proxy session and posts a status
 * message.
 */
package com.xk72.charles.gui;

import com.xk72.charles.model.Session;

class MemoryMonitorThread extends Thread {
  private static final long MEGABYTE = 1024L * 1024L;

  private CharlesFrame frame;

  public MemoryMonitorThread(CharlesFrame frame) {
    super(MemoryMonitorThread.class.getName());
    this.frame = frame;
    setPriority(Thread.MIN_PRIORITY);
  }

  public void run() {
    while (true) {
      Runtime runtime = Runtime.getRuntime();
      long totalMemory = runtime.totalMemory();
      // If maxMemory is missing, total heap stands in as the maximum and the low-memory check is
      // skipped.
      long max = totalMemory;
      boolean supported = true;
      try {
        max = runtime.maxMemory();
      }
      catch (NoSuchMethodError e) {
        supported = false;
      }
      long free = runtime.freeMemory();

      frame.memoryIndicatorLabel.setText(Math.round((totalMemory - free) / (double) MEGABYTE) + "MB of " + Math.round(max / (double) MEGABYTE) + "MB");

      if (supported) {
        // Headroom is unallocated heap plus free allocated heap; e.g. max 1024MB, total 900MB and
        // free 50MB give 174MB, which is 16 percent, so a collection runs.
        long freeMemory = (max - totalMemory) + free;
        long percent = (freeMemory * 100) / max;
        if (percent < 20) {
          runtime.gc();
          freeMemory = (max - totalMemory) + runtime.freeMemory();
          percent = (freeMemory * 100) / max;
          if ((percent < 20) && frame.ctx.getProxyManager().getSession() != null) {
            frame.ctx.getProxyManager().setSession((Session) null);
            frame.sendStatusMessage("Charles is running low on memory. Recording has been stopped. Please clear the session to free memory and continue recording.");
          }
        }
      }

      try {
        //noinspection BusyWait
        sleep(2000L);
      }
      catch (InterruptedException e) {
        // ignore
      }
    }
  }
}
