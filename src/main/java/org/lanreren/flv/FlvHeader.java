package org.lanreren.flv;

import com.xk72.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;

import org.lanreren.io.BitReader;

/**
 * Represents the header block in an FLV.
 */
public final class FlvHeader {
    private int version;
    private boolean hasAudio;
    private boolean hasVideo;
    private byte[] extraData;
    
    /**
     * Consumes three bytes from the stream. Callers must reposition before parsing the header
     * again.
     */
    public static boolean isFlv(InputStream in) throws IOException {
        byte[] h = new byte[3];
        FileUtils.readFully(in, h);
        return isFlvSignature(h);
    }
    
    public static boolean isFlvSignature(byte[] h) {
        return !(h[0] != 0x46 || h[1] != 0x4c || h[2] != 0x56);
    }
    
    /**
     * Reads a FLV header from the input stream.
     * 
     * @param in the input stream.
     * 
     * @throws IOException if there is a problem reading the header, or the data is not an FLV file.
     */
    public void read(BitReader in) throws IOException {
        byte[] h = new byte[3];
        in.read(h, 0, 3);
        if (!isFlvSignature(h)) {
            throw new IOException("Not an FLV file");
        }
        // Version is a single unsigned byte that follows the three-byte signature.
        version = in.readUI8();

        // ignore flags
        in.readUBits(5);
        hasAudio = in.readBit();
        in.readUBits(1);
        hasVideo = in.readBit();

        // Header size; whatever follows the 9 standard bytes is kept as extra data
        int dataSize = in.readUI32();
        // Nine bytes is the smallest valid size: signature 3, version 1, flags 1 and size 4. A
        // size of 9 gives empty extra data.
        if (dataSize < 9) {
            throw new IOException("Invalid FLV header size: " + dataSize);
        }
        extraData = new byte[dataSize - 9];
        in.read(extraData, 0, extraData.length);
    }
    
    private byte[] getExtraData() {
        return extraData;
    }
    
    private void setExtraData(byte[] extraData) {
        this.extraData = extraData;
    }
    
    public boolean hasAudio() {
        return hasAudio;
    }
    
    private void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }
    
    public boolean hasVideo() {
        return hasVideo;
    }
    
    private void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }
    
    public int getVersion() {
        return version;
    }
    
    private void setVersion(int version) {
        this.version = version;
    }
}
