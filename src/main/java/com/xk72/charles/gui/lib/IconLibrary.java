/*
 * Loads icons from the classpath under /icons/<type>/, trying PNG before GIF, and caches each icon
 * it finds by name plus type. When MacOSManager reports that it is unavailable, an @2x sibling
 * file is combined with the base image into one multi-resolution image. Tree icons use the bold
 * set when the component has a dark appearance. toGrayIcon derives a grayed copy of an icon.
 */
package com.xk72.charles.gui.lib;

import com.proxy.charles.ImageUtils;
import com.xk72.charles.macos.MacOSManager;

import java.awt.Toolkit;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class IconLibrary {
    /**
     * Brightening gray filter at 50 percent, applied by toGrayIcon.
     */
    private static final GrayFilter grayFilter = new GrayFilter(true, 50);
    /**
     * Accessed through the synchronized getters. Icons that are not found are never stored, so
     * each lookup of a missing icon searches the classpath again.
     */
    private static Map<String, ImageIcon> iconCache = new HashMap<String, ImageIcon>();

    public static synchronized ImageIcon getTreeIcon(String iconName, JComponent component) {
        boolean dark = DarkModeSupport.isDarkAppearance(component);
        return getIcon(iconName, dark ? "treebold" : "tree");
    }

    public static synchronized ImageIcon getIcon(String iconName, String type) {
        ImageIcon icon = iconCache.get(iconName + type);
        if (icon != null) {
            return icon;
        }

        icon = loadIconResource(iconName, type, "png");
        if (icon == null) {
            icon = loadIconResource(iconName, type, "gif");
        }

        if (icon != null) {
            iconCache.put(iconName + type, icon);
        }

        return icon;
    }

    private static ImageIcon loadIconResource(String iconName, String type, String extension) {
        String n = "/icons/" + type + "/" + iconName + "." + extension;
        return loadImage(n);
    }

    private static String retinaPath(String path) {
        int i = path.lastIndexOf('.');
        return i != -1 ? path.substring(0, i) + "@2x" + path.substring(i) : path + "@2x";
    }

    private static boolean isMacOs() {
        return MacOSManager.isAvailable();
    }

    private static ImageIcon loadImage(String path) {
        URL url = IconLibrary.class.getResource(path);
        if (url != null) {
            // When MacOSManager.isAvailable() is false and an @2x sibling exists, both images are
            // combined into one multi-resolution image. Otherwise the plain URL is used.
            if (!MacOSManager.isAvailable()) {
                final String retinaPath = retinaPath(path);
                final URL retinaUrl = IconLibrary.class.getResource(retinaPath);
                if (retinaUrl != null) {
                    return new ImageIcon(ImageUtils.createMultiResolutionImage(
                            Toolkit.getDefaultToolkit().getImage(url),
                            Toolkit.getDefaultToolkit().getImage(retinaUrl)
                    ));
                }
            }

            return new ImageIcon(url);
        } else {
            return null;
        }
    }

    public static Icon toGrayIcon(Icon icon) {
        if (!(icon instanceof ImageIcon)) {
            // Only an ImageIcon can be filtered; any other icon yields null, so callers must
            // handle that case.
            return null;
        } else {
            return new ImageIcon(ImageUtils.filterImage(((ImageIcon) icon).getImage(), grayFilter));
        }
    }
}
