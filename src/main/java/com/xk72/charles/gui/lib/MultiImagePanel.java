package com.xk72.charles.gui.lib;

import java.awt.FlowLayout;
import java.awt.Image;
import java.util.List;

import javax.swing.JPanel;

/**
 * Shows several images side by side, such as the sizes held in one icon file.
 */
public class MultiImagePanel extends JPanel {

    public MultiImagePanel() {
        super(new FlowLayout(FlowLayout.LEFT));
    }

    public void setImages(List<? extends Image> images) {
        // Replaces any earlier images. Components change after display, so revalidate and repaint
        // are needed.
        removeAll();
        for (Image image : images) {
            ImagePanel panel = new ImagePanel();
            panel.setImage(image);
            add(panel);
        }
        revalidate();
        repaint();
    }
}
