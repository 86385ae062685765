package com.xk72.charles.gui.lib;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Shows one image at its own size.
 */
public class ImagePanel extends JComponent {
    private Image image;

    public void setImage(Image image) {
        this.image = image;
        revalidate();
        repaint();
    }

    /**
     * Decodes the image data with the toolkit, so any format it reads (GIF, JPEG, PNG) is shown.
     */
    public void setImage(byte[] data) {
        // ImageIcon loads the image before returning, so its size is known for layout; undecodable
        // data leaves the size unknown.
        setImage(new ImageIcon(data).getImage());
    }

    public Dimension getPreferredSize() {
        Insets insets = getInsets();
        // getWidth and getHeight return -1 while the size is unknown; that is clamped to 0.
        int width = image != null ? Math.max(image.getWidth(this), 0) : 0;
        int height = image != null ? Math.max(image.getHeight(this), 0) : 0;
        return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
    }

    protected void paintComponent(Graphics g) {
        // A non-opaque panel lets the parent's background show around the image.
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (image != null) {
            Insets insets = getInsets();
            g.drawImage(image, insets.left, insets.top, this);
        }
    }
}
