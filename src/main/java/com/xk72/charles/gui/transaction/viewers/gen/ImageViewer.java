/*
 * Renders an image body from a transaction, choosing a decoder by MIME type. ICO and BMP go
 * through image4j, WebP uses an ImageIO reader when one works, and every other type goes through
 * ImagePanel's own byte decoding. The WebP reader is looked up once in the constructor, tested on
 * a bundled sample and then shared by every createViewer call under a lock. hasFlags and isImage
 * require header text starting with image/.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.ImagePanel;
import com.xk72.charles.gui.lib.MultiImagePanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import net.sf.image4j.codec.bmp.BMPDecoder;
import net.sf.image4j.codec.ico.ICODecoder;

public class ImageViewer extends AbstractViewer {
    private static final Logger log = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.gen.ImageBodyViewer");
    /**
     * Null when no usable WebP reader was found; WebP bodies then fall through to the generic
     * branch.
     */
    private final ImageReader webpReader;

    public ImageViewer() {
        this.webpReader = initWebPReader();
    }

    private ImageReader initWebPReader() {
        Iterator readers = ImageIO.getImageReadersByFormatName("webp");

        // Only the first registered reader is tried.
        if (readers.hasNext()) {
            try {
                ImageReader reader = (ImageReader) readers.next();

                // only use the reader if it can decode the bundled sample image
                BufferedImage image = readImage(reader, ImageViewer.class.getResourceAsStream("/sample.webp"));
                if (image != null)
                    return reader;
            } catch (Throwable th) {
                // With FINE logging enabled the full stack trace is recorded; otherwise only the
                // message is logged at INFO.
                if (log.isLoggable(Level.FINE))
                    log.log(Level.FINE, "Error initialising WebP image reader", th);
                else
                    log.log(Level.INFO, "Error initialising WebP image reader: " + th.getMessage());
            }
        }

        log.warning("No WebP image reader initialised, WebP image viewing will not be available");
        return null;
    }

    /**
     * Binds the stream to the reader, decodes the first image and closes the stream whether or not
     * decoding succeeds.
     */
    private static BufferedImage readImage(ImageReader reader, InputStream in) throws IOException {
        try {
            reader.setInput(ImageIO.createImageInputStream(in));
            return reader.read(0);
        } finally {
            in.close();
        }
    }

    @Override
    public final String getTitle() {
        return "Image";
    }

    @Override
    public final ViewerContentType getContentType() {
        return ViewerContentType.IMAGE;
    }

    public static boolean isImage(Transaction transaction) {
        // Passes the fixed value 2 as the flags argument to loadViewer.
        return loadViewer(transaction, 2);
    }

    private static boolean loadViewer(Transaction transaction, int content) {
        String contentType = getHeaderText(transaction, content);
        // Missing header text counts as not an image.
        if(contentType == null || !contentType.startsWith("image/")) return false; else return true;
    }

    @Override
    public final boolean hasFlags(Transaction transaction, int flags) {
        // An image type and a body are both required.
        if(loadViewer(transaction, flags) && hasBody(transaction, flags)) return true; else return false;
    }

    @Override
    public final ViewerComponent createViewer(Transaction transaction, int flags) {
        String contentType = ViewerUtils.getMimeType(transaction, flags);
        byte[] body = getDecodedBody(transaction, flags);
        if(contentType != null && body != null) {
            // ICO files can hold several images, so they go to a MultiImagePanel. A decode failure
            // shows the exception message in place of the image.
            if(contentType.equals("image/x-icon")) {
                try {
                    List ico = ICODecoder.read(new ByteArrayInputStream(body));
                    MultiImagePanel multiImagePanel = new MultiImagePanel();
                    multiImagePanel.setImages(ico);
                    return new ViewerComponent(multiImagePanel);
                } catch(IOException ex) {
                    return createMessageViewer(ex.getMessage());
                }
            } else if(contentType.equals("image/x-ms-bmp") || contentType.equals("image/bmp")) {
                try {
                    BufferedImage bmp = BMPDecoder.read(new ByteArrayInputStream(body));
                    ImagePanel imagePanel = new ImagePanel();
                    imagePanel.setImage(bmp);
                    return new ViewerComponent(imagePanel);
                } catch(IOException ex) {
                    return createMessageViewer(ex.getMessage());
                }
            } else if(contentType.equals("image/webp") && this.webpReader != null) {
                try {
                    // The single reader keeps state from its last input. The lock stops concurrent
                    // views from sharing it, and reset clears the previous input before reuse.
                    synchronized (this.webpReader) {
                        this.webpReader.reset();
                        BufferedImage image = readImage(this.webpReader, new ByteArrayInputStream(body));
                        ImagePanel imagePanel = new ImagePanel();
                        imagePanel.setImage(image);
                        return new ViewerComponent(imagePanel);
                    }
                } catch(IOException ex) {
                    return createMessageViewer(ex.getMessage());
                }
            } else {
                // Other image types, and WebP when no reader exists, are handed to ImagePanel as
                // raw bytes.
                ImagePanel imagePanel = new ImagePanel();
                imagePanel.setImage(body);
                return new ViewerComponent(imagePanel);
            }
        } else return null;
    }
}
