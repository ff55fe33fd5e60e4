/*
 * Builds an email share intent that carries the file from getAttachment() as a stream, plus the
 * recipients, subject and body that are not null, then opens an app chooser for it. This happens
 * only when the inherited ready flag is set after the inherited send() has run.
 */
package com.syvovo.mail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class LogMailSender extends ShareTask {

    private final String[] recipients;
    private final String subject;
    private final String chooserTitle;
    private final String body;

    public LogMailSender(Context context, String[] recipients, String subject, String chooserTitle, String body) {
        super(context);
        this.recipients = recipients;
        this.subject = subject;
        this.chooserTitle = chooserTitle;
        this.body = body;
    }

    @Override public void send() {
        super.send();
        if (ready) {
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle mail.
            sendIntent.setType("message/rfc822");
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(getAttachment()));
            if(recipients!=null) sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
            if(subject!=null) sendIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
            if(body!=null) sendIntent.putExtra(Intent.EXTRA_TEXT,body);
            // If no chooser title was given, the subject is used as the title.
            final Intent chooserIntent = Intent.createChooser(sendIntent, chooserTitle!=null ? chooserTitle : subject);
            // An Activity context starts the chooser for a result with request code 12629; any
            // other context just starts it.
            if (context instanceof Activity)
                ((Activity) context).startActivityForResult(chooserIntent, 12629);
            else
                context.startActivity(chooserIntent);
        }
    }

}
