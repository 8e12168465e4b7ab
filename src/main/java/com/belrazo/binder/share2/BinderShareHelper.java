/*
 * Process-wide singleton that holds an activity and a BinderSession supplied by callers and offers
 * share actions on a link. showCopyOptions opens a Public Link list dialog on the stored activity
 * with three entries keyed 104, 105 and 106, and hands this helper, the adapter and the link to
 * the dialog's click listener. copyLink puts text on the clipboard with a toast, shareText hands
 * it to the system send chooser, and shareItems forwards names to the session. Callers set the
 * activity and session before use, and reset drops both.
 */
package com.belrazo.binder.share2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.ArrayAdapter;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.ClipboardUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinderShareHelper implements DialogInterface.OnCancelListener {
    private Activity activity;
    /**
     * Created lazily in getInstance; the second check inside the synchronized block keeps two
     * racing first callers from each building an instance.
     */
    private static BinderShareHelper instance;
    private BinderSession feedManager;
    private String link;
    private static Logger logger = LoggerFactory.getLogger(BinderShareHelper.class);

    private BinderShareHelper() {

    }

    public static BinderShareHelper getInstance() {
        if (instance == null) {
            synchronized (BinderShareHelper.class) {
                if (instance == null) {
                    instance = new BinderShareHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Drops the activity and session references; the stored link is left as it was.
     */
    public void reset() {
        activity = null;
        feedManager = null;
    }

    /**
     * Does nothing without a session or with a null or empty list; otherwise passes all names to
     * addNames with a null second argument.
     */
    public void shareItems(List<String> users) {
        if (feedManager == null) {
            return;
        }

        if (users == null || users.isEmpty()) {
            return;
        }

        feedManager.addNames(users, (String) null);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setFeedManager(BinderSession feedManager) {
        this.feedManager = feedManager;
    }

    /**
     * Null or empty links are ignored and show no toast; copying uses the application context, not
     * the stored activity.
     */
    final void copyLink(String linkUrl) {
        if (TextUtils.isEmpty(linkUrl)) {
            return;
        }

        ClipboardUtil.copyText(BinderApplicationDelegate.getContext(), linkUrl);
        UiUtils.showLongToast(BinderApplicationDelegate.getContext(), R.string.This_share_link_has_been_copied_to_clipboard);
    }

    /**
     * Sends the link as plain text through ACTION_SEND; FLAG_ACTIVITY_NEW_TASK is needed because
     * the start comes from the application context rather than an activity, and a missing handler
     * is only logged.
     */
    final void shareText(String linkUrl) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, linkUrl);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            BinderApplicationDelegate.getContext().startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {
            logger.error("cannot share this text", ex);
        }
    }

    /**
     * Cancelling a dialog changes nothing; the stored activity, session and link stay until reset.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

    }

    private void showPublicLinkDialog(Context context, final String link) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.Public_Link);

        // Maps each item id to a string resource; the click listener reads the id of the tapped
        // row back from the adapter, so these ids are what it switches on.
        SparseIntArray options = new SparseIntArray();
        options.put(104, R.string.Copy);
        options.put(105, R.string.Email_Link);
        options.put(106, R.string.More);

        final ArrayAdapter<String> adapter = AndroidUtils.createStringAdapter(context, options);
        builder.setAdapter(adapter, new ShareOptionClickListener(this, adapter, link));
        builder.setNegativeButton(R.string.Cancel, new DismissClickListener(this));
        builder.show();
    }

    /**
     * Without an activity, reset clears everything and no dialog appears; otherwise the link is
     * stored and the dialog is built on that activity.
     */
    public void showCopyOptions(final String link) {
        if (activity == null) {
            reset();
            return;
        }

        this.link = link;
        showPublicLinkDialog(activity, link);
    }
}
