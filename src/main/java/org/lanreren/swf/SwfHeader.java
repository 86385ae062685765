/*
 * Recognises and parses a SWF header: a three-byte signature whose first byte marks compression, a
 * version byte and a 32-bit file length, then the frame size rectangle, a fixed-point frame rate
 * and a frame count. read returns the DataReader positioned just after the header, and the caller
 * must keep reading through it, because for a compressed file it wraps an Inflater over the
 * remaining bytes. The parsed values stay in fields for the getters.
 */
package org.lanreren.swf;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import com.xk72.amf.AmfConstants;
import com.xk72.util.FileUtils;
import org.lanreren.io.DataReader;

/**
 * Represents the header for a SWF movie, which is the immediately distinguishable part of a SWF file.
 */
public final class SwfHeader implements AmfConstants {
    private int version;
    
    private int fileLength;
    
    private SwfRect frameSize;
    
    private int frameRateFixed;

    private int frameCount;

    private boolean compressed;
    
    public static boolean isSwf(InputStream in) throws IOException {
    	// A null stream counts as not a SWF instead of failing.
    	if (in == null) return false;
    	
        byte[] h = new byte[3];
        // Consumes the three signature bytes, so the stream must be back at its start before read,
        // which checks the signature again.
        FileUtils.readFully(in, h);
        return isSwfSignature(h);
    }
    
    private static boolean isSwfSignature(byte[] h) {
        // Accepts a first byte of 0x43 or 0x46 followed by 0x57 and 0x53; read then uses the first
        // byte to set compressed.
        return !((h[0] != 0x43 && h[0] != 0x46) || h[1] != 0x57 || h[2] != 0x53);
    }

    /**
     * Reads the SWF header from the given input stream.
     * 
     * @param in the input stream to read from.
     * 
     * @return the input wrapped inside a DataReader instance.
     * 
     * @throws IOException if there is a problem reading the header.
     */
    public final DataReader read(InputStream in) throws IOException {
        byte[] h = new byte[3];
        in.read(h, 0, h.length);
        if (!isSwfSignature(h)) {
            throw new IOException("Not a SWF");
        }
        
        compressed = (h[0] == 0x43);
        
        // Version and length are read from the plain stream; only the data after these first eight
        // bytes is inflated.
        DataReader s = new DataReader(in);
        version = s.readUI8();
        fileLength = s.readUI32();
        if (compressed) {
            InflaterInputStream uncompressedStream = new InflaterInputStream(in, new Inflater());
            // From here on every read, including the rectangle below, comes from the inflated
            // data.
            s = new DataReader(uncompressedStream);
        }
        frameSize = new SwfRect();
        frameSize.read(s);
        // The rate is kept as read, in 8.8 fixed point.
        frameRateFixed = s.readUI16();
        frameCount = s.readUI16();
        return s;
    }
    
    private void acceptVisitor(MovieHandler visitor) {}
    
    private int getHeaderLength() {
        // Eight bytes for signature, version and length, four for frame rate and count, plus the
        // rectangle size, which computeByteSize derives from the current coordinates and also
        // stores back into its nBits.
        return 8 + 4 + frameSize.computeByteSize();
    }
    
    public final int getVersion() {
        return version;
    }
    
    private void setVersion(int version) {
        this.version = version;
    }
    
    public final int getLength() {
        return fileLength;
    }
    
    private void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }
    
    public final SwfRect getFrameSize() {
        return frameSize;
    }
    
    private void setFrameSize(SwfRect frameSize) {
        this.frameSize = frameSize;
    }
    
    private int getFrameRateFixed() {
        return frameRateFixed;
    }
    
    private void setFrameRateFixed(int frameRateFixed) {
        this.frameRateFixed = frameRateFixed;
    }
    
    public final int getFrameRate() {
        // Drops the fractional byte; e.g. 0x1800 gives 24.
        return frameRateFixed >> 8;
    }
    
    private void setFrameRate(int frameRate) {
        // Stores a whole rate as 8.8 fixed point with no fraction; 30 becomes 7680.
        frameRateFixed = frameRate << 8;
    }
    
    public final int getFrameCount() {
        return frameCount;
    }
    
    private void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }
    
    public final boolean isCompressed() {
        return compressed;
    }
    
    private void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }
}
