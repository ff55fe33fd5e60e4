package com.syvovo.mail;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Collects the log lines it is given and, once the log is complete, writes them into the
 * attachment file and sends them on the main thread.
 */
public class ShareTask implements LogLineListener {

    protected final Context context;
    protected boolean ready;
    private final StringBuilder log = new StringBuilder();

    public ShareTask(Context context) {
        this.context = context;
    }

    @Override public void onLogLine(String line) {
        log.append(line).append('\n');
    }

    @Override public void onLogcatComplete() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                send();
            }
        });
    }

    public File getAttachment() {
        return new File(context.getExternalCacheDir(), "log.txt");
    }

    /**
     * Writes the collected lines into the attachment. ready is set only when that worked.
     */
    public void send() {
        ready = false;
        try {
            FileWriter writer = new FileWriter(getAttachment());
            try {
                writer.write(log.toString());
            } finally {
                writer.close();
            }
            ready = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
