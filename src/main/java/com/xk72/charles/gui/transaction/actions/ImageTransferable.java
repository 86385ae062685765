/*
 * Puts an image on the clipboard from raw encoded bytes, offering the image flavor only. The image
 * is decoded on each request for data and returned once loading finishes or a ten-second wait runs
 * out.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.lib.ImageLoadObserver;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

final class ImageTransferable implements Transferable {

  private final byte[] imageBytes;

  public ImageTransferable(byte[] imageBytes) {
    this.imageBytes = imageBytes;
  }

  @Override
  public final Object getTransferData(DataFlavor dataFlavor) {
	  // The requested flavor is not checked; every call decodes the bytes afresh and returns an
	  // Image.
	  final Image image = Toolkit.getDefaultToolkit().createImage(imageBytes);
    ImageLoadObserver imageLoadObserver = new ImageLoadObserver();

    // prepareImage returns true when the image is already fully prepared, and then no wait
    // happens. Otherwise the finished check and the wait both run under the observer's lock.
    if (!Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, imageLoadObserver)) {
      synchronized (imageLoadObserver) {
        if (!imageLoadObserver.isFinished()) {
          try {
            // wait up to ten seconds for the image to load
            imageLoadObserver.wait(10000);
          } catch (InterruptedException e1) {
          }
        }
      }
    }

    // On timeout or interruption the image is returned even though it may not be fully loaded.
    return image;
  }

  @Override
  public final DataFlavor[] getTransferDataFlavors() {
	  final DataFlavor[] returnArray = new DataFlavor[1];
		returnArray[0] = DataFlavor.imageFlavor;
    return returnArray;
	}

  @Override
  public final boolean isDataFlavorSupported(DataFlavor flavor) {
    return flavor.equals(DataFlavor.imageFlavor);
  }
}
