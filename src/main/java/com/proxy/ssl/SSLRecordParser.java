/*
 * Incrementally parses a stream of TLS records, fed one byte at a time or in chunks, through a
 * state machine that reads the 5-byte header byte by byte and then consumes the body in spans.
 * Handshake bodies are collected in handshakeBuffer until a change-cipher record, alert bodies
 * yield their first two bytes, and each completed record goes to dispatchRecord, which updates
 * byte counters and calls the listener. A header that fails isValidHeader moves the parser to
 * NO_OP, which no code path leaves, so all later input only increases skippedBytes. feed and
 * feedByte share the same state, so they can be mixed on one stream.
 */
package com.proxy.ssl;

import java.io.ByteArrayOutputStream;

public final class SSLRecordParser {
    private final SslHandshakeListener    listener;
    /**
     * Position within the current header or body; starts at READ_RECORD_TYPE and returns there
     * after every dispatched record.
     */
    private SSLRecordParser$State     state                 = SSLRecordParser$State.READ_RECORD_TYPE;
    /**
     * Set by the first change-cipher record; from then on handshake bodies are not buffered, and
     * handshake and alert records call onAlpnProtocols instead of delivering content.
     */
    private boolean                   encrypted             = false;
    /**
     * Holds the plaintext body of the current handshake record; set to null once encrypted becomes
     * true, and every write is guarded by !encrypted.
     */
    private ByteArrayOutputStream     handshakeBuffer       = new ByteArrayOutputStream();
    /**
     * Running total of header-plus-body sizes of handshake, alert and change-cipher records,
     * reported through onSize after each one.
     */
    private long                      recordOffset          = 0L;
    /**
     * Counts application data records, the 5 bytes of an invalid header and all input after it.
     */
    private long                      skippedBytes          = 0L;
    private long                      unknownBytes          = 0L;
    private int                       recordType            = -1;
    private static final int          TYPE_CHANGE_CIPHER    = 20;
    private static final int          TYPE_ALERT            = 21;
    private static final int          TYPE_HANDSHAKE        = 22;
    private static final int          TYPE_APPLICATION_DATA = 23;
    private int                       versionMajor          = -1;
    private int                       versionMinor          = -1;
    /**
     * Body length from the header, at most 32768 once validated; recordPosition counts body bytes
     * consumed and equals recordLength exactly when the record is complete.
     */
    private int                       recordLength          = -1;
    private int                       recordPosition        = -1;
    private byte                      alertLevel            = -1;
    private byte                      alertDescription      = -1;
    
    public SSLRecordParser(final SslHandshakeListener listener) {
        this.listener = listener;
    }
    
    /**
     * Single-byte counterpart of feed with the same state effects; only the low 8 bits of b are
     * used.
     */
    public final void feedByte(final int b) {
        if (this.state == SSLRecordParser$State.NO_OP) {
            ++this.skippedBytes;
        }
        else if (this.state == SSLRecordParser$State.SKIP_RECORD) {
            if (this.recordType == 22) {
                if (!this.encrypted) {
                    this.handshakeBuffer.write(b);
                }
            }
            else if (this.recordType == 21) {
                // Alert bodies: position 0 is the level and position 1 the description; later
                // bytes are counted but ignored.
                if (this.recordPosition == 0) {
                    this.alertLevel = (byte)b;
                }
                else if (this.recordPosition == 1) {
                    this.alertDescription = (byte)b;
                }
            }
            ++this.recordPosition;
            // The last body byte dispatches the record and restarts parsing at the next header.
            if (this.recordPosition == this.recordLength) {
                this.dispatchRecord();
                this.state = SSLRecordParser$State.READ_RECORD_TYPE;
            }
        }
        else {
            this.processByte((byte)b);
        }
    }
    
    /**
     * Consumes buffer[offset, offset+length). Header bytes go one at a time through processByte,
     * while body bytes are taken in spans capped by what is left of both the chunk and the record,
     * so a record may span any number of calls. Example: recordLength 100, recordPosition 90 and a
     * 30-byte chunk read 10 body bytes, dispatch, then treat the remaining 20 bytes as the next
     * header and body.
     */
    public final void feed(final byte[] buffer, final int offset, final int length) {
        int p2 = offset;
        while (p2 < offset + length) {
            if (this.state == SSLRecordParser$State.NO_OP) {
                // Once NO_OP is reached, the rest of the chunk is counted in one step.
                this.skippedBytes += offset + length - p2;
                return;
            }
            if (this.state == SSLRecordParser$State.SKIP_RECORD) {
                int bytesToRead = Math.min(offset + length - p2, this.recordLength - this.recordPosition);
                if (this.recordType == 22) {
                    if (!this.encrypted) {
                        this.handshakeBuffer.write(buffer, p2, bytesToRead);
                    }
                }
                else if (this.recordType == 21) {
                    // the first two bytes of an alert record are its level and description
                    if (bytesToRead > 0 && this.recordPosition == 0) {
                        this.alertLevel = buffer[p2++];
                        ++this.recordPosition;
                        --bytesToRead;
                    }
                    if (bytesToRead > 0 && this.recordPosition == 1) {
                        this.alertDescription = buffer[p2++];
                        ++this.recordPosition;
                        --bytesToRead;
                    }
                }
                // Alert bytes already taken were subtracted from bytesToRead, so this adds only
                // the remainder and keeps p2 and recordPosition in step.
                p2 += bytesToRead;
                this.recordPosition += bytesToRead;
                // An incomplete record means the span reached the end of the chunk, so continue
                // ends the loop.
                if (this.recordPosition != this.recordLength) {
                    continue;
                }
                this.dispatchRecord();
                this.state = SSLRecordParser$State.READ_RECORD_TYPE;
            }
            else {
                this.processByte(buffer[p2++]);
            }
        }
    }
    
