package org.lanreren.swf;

import java.awt.Rectangle;
import java.io.IOException;

import org.lanreren.io.BitReader;

/**
 * Represents a rectangle in SWF coordinates.
 */
public final class SwfRect implements Cloneable {
    /**
     * the number of bits used to represent values.
     */
    private int nBits;
    
    /**
     * the X minimum in SWF coordinates.
     */
    private long xMin;

    /**
     * the X maximum in SWF coordinates.
     */
    private long xMax;

    /**
     * the Y minimum in SWF coordinates.
     */
    private long yMin;
    
    /**
     * the Y maximum in SWF coordinates.
     */
    private long yMax;
    
    private static SwfRect fromRectangle(Rectangle r) {
        return of(r.x, r.y, r.x + r.width, r.y + r.height);
    }

    private static SwfRect of(long xMin, long yMin, long xMax, long yMax) {
        SwfRect r = new SwfRect();
        r.xMin = xMin;
        r.xMax = xMax;
        r.yMin = yMin;
        r.yMax = yMax;
        return r;
    }
    
    private static SwfRect ofSize(long width, long height) {
        return of(0, 0, width, height);
    }

    /**
     * Reads this rectangle from the given SWF input stream.
     * 
     * @param in the input stream to read the rectangle from.
     * 
     * @throws IOException if there is a problem reading the rectangle.
     */
    public final void read(BitReader in) throws IOException {
        // Rectangles always start and end on a byte boundary. Any partial byte before and after is
        // discarded.
        in.alignToByte();
        // The width field is 5 bits, so each coordinate uses 0 to 31 bits.
        nBits = in.readUBits(5);
        xMin = in.readSBits(nBits);
        xMax = in.readSBits(nBits);
        yMin = in.readSBits(nBits);
        yMax = in.readSBits(nBits);
        in.alignToByte();
    }
    
    /**
     * Computes, and updates, the byte size of this rectangle according to its content.
     * 
     * @return the byte size of this rectangle.
     */
    public final int computeByteSize() {
        // Also overwrites nBits with the smallest signed width that fits the largest coordinate
        // magnitude.
        nBits = org.lanreren.bits.BitCounter.bitsFor(true,
                Math.max(Math.max(Math.max(Math.abs(xMin), Math.abs(xMax)), Math.abs(yMin)), Math.abs(yMax)));
        // The 5-bit width field plus four fields, rounded up to whole bytes. A largest magnitude
        // of 11000 needs 15 bits, so (5 + 60) / 8 rounds up to 9 bytes. All-zero coordinates give
        // 1 byte.
        int len = (int)Math.ceil((5.0 + 4.0 * nBits) / 8.0);
        return len;
    }

    private long getXMin() {
        return xMin;
    }

    private long getXMax() {
        return xMax;
    }

    private long getYMin() {
        return yMin;
    }

    private long getYMax() {
        return yMax;
    }

    private void setXMin(long xMin) {
        this.xMin = xMin;
    }

    private void setXMax(long xMax) {
        this.xMax = xMax;
    }

    private void setYMin(long yMin) {
        this.yMin = yMin;
    }

    private void setYMax(long yMax) {
        this.yMax = yMax;
    }

    public final String toString() {
        return "(" + xMin + "," + yMin + "," + xMax + "," + yMax + ")";
    }

    public final long getWidth() {
        return xMax - xMin;
    }
    
    private void setWidth(long width) {
        xMax = xMin + width;
    }
    
    public final long getHeight() {
        return yMax - yMin;
    }
    
    private void setHeight(long height) {
        yMax = yMin + height;
    }
    
    /**
     * The clone is shallow, but every field is a primitive, so it shares no state.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException exception) {
            return null;
        }
    }
}
