package com.belrazo.logging;

import android.app.Activity;
import android.content.Intent;

/**
 * Hands a log report to whatever app the user picks to send it (mail, chat, ...).
 */
public class LogSender {

    /**
     * Does nothing without an activity, e.g. after the fragment was detached.
     */
    public static void sendLogs(Activity activity, String subject, String body) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, subject));
    }
}
