package com.xk72.charles.gui.lib;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the size of an image from its header, without decoding the pixels.
 */
public class ImageInfo {
    private int width = -1;
    private int height = -1;

    /**
     * Leaves the info invalid when the stream is not an image of a format ImageIO reads.
     */
    public void read(InputStream in) throws IOException {
        // Reset first, so a failed or non-image read cannot leave the previous image's size
        // behind.
        width = -1;
        height = -1;
        ImageInputStream stream = ImageIO.createImageInputStream(in);
        // Null when ImageIO cannot make an image stream from the input.
        if (stream == null) {
            return;
        }
        try {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            // Only the first reader that claims the format is tried.
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                try {
                    // Seek forward only and ignore metadata; only the first image's size is read.
                    reader.setInput(stream, true, true);
                    width = reader.getWidth(0);
                    height = reader.getHeight(0);
                } finally {
                    reader.dispose();
                }
            }
        } finally {
            stream.close();
        }
    }

    public boolean isValid() {
        // Valid once both sizes were read; a zero size still counts as valid.
        return width >= 0 && height >= 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
