/*
 * Singleton that runs the page sharing dialogs for one activity, one BinderSession (pageHolder)
 * and one FeedItem at a time. Callers set those three through the setters before calling share or
 * showShareOptions. reset drops them and cancels a running save or export task. Both share and the
 * Open in choice ask hasShareableContent: when a page has elements, the image options dialog
 * appears; otherwise the pages are saved to the album, or the first one is exported. The dialogs
 * hand taps to the listener classes in this package, which call back into handleLink,
 * showImageOptions, exportPages, copyLink and shareText.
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
import com.belrazo.binder.board.BasePage;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardPageListener;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.ClipboardUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to share the pages
 *
 */
public class PageShareHelper2 implements DialogInterface.OnCancelListener {
    private static Logger log = LoggerFactory.getLogger(PageShareHelper2.class);
    /**
     * Package-private so ShareOptionsClickListener2 can pass it to handleLink. While it is null,
     * showShareOptions resets the helper, and showImageOptions and exportPages return without
     * doing anything.
     */
    Activity activity;

    /**
     * Created lazily by getInstance, so the fields below are shared by every caller; one caller's
     * setters or reset affect the others.
     */
    private static PageShareHelper2 instance;
    private OpenPageInTask exportTask;
    private FeedItem pageSet;
    private BinderSession pageHolder;
    private SavePagesTask saveTask;
    private String linkUrl;

    private PageShareHelper2() {

    }

    /**
     * Double-checked creation: the second null test, inside the class lock, stops two threads that
     * both saw null from building two instances.
     */
    public static PageShareHelper2 getInstance() {
        if (instance == null) {
            synchronized (PageShareHelper2.class) {
                if (instance == null) {
                    instance = new PageShareHelper2();
                }
            }
        }
        return instance;
    }

    public void setPageSet(FeedItem pageSet) {
        this.pageSet = pageSet;
    }

    /**
     * Cancels with interruption allowed. The task fields keep their references after this.
     */
    public void reset() {
        activity = null;
        pageHolder = null;
        pageSet = null;
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        if (exportTask != null) {
            exportTask.cancel(true);
        }
    }


    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setPageHolder(BinderSession holder) {
        this.pageHolder = holder;
    }

    /**
     * With elements on some page, the annotation choice dialog opens with action 0. Otherwise
     * saveToAlbum(false) runs; when no set is present, that only logs.
     */
    public void share() {
        if (hasShareableContent()) {
            showImageOptions(0);
        } else {
            saveToAlbum(false);
        }
    }

    /**
     * overwrite is the task's execute argument. The new task replaces saveTask, so reset cancels
     * only the latest one.
     */
    void saveToAlbum(boolean overwrite) {
        if (pageSet == null) {
            log.error("PageFeedShareHelper", "saveToAlbum there isn't any page!");
            return;
        }
        saveTask = new SavePagesTask(activity, pageHolder, pageSet.getResourceItems());
        saveTask.execute(overwrite);
    }

    /**
     * The set passed in has to be the very object given to setPageSet (an identity test, not
     * equals). On a mismatch, or with no activity, the whole helper is reset and no dialog is
     * shown. linkUrl is not stored here; it travels in the listener and reaches handleLink only
     * when Public Link is tapped.
     */
    public void showShareOptions(FeedItem pageSet, String linkUrl) {
        if (activity == null || pageSet != this.pageSet) {
            reset();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.Share_Options);
        SparseIntArray items = new SparseIntArray();
        items.put(101, R.string.Public_Link);
        // Open in is offered only for a non-empty set whose pages all have one page type.
        if (isSameSource(pageSet.getResourceItems())) {
            items.put(103, R.string.Open_in);
        }

        ArrayAdapter<String> adapter = AndroidUtils.createStringAdapter(activity, items);
        builder.setAdapter(adapter, new ShareOptionsClickListener2(this, adapter, linkUrl));
        builder.setNegativeButton(R.string.Cancel, new DismissDialogListener(this));
        builder.show();
    }


    /**
     * Forwards the tags for every page of the current set to the session, with null as the third
     * argument. Nothing happens without a session or set, or with an empty page list.
     */
    public void addHandlesNamedTags(List<String> tags) {
        if (pageHolder == null || pageSet == null) {
            return;
        }
        List<PageItem> pageItems = pageSet.getResourceItems();
        if (pageItems != null && !pageItems.isEmpty()) {
            pageHolder.addHandlesNamedTags(pageItems, tags, null);
        }
    }

