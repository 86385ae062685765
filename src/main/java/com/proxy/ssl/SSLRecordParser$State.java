package com.proxy.ssl;

/**
 * Where SSLRecordParser is within the current record: reading one of the five header bytes, skipping over the record
 * body, or no longer parsing because the stream is not TLS.
 */
enum SSLRecordParser$State {
    /**
     * Once reached, later bytes of the stream are not parsed.
     */
    NO_OP,
    READ_RECORD_TYPE,
    READ_RECORD_VERISON_MAJOR,
    READ_RECORD_VERISON_MINOR,
    READ_RECORD_LENGTH_HI,
    READ_RECORD_LENGTH_LOW,
    SKIP_RECORD
}
