/*
 * Builds the splash window, stores it in the owner's splashWindow field, and makes it visible.
 */
package com.xk72.charles.gui;

final class SplashCreator implements Runnable {

    private CharlesGUIContext owner;

    SplashCreator(CharlesGUIContext owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.splashWindow = new SplashWindow();
        owner.splashWindow.setVisible(true);
    }

}
