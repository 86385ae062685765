package com.xk72.lib;

import java.awt.Image;
import java.awt.image.ImageObserver;

//
// Records when an image has finished loading, been aborted or failed, and wakes up any waiting thread
//

public final class ImageLoadObserver
    implements ImageObserver
{
    private boolean finished;
    
    public final synchronized boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
    {
        // Keeps observing, by returning true, until loading has completed, aborted or failed.
        if ((infoflags & ALLBITS) == 0 && (infoflags & ABORT) == 0 && (infoflags & ERROR) == 0) return true;
        
        // Never cleared, so one observer serves a single image load.
        finished = true;
        // Wakes one thread waiting on this object. The waiter has to hold this monitor, which
        // imageUpdate also takes.
        notify();
        // false tells the image producer that no further updates are wanted.
        return false;
    }

    public final boolean isFinished() {
        return finished;
    }
}
