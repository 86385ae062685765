/*
 * Builds multi-resolution icons from two images and filtered copies of images, filtering every
 * resolution variant. Toolkit images load asynchronously, so each is awaited through an
 * ImageObserver before its size is read or its filtered result is returned.
 */
package com.proxy.charles;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.MultiResolutionImage;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Image helpers for icons: multi-resolution (@2x) images and filtered (e.g. greyed) copies.
 */
public final class ImageUtils {

	private ImageUtils() {
	}

	public static Image createMultiResolutionImage(Image lowResolutionImage, Image highResolutionImage) {
		return new BaseMultiResolutionImage(toBufferedImage(lowResolutionImage), toBufferedImage(highResolutionImage));
	}
	
	private static void waitForImage(Image image) {
	    // The one-element array is both a flag the lambda can set and the monitor for wait and
	    // notify.
	    final boolean[] loaded = new boolean[] { false };
	    ImageObserver observer = (img, infoflags, x, y, width, height) -> {
            // The observer asks for more updates while the size is unknown or not all bits have
            // arrived, unless loading aborted; on completion or abort it sets the flag, wakes the
            // waiter and returns false to stop updates.
            if ((width == -1 || height == -1 || (infoflags & ImageObserver.ALLBITS) == 0) &&
                (infoflags & ImageObserver.ABORT) == 0) {
                return true;
            }
            synchronized(loaded) {
                loaded[0] = true;
                loaded.notify();
            }
            return false;
        };
	    synchronized(loaded) {
	        // Calling getWidth with the observer starts loading and gives -1 while the width is
	        // unknown; the loop ends once the flag is set or a width is known.
	        while (!loaded[0] && image.getWidth(observer) == -1) {
	            try {
                    loaded.wait();
                } catch (InterruptedException e) {
                    // An interruption stops the wait, and the method returns without signalling
                    // it.
                    break;
                }
	        }
	    }
	}
	
	private static BufferedImage toBufferedImage(Image icon) {
	    // A BufferedImage is already loaded and is returned as it is.
	    if (icon instanceof BufferedImage) {
	        return (BufferedImage) icon;
	    } else {
	        waitForImage(icon);
	        // The size is read only after waiting, so it is no longer -1; the ARGB type keeps
	        // transparency.
	        BufferedImage result = new BufferedImage(
	                icon.getWidth(null),
	                icon.getHeight(null),
	                BufferedImage.TYPE_INT_ARGB);
	        Graphics2D g2d = result.createGraphics();
	        g2d.drawImage(icon, 0, 0, null);
	        g2d.dispose();
	        return result;
	    }
	}
	
public static Image filterImage(Image image, ImageFilter imageFilter) {
        
        // Each resolution variant is filtered, so the result stays multi-resolution.
        if (image instanceof MultiResolutionImage) {
            
            Function<Image, Image> func = other -> applyFilter(other, imageFilter);
            return mapVariants(image, func);
            
        } else {
            return applyFilter(image, imageFilter);
        }
        
    }
    
    private static Image applyFilter(Image image, ImageFilter imageFilter) {
        ImageProducer ip = new FilteredImageSource(image.getSource(), imageFilter);
        // The Toolkit produces the filtered image lazily, so it is awaited before being returned.
        Image filteredImage = Toolkit.getDefaultToolkit().createImage(ip);
        waitForImage(filteredImage);
        return filteredImage;
    }

    private static Image mapVariants(Image image, Function<Image, Image> func) {
        if (image instanceof MultiResolutionImage) {
            
            MultiResolutionImage multiRes = (MultiResolutionImage) image;
            List<Image> otherVariants = multiRes.getResolutionVariants().stream().map(func)
                .collect(Collectors.toList());
            // The filtered variants keep the order getResolutionVariants gave.
            return new BaseMultiResolutionImage(otherVariants.toArray(new Image[otherVariants.size()]));
            
        } else {
            
            return func.apply(image);
            
        }
    }
		
}
