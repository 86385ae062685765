/*
 * Parses one FLV tag from the stream: an 8-bit type, a 24-bit body size, a 24-bit timestamp and a
 * 32-bit field that is read and dropped, then a body handled by type. Video tags keep only the
 * frame type and codec nibbles of their first body byte, script tags keep the whole body, and any
 * other type is skipped, so after read the stream sits at the end of the tag body.
 */
package org.lanreren.flv;

import java.io.IOException;

import org.lanreren.flv.io.FlvInputStream;

/**
 * Represents a tag within an FLV.
 */
public final class FlvTag {
    private static int AUDIO_TAG = 0x08;
    private static int VIDEO_TAG = 0x09;
    private static int SCRIPT_TAG = 0x12;
    
    private static int CODE_2 = 0x02;
    private static int CODE_3 = 0x03;
    private static int CODE_4 = 0x04;
    private static int CODE_5 = 0x05;
    private static int CODE_6 = 0x06;
    
    private int type;
    
    private int size;
    
    private int timestamp;
    
    private int codecId;
    
    private int frameType;
    
    private byte[] data;
    
    public void read(FlvInputStream in) throws IOException {
        type = in.readUI8();
        size = in.readUBits(24);
        timestamp = in.readUBits(24);
        // These four bytes complete the 11-byte header that getTagLength adds to size.
        in.readUI32();
        
        switch(type) {
            case 0x09: {
                frameType = in.readUBits(4);
                codecId = in.readUBits(4);
                // size includes the byte just read as two nibbles, hence size - 1.
                in.skipBytes(size - 1);
                break;
            }
            case 0x12: {
                // Script bodies are copied whole into data; for other types data stays null.
                data = new byte[size];
                in.read(data, 0, size);
                break;
            }
            default: {
                in.skipBytes(size);
                break;
            }
        }
    }
    
    public int getType() {
        return type;
    }
    
    private int getSize() {
        return size;
    }
    
    private int getTagLength() {
        return 11 + size;
    }
    
    public int getTimestamp() {
        return timestamp;
    }
    
    private void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
    
    private void setType(int type) {
        this.type = type;
    }
    
    public int getCodecId() {
        return codecId;
    }
    
    private void setCodecId(int codecId) {
        this.codecId = codecId;
    }
    
    private int getFrameType() {
        return frameType;
    }
    
    private void setFrameType(int frameType) {
        this.frameType = frameType;
    }
    
    public byte[] getData() {
        return data;
    }
    
    private void setData(byte[] data) {
        this.data = data;
    }
}
