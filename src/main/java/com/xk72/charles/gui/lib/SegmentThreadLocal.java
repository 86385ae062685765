/*
 * Gives each thread its own Segment, created through initialValue on that thread's first get().
 */
package com.xk72.charles.gui.lib;

import javax.swing.text.Segment;

final class SegmentThreadLocal extends ThreadLocal {
    
    private static Segment createSegment() {
        return new Segment();
    }
    
    @Override
    protected final Object initialValue() {
        return createSegment();
    }
}
