/*
 * Launcher entry point that hands its arguments unchanged to MainWithClassLoader.main.
 */
package com.xk72.charles.macos.gui;

import com.xk72.charles.gui.MainWithClassLoader;

public class Main extends MainWithClassLoader {

    public static void main(String[] args) throws Throwable {
        MainWithClassLoader.main(args);
    }
}
