/*
 * Opens a mail composer through an Intent, prefilled with recipient, subject and an HTML-formatted
 * body, and optionally a file attachment. Both methods build the intent the same way and log,
 * rather than throw, when no app can handle it.
 */
package com.belrazo.binder.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mail util class.
 */
public class MailUtil {

    private static Logger logger = LoggerFactory.getLogger(MailUtil.class);

    private MailUtil() {

    }

    /**
     * Send email.
     * 
     * @param context
     *            Context.
     * @param to
     *            To recipient.
     * @param subject
     *            Subject.
     * @param body
     *            Body.
     */
    public static void sendEmail(Context context, String to, String subject, String body) {
        // ACTION_SENDTO with a mailto: URI; a null recipient yields a bare mailto: with no
        // address.
        Intent messageIntent = new Intent(Intent.ACTION_SENDTO);
        messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        messageIntent.setType("text/html");
        messageIntent.setData(Uri.parse("mailto:" + (to == null ? "" : to)));
        messageIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Html.fromHtml turns the markup into styled text, sent as both the plain and the HTML
        // extra.
        messageIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        messageIntent.putExtra(Intent.EXTRA_HTML_TEXT, Html.fromHtml(body));
   
        try {
            context.startActivity(messageIntent);
        } catch (ActivityNotFoundException ignore) {
            // The failure is only logged; the caller gets no signal.
            logger.error("No mail client");
        }
    }

    public static void sendEmailWithAttachment(Context context, String to, String subject, String body,
                                               String attachmentpath) {
        Intent messageIntent = new Intent(Intent.ACTION_SENDTO);
        messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        messageIntent.setType("text/html");
        messageIntent.setData(Uri.parse("mailto:" + (to == null ? "" : to)));
        messageIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // A null or empty body leaves out both text extras, unlike sendEmail.
        if (!TextUtils.isEmpty(body)) {
            messageIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
            messageIntent.putExtra(Intent.EXTRA_HTML_TEXT, Html.fromHtml(body));
        }

        // attachmentpath must be non-null, since new File(null) throws NullPointerException; a
        // path to a missing file sends the mail without an attachment.
        File file = new File(attachmentpath);
        if (file.exists()) {
            messageIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }

        try {
            context.startActivity(messageIntent);
        } catch (ActivityNotFoundException ignore) {
            logger.error("No mail client");
        }
    }
}