    /**
     * A null or empty url shows nothing and leaves the stored linkUrl as it was.
     */
    void handleLink(Context context, String url) {
        if (!TextUtils.isEmpty(url)) {
            linkUrl = url;
            showLinkDialog(context, url);
        }
    }


    /**
     * Built on the context passed in rather than on the activity field. It uses ids 104 to 106,
     * which PublicLinkClickListener2 switches on.
     */
    private void showLinkDialog(Context context, String linkUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.Public_Link);
        SparseIntArray items = new SparseIntArray();
        items.put(104, R.string.Copy);
        items.put(105, R.string.Email_Link);
        items.put(106, R.string.More);
        ArrayAdapter<String> adapter = AndroidUtils.createStringAdapter(context, items);
        builder.setAdapter(adapter, new PublicLinkClickListener2(this, adapter, linkUrl));
        builder.setNegativeButton(R.string.Cancel, new CancelClickListener(this));
        builder.show();
    }

    /**
     * Fetches each page through the session with no listener and returns true at the first one
     * whose element list is non-empty, releasing it first. For pages A with no elements and B with
     * three, A is passed over, and B is fetched, released, and gives true. No set, session or page
     * list gives false.
     */
    final boolean hasShareableContent() {
        if (pageSet == null || pageHolder == null) {
            return false;
        }
        List<PageItem> pageItems = pageSet.getResourceItems();
        if (pageItems != null) {
            BasePage basePage = null;
            Iterator<PageItem> iterator = pageItems.iterator();
            while (iterator.hasNext()) {
                PageItem pageItem = iterator.next();
                basePage = pageHolder.fetchResult(pageItem, (BoardPageListener) null);
                if (basePage != null && basePage.getElements() != null && basePage.getElements().size() > 0) {
                    basePage.release();
                    return true;
                }
            }
            // only the last fetched page is released
            if (basePage != null) {
                basePage.release();
            }

            return false;
        } else {
            return false;
        }
    }

    void exportPages(boolean withAnnotation) {
        if (activity == null || pageSet == null) {
            return;
        }
        // Only the first page of the set is exported, with withAnnotation as the task's argument.
        exportTask = new OpenPageInTask(activity, pageHolder, pageSet.getFirstResourceItem());
        exportTask.execute(withAnnotation);
    }

    /**
     * action is handed unchanged to BinderOptionClickListener: share sends 0 and the Open in
     * choice sends 1. The rows use ids 107 and 108, and the dialog has no title.
     */
    void showImageOptions(final int action) {
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        SparseIntArray items = new SparseIntArray();
        items.put(107, R.string.Image_with_Annotation);
        items.put(108, R.string.Image_without_Annotation);
        ArrayAdapter<String> adapter = AndroidUtils.createStringAdapter(activity, items);
        builder.setAdapter(adapter, new BinderOptionClickListener(this, adapter, action));
        builder.setNegativeButton(R.string.Cancel, new DismissDialogListener2(this));
        builder.show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /**
     * Uses the application context, so it works with no activity set. An empty link neither copies
     * nor shows the toast.
     */
    static void copyLink(String linkUrl) {
        if (!TextUtils.isEmpty(linkUrl)) {
            ClipboardUtil.copyText(BinderApplicationDelegate.getContext(), linkUrl);
            UiUtils.showLongToast(BinderApplicationDelegate.getContext(), R.string.This_share_link_has_been_copied_to_clipboard);
        }
    }

    static void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Needed because the intent is started from the application context, which is not an
        // activity. When no app handles ACTION_SEND, the exception is only logged.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            BinderApplicationDelegate.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            log.error("PageFeedShareHelper", "cannot share this text");
        }
    }

    /**
     * Takes the first item's type as the reference and returns false at the first item whose type
     * differs. Null or empty lists give false. Types X, X, Y return false at the third item; X, X
     * return true.
     */
    public static boolean isSameSource(List<PageItem> pageItems) {
        BinderTypes.PageType type = null;
        if (pageItems != null && pageItems.size() != 0) {
            for (PageItem pageItem : pageItems) {
                if (type == null) {
                    type = pageItem.getPageType();
                } else if (type != pageItem.getPageType()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

}
