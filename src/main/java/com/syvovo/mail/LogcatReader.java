/*
 * Runs on its own thread. It runs logcat, reads the output line by line, and passes the listener
 * each line that carries this process's pid marker or contains any filter string. After the stream
 * ends it calls onLogcatComplete once. An IOException skips that call and only prints the stack
 * trace.
 */
package com.syvovo.mail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This is the actual reader. It passes matching lines to the given listener
 *
 */
final class LogcatReader extends Thread {

    final String[] filters;
    final LogLineListener listener;

    LogcatReader(String[] filters, LogLineListener listener) {
        this.filters = filters;
        this.listener = listener;
    }

    @Override public void run() {
        Process process = null;
        try {
            // The -d flag dumps the current buffer and exits, so readLine eventually returns null
            // and the loop ends.
            process = Runtime.getRuntime().exec("logcat -d -v time");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // In the time format a line looks like "D/Tag( 1234): text", so pid 1234 gives the
            // marker "1234):".
            String pidPrefix = String.format("%d):", android.os.Process.myPid());
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                boolean includeAll = line.contains(pidPrefix);
                // Filters are checked only for lines from other processes. The first match stops
                // the search, and null filters let only this process's lines through.
                if (!includeAll && filters != null) {
                    for (String filter : filters) {
                        if (line.contains(filter)) {
                            includeAll = true;
                            break;
                        }
                    }
                }
                // The listener is called on this reader thread, not the UI thread.
                if(includeAll) listener.onLogLine(line);
            }
            listener.onLogcatComplete();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            // Ends the process and closes its streams, the reader's among them.
            if (process != null) process.destroy();
        }
    }

}
