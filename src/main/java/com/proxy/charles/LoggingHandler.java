/*
 * Writes each loggable record to System.err as one padded line of level, logger name and message,
 * followed by any attached stack trace.
 */
package com.proxy.charles;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.IllegalFormatException;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class LoggingHandler extends Handler {

    /**
     * Level padded to 8 characters, logger name padded and cut to exactly 52, two spaces, then the
     * message and the platform line separator.
     */
    private static final String FORMAT = "%1$-8s %2$-52.52s  %3$s%n";

    @Override
    public synchronized void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        try {
            PrintStream err = System.err;
            err.format(FORMAT, record.getLevel().getName(), record.getLoggerName(), formatMessage(record));
            if (record.getThrown() != null) {
                record.getThrown().printStackTrace(System.err);
            }
        } catch (IllegalFormatException ex) {
            // A bad format string is reported as FORMAT_FAILURE and any other exception as
            // WRITE_FAILURE, through the handler's ErrorManager instead of being thrown.
            this.reportError(null, ex, ErrorManager.FORMAT_FAILURE);
        } catch (Exception ex) {
            this.reportError(null, ex, ErrorManager.WRITE_FAILURE);
        }
    }

    private static Object formatMessage(LogRecord record) {
        String message = record.getMessage();
        Object[] params = record.getParameters();
        // The message goes through MessageFormat only when parameters exist and it contains a
        // brace; for example "took {0} ms" with no parameters prints literally.
        if (params == null || params.length == 0) {
            return message;
        } else if (message.indexOf('{') < 0) {
            return message;
        }
        return MessageFormat.format(message, params);
    }

    @Override
    public void flush() {
        // noop
    }

    @Override
    public void close() {
        // noop
    }

}
