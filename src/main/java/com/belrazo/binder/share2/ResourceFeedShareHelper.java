/*
 * Singleton that drives the sharing of one feed item: callers set the activity, resource, feed and
 * session, then call showShareOptions, which opens a dialog offering Public Link (101) and Open in
 * (103). Choosing 101 opens a second dialog with copy (104), email through a bus token (105) and
 * system share (106); choosing 103 starts an OpenFileInTask on the stored feed. getInstance
 * registers the instance on the event bus, and reset unregisters it, cancels tasks and clears
 * references. shareItems separately adds the resource to the session as an entry tagged with
 * users.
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
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.BoardPage;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.ClipboardUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.jhk.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFeedShareHelper implements DialogInterface.OnCancelListener {
    /**
     * Package-private because ResourceOptionClickListener reads it when building the second
     * dialog.
     */
    Activity activity;
    private FeedItem resource;
    private BoardPage feed;
    private com.belrazo.binder.board.BinderSession feedManager;

    /**
     * Tracks bus registration so register and unregister each happen once; reset sets it false and
     * the next getInstance registers again.
     */
    private boolean registered;
    private String shareText;

    private static ResourceFeedShareHelper instance;
    private static Logger logger = LoggerFactory.getLogger(ResourceFeedShareHelper.class);
    private SavePagesTask saveTask;
    /**
     * Set by startTask and cancelled with interruption in reset.
     */
    private OpenFileInTask loadTask;

    private ResourceFeedShareHelper() {

    }

    /**
     * Returns the shared instance and registers it on the bus whenever it is unregistered, so the
     * first call after reset subscribes it again.
     */
    public static ResourceFeedShareHelper getInstance() {
        if (instance == null) {
            synchronized (ResourceFeedShareHelper.class) {
                if (instance == null) {
                    instance = new ResourceFeedShareHelper();
                }
            }
        }

        if (!instance.registered) {
            BusHolder.getInstance().register(instance);
            instance.registered = true;
        }
        return instance;
    }

    /**
     * Cancels both tasks with interruption allowed and leaves the bus; the feed and the share text
     * are kept.
     */
    public void reset() {
        activity = null;
        feedManager = null;
        resource = null;

        if(loadTask != null){
            loadTask.cancel(true);
        }


        if (saveTask != null) {
            saveTask.cancel(true);
        }

        if (registered) {
            BusHolder.getInstance().unregister(this);
            registered = false;
        }
    }

    public void setResource(FeedItem resource) {
        this.resource = resource;
    }

    public void setFeed(BoardPage feedItem) {
        this.feed = feedItem;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setFeedManager(com.belrazo.binder.board.BinderSession feedManager) {
        this.feedManager = feedManager;
    }

    /**
     * Null or empty text is ignored; otherwise copies it with the application context and shows a
     * long toast.
     */
    void copyToClipboard(final String shareText) {
        if (TextUtils.isEmpty(shareText)) {
            return;
        }

        ClipboardUtil.copyText(BinderApplicationDelegate.getContext(), shareText);
        UiUtils.showLongToast(BinderApplicationDelegate.getContext(), R.string.This_share_link_has_been_copied_to_clipboard);
    }

    /**
     * Plain-text ACTION_SEND started from the application context, hence FLAG_ACTIVITY_NEW_TASK;
     * when no app can handle it, the failure is logged and otherwise ignored.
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
            logger.error("ResourceFeedShareHelper", "cannot share this text");
        }
    }

    /**
     * Needs both session and resource. A pending page is shared as is; otherwise the original
     * image id of the first resource page is looked up and, if the session knows that file,
     * wrapped in a new BoardPage. Empty pages, a null first page or an unknown file return without
     * adding anything.
     */
    public void shareItems(List<String> users) {
        if (feedManager == null || resource == null) {
            return;
        }

        BoardPage page = resource.getPendingItem();
        if (page != null) {
            feedManager.addEntryWithTags(page, users, null);
        } else {
            List<PageItem> pages = resource.getResourceItems();
            if (pages == null || pages.isEmpty()) {
                return;
            }

            PageItem resourcePage = pages.get(0);
            if (resourcePage == null) {
                return;
            }

            long fileId = resourcePage.getOriginalImageId();
            FileInfo fileInfo = feedManager.findFile(fileId);
            if (fileInfo != null) {
                page = new BoardPage(BinderApplicationDelegate.getSession());
                // The new page gets no loader and takes its resource from the found file and the
                // session label before it is added.
                page.setLoader(null);
                page.setResource(fileInfo, feedManager.getLabel());
                feedManager.addEntryWithTags(page, users, null);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    /**
     * Does nothing unless both feed and activity are set; the new task runs with false as its
     * argument and replaces whatever loadTask held.
     */
    public void startTask() {
        if(feed == null || activity == null){
            return;
        }

        loadTask = new OpenFileInTask(activity,feed);
        loadTask.execute(false);

    }

    /**
     * The item must be the same object as the stored resource, compared by identity, not equals; a
     * mismatch or a missing activity resets the whole helper, including leaving the bus, and shows
     * nothing.
     */
    public void showShareOptions(FeedItem item, final String shareText) {
        if (activity == null || item != resource) {
            reset();
            return;
        }

        this.shareText = shareText;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.Share_Options);

        SparseIntArray options = new SparseIntArray();
        options.put(101, R.string.Public_Link);
        // ResourceOptionClickListener switches on these two ids to pick the next step.
        options.put(103, R.string.Open_in);

        final ArrayAdapter<String> adapter = AndroidUtils.createStringAdapter(activity, options);
        builder.setAdapter(adapter, new ResourceOptionClickListener(this, adapter, shareText));
        builder.setNegativeButton(R.string.Cancel, new DismissResourceOptionsListener(this));
        builder.show();
    }

    /**
     * Empty text shows nothing; otherwise the dialog is built on the given context.
     */
    void showCopyOptions(Context context, final String shareText) {
        if (TextUtils.isEmpty(shareText)) {
            return;
        }
        showPublicLinkDialog(context, shareText);
    }

    private void showPublicLinkDialog(Context context, final String shareText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.Public_Link);

        // PublicLinkClickListener reads these ids back through the adapter to pick copy, email or
        // share.
        SparseIntArray options = new SparseIntArray();
        options.put(104, R.string.Copy);
        options.put(105, R.string.Email_Link);
        options.put(106, R.string.More);

        final ArrayAdapter<String> adapter = AndroidUtils.createStringAdapter(context, options);
        builder.setAdapter(adapter, new PublicLinkClickListener(this, adapter, shareText));
        builder.setNegativeButton(R.string.Cancel, new DismissPublicLinkListener(this));
        builder.show();
    }
}