    /**
     * Handles one header byte; NO_OP and SKIP_RECORD never reach here because both callers handle
     * those states first.
     */
    private void processByte(final byte b) {
        switch (this.state) {
        case NO_OP: {
            throw new IllegalStateException();
        }
        case READ_RECORD_TYPE: {
            this.recordType = (b & 0xFF);
            this.state = SSLRecordParser$State.READ_RECORD_VERISON_MAJOR;
            break;
        }
        case READ_RECORD_VERISON_MAJOR: {
            this.versionMajor = (b & 0xFF);
            this.state = SSLRecordParser$State.READ_RECORD_VERISON_MINOR;
            break;
        }
        case READ_RECORD_VERISON_MINOR: {
            this.versionMinor = (b & 0xFF);
            this.state = SSLRecordParser$State.READ_RECORD_LENGTH_HI;
            break;
        }
        case READ_RECORD_LENGTH_HI: {
            // Length is big-endian: bytes 0x01 then 0x00 give 256 once the low byte is ORed in.
            this.recordLength = (b & 0xFF) << 8;
            this.state = SSLRecordParser$State.READ_RECORD_LENGTH_LOW;
            break;
        }
        case READ_RECORD_LENGTH_LOW: {
            this.recordLength |= (b & 0xFF);
            if (!this.isValidHeader()) {
                // not a TLS record: stop parsing and count the header as skipped
                this.skippedBytes += 5L;
                this.state = SSLRecordParser$State.NO_OP;
                // onExtensions is called once, at the moment parsing stops.
                this.listener.onExtensions();
                break;
            }
            // An empty record has no body byte to trigger dispatch, so it is dispatched straight
            // from the header.
            if (this.recordLength == 0) {
                this.dispatchRecord();
                this.state = SSLRecordParser$State.READ_RECORD_TYPE;
                break;
            }
            this.recordPosition = 0;
            this.state = SSLRecordParser$State.SKIP_RECORD;
            break;
        }
        case SKIP_RECORD: {
            throw new IllegalStateException();
        }
        }
    }
    
    /**
     * Accepts types 20 to 23 and 0, major version 3 with minor 0 to 3, and lengths up to 32768.
     * Example: 16 03 01 00 2A is type 22, version 3.1, length 42. Type 0 passes here but is
     * dispatched as an unknown record.
     */
    private boolean isValidHeader() {
        return (this.recordType == 23 || this.recordType == 22 || this.recordType == 21 || this.recordType == 20 || this.recordType == 0) && this.versionMajor == 3 && this.versionMinor >= 0 && this.versionMinor <= 3 && this.recordLength >= 0 && this.recordLength <= 32768;
    }
    
    /**
     * Called once per completed record, after its last body byte and before the state resets to
     * READ_RECORD_TYPE.
     */
    private void dispatchRecord() {
        // record body plus the 5-byte record header
        final int recordSize = this.recordLength + 5;
        switch (this.recordType) {
        case TYPE_APPLICATION_DATA: {
            // Application data is counted as skipped rather than added to recordOffset, and its
            // body was never buffered.
            this.skippedBytes += recordSize;
            this.listener.onSessionId();
            break;
        }
        case TYPE_HANDSHAKE: {
            this.recordOffset += recordSize;
            this.listener.onSize(this.recordOffset);
            if (this.encrypted) {
                this.listener.onAlpnProtocols();
                break;
            }
            // Delivers exactly this record's body, since the buffer is reset after each dispatch;
            // a handshake message spread over several records reaches onData in several calls.
            this.listener.onData(this.handshakeBuffer.toByteArray());
            this.handshakeBuffer.reset();
            break;
        }
        case TYPE_ALERT: {
            this.recordOffset += recordSize;
            this.listener.onSize(this.recordOffset);
            if (this.encrypted) {
                this.listener.onAlpnProtocols();
                break;
            }
            // If the body was shorter than two bytes, these still hold -1 or the values from an
            // earlier alert, since they are never reset.
            this.listener.onAlert(this.alertLevel, this.alertDescription);
            break;
        }
        case TYPE_CHANGE_CIPHER: {
            this.encrypted = true;
            // Buffering stops here; every write is guarded by encrypted, which is now true.
            this.handshakeBuffer = null;
            this.recordOffset += recordSize;
            this.listener.onSize(this.recordOffset);
            this.listener.onStart();
            break;
        }
        default: {
            // Reached for type 0, the only other type isValidHeader lets through.
            this.unknownBytes += recordSize;
            this.listener.onUnknownRecord();
            break;
        }
        }
    }
    
    /**
     * Total size of handshake, alert and change-cipher records so far, 5-byte headers included.
     */
    public final long getRecordOffset() {
        return this.recordOffset;
    }
    
    private long getSkippedBytes() {
        return this.skippedBytes;
    }
    
    private long getUnknownBytes() {
        return this.unknownBytes;
    }
}
