package com.syvovo.mail;

/**
 * Entry point for collecting logcat output.
 *
 */

public class LogcatCollector {

    /**
     * Collect logcat asynchronously and pass each line to given listener.
     * Lines from the current process and lines matching one of the optional filters are passed on.
     *
     * @param listener optional listener to process logcat lines (one-by-one)
     * @param filters optional list of strings; lines of other processes are passed on only when they contain one of these
     */
    public static void collect(LogLineListener listener, String[] filters) {
        // Without a listener, nothing is read and no thread is started.
        if (listener != null) {
            // This returns at once, and lines reach the listener on the reader thread.
            new LogcatReader(filters, listener).start();  /* start Thread */
        }
    }

}
