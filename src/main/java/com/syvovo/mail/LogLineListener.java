package com.syvovo.mail;

/**
 * Receives the lines that LogcatReader passes on, one by one, on the reader thread.
 */
public interface LogLineListener {

    void onLogLine(String line);

    /**
     * Called once after the last line has been passed on.
     */
    void onLogcatComplete();

}
