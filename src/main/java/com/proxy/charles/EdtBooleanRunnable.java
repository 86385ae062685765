/*
 * Runnable that stores the boolean returned by the guard's context exit(0, true) call in slot 0 of
 * the shared array.
 */
package com.proxy.charles;

final class EdtBooleanRunnable implements Runnable {
  private boolean [] result;
  private EdtSignalGuard owner;
  EdtBooleanRunnable(EdtSignalGuard guard, boolean [] resultHolder) {
    owner = guard;
    result = resultHolder;
  }

  @Override
  public final void run() {
    result[0] = owner.context.exit(0, true);
  }
}
