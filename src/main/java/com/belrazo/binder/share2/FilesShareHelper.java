/*
 * A process-wide singleton that shares a selection from a file list: either a single item, or a
 * list of items and pages. Callers set the activity, repository and selection through the setters,
 * then call share, sharePages or showShareOptions. reset clears that state and cancels the running
 * tasks. Each dialog's rows come from a SparseIntArray that maps option keys to string ids, and a
 * listener object built with this helper receives the chosen row. Background work runs in
 * SavePagesTask, OpenFileInTask or OpenPageInTask, and the latest instance of each is kept so
 * reset can cancel it.
 */
package com.belrazo.binder.share2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.ArrayAdapter;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BasePage;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardPage;
import com.belrazo.binder.board.BoardPageListener;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.filedialog.ListItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.ClipboardUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesShareHelper implements DialogInterface.OnCancelListener {

    private static Logger logger = LoggerFactory.getLogger(FilesShareHelper.class);

    /**
     * Shared by all callers, so one flow's selection and activity stay visible to the next until
     * reset is called.
     */
    private static FilesShareHelper instance;

    private Activity activity;
    /**
     * When set, this item takes precedence over selectedList and selectedPages in both sharePages
     * and showShareOptions.
     */
    private ListItem selectedItem;
    private String link;
    private List<PageItem> selectedPages;
    /**
     * A raw list that is passed unchanged to importHandles as its first argument.
     */
    private List selectedList;
    private BinderSession repository;
    private ProgressDialog progressDialog;
    /**
     * Only the latest task of each kind is kept; starting another replaces the reference, so reset
     * cancels only that one.
     */
    private OpenFileInTask imageTask;
    private SavePagesTask shareTask;
    private OpenPageInTask pdfTask;

    private FilesShareHelper() {
    };

    /**
     * Double-checked creation: the outer check avoids locking once the instance exists, and the
     * inner check stops two threads that both saw null from creating two instances.
     */
    public static FilesShareHelper getInstance() {
        if(instance == null) {
            synchronized (FilesShareHelper.class) {
                if(instance == null) {
                    instance = new FilesShareHelper();
                }
            }
        }
        return instance;
    }

    public void setSelectedItem(ListItem selectedItem) {
        this.selectedItem = selectedItem;
    }

    public void setSelectedList(List selectedList) {
        this.selectedList = selectedList;
    }

    public void setSelectedPages(List<PageItem> selectedPages) {
        this.selectedPages = selectedPages;
    }

    /**
     * Drops the activity, repository and selection, and dismisses any progress dialog. The three
     * kept tasks are cancelled with mayInterruptIfRunning set to true. Call this when the sharing
     * screen goes away so the singleton stops holding the activity.
     */
    public void reset() {
        this.activity = null;
        this.repository = null;
        this.selectedItem = null;
        this.selectedList = null;
        this.selectedPages = null;
        if(this.progressDialog != null) {
            progressDialog.dismiss();
            this.progressDialog = null;
        }

        if(imageTask != null) {
            imageTask.cancel(true);
        }

        if (pdfTask != null) {
            pdfTask.cancel(true);
        }

        if(shareTask != null) {
            shareTask.cancel(true);
        }
    }

    /**
     * Does nothing without a repository. A selected item is wrapped in a one-element list and sent
     * with null pages; if its getItem is null, nothing is sent. Otherwise the list and the pages
     * are passed together, and either one may be null.
     */
    public void sharePages(List<String> emails) {
        if(repository == null) return;
        if(selectedItem != null) {
            Object item = selectedItem.getItem();
            if(item != null) {
                repository.importHandles(Arrays.asList(item), null, emails, null);
            }
        } else if(selectedList != null || selectedPages != null) {
            repository.importHandles(selectedList, selectedPages, emails, null);
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setRepository(BinderSession repository) {
        this.repository = repository;
    }

    /**
     * TextUtils.isEmpty covers both null and "", so neither reaches the clipboard or shows the
     * toast.
     */
    static void copyLink(String link) {
        if(!TextUtils.isEmpty(link)) {
            ClipboardUtil.copyText(BinderApplicationDelegate.getContext(), link);
            UiUtils.showLongToast(BinderApplicationDelegate.getContext(), R.string.This_share_link_has_been_copied_to_clipboard);
        }
    }

    /**
     * A start from a context that is not an activity needs FLAG_ACTIVITY_NEW_TASK. When no app
     * accepts text/plain, the failure is only logged.
     */
    public static void shareText(String linkText) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, linkText);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            BinderApplicationDelegate.getContext().startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            logger.error("cannot share this text", ex);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /**
     * Package-private so listeners in this package can open the link dialog; an empty or null link
     * shows nothing.
     */
    final void showShareMenu(String link) {
        if(!TextUtils.isEmpty(link)) {
            showLinkDialog(link);
        }
    }

    /**
     * Returns quietly without an activity, because the dialog builder needs one.
     */
    private void showLinkDialog(final String link) {
        if(activity == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.Public_Link);
        SparseIntArray options = new SparseIntArray();
        // Keys 104–106 are the ids that FilesLinkClickListener switches on.
        options.put(104, R.string.Copy);
        options.put(105, R.string.Email_Link);
        options.put(106, R.string.More);
        final ArrayAdapter<String> adapter = AndroidUtils.createStringAdapter(activity, options);
        builder.setAdapter(adapter, new FilesLinkClickListener(this, adapter, link));
        builder.setNegativeButton(R.string.Cancel, new CancelDialogListener(this));
        builder.show();
    }

    /**
     * Without an activity, nothing can be shown, so the helper resets itself. A header item goes
     * straight to the link dialog. Any other single item offers Public Link and Open in. A list or
     * page selection offers Public Link only. With nothing selected, no dialog appears.
     */
    public void showShareOptions(final String link) {
        if(activity == null) {
            reset();
            return;
        }
        this.link = link;
        if(selectedItem != null) {
            if (selectedItem.isHeader()) {
                showLinkDialog(link);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setTitle(R.string.Share_Options);
                SparseIntArray options = new SparseIntArray();
                options.put(101, R.string.Public_Link);
                options.put(103, R.string.Open_in);
                final ArrayAdapter<String> adapter = AndroidUtils.createStringAdapter(activity, options);
                builder.setAdapter(adapter, new ItemActionListener(this, adapter, link));
                builder.setNegativeButton(R.string.Cancel, new CloseDialogListener(this));
                builder.show();
            }
        } else if(selectedList != null || selectedPages != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle(R.string.Share_Options);
            SparseIntArray options = new SparseIntArray();
            options.put(101, R.string.Public_Link);
            final ArrayAdapter<String> adapter = AndroidUtils.createStringAdapter(activity, options);
            builder.setAdapter(adapter, new ItemSelectListener(this, adapter, link));
            builder.setNegativeButton(R.string.Cancel, new DismissDialogListener3(this));
            builder.show();
        }
    }

    /**
     * Asks about annotations only when canShare finds a page with elements; otherwise it starts
     * the image task without them right away.
     */
    public void share() {
        if(canShare()) {
            showTypeChooser(0);
        } else {
            startImageTask(false);
        }
    }

    /**
     * type is not read here; it is handed to the listener, which decides what to start for the
     * chosen row.
     */
    void showTypeChooser(int type) {
        if(activity == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.Choose_Type);
        SparseIntArray options = new SparseIntArray();
        options.put(107, R.string.Image_with_Annotation);
        options.put(108, R.string.Image_without_Annotation);
        final ArrayAdapter<String> adapter = AndroidUtils.createStringAdapter(activity, options);
        builder.setAdapter(adapter, new ModeToggleListener(this, adapter, type));
        builder.setNegativeButton(R.string.Cancel, new ExitDialogListener(this));
        builder.show();
    }

    /**
     * True as soon as one page is shareable; a null list or an empty list gives false. For
     * example, [null, a PDF page] gives true, because isSharablePage treats null as false and the
     * loop moves on.
     */
    public static boolean hasSharablePages(List<PageItem> pages) {
        boolean result = false;
        if(pages != null) {
            for(Iterator<PageItem> i = pages.iterator(); i.hasNext();) {
                PageItem handle = i.next();
                if (isSharablePage(handle)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns null, not an empty list, when either argument is null or the item is not a
     * PageGroupItem, so callers must check for null.
     */
    public static List<PageItem> collectPages(ListItem site, BinderSession binder) {
        List<PageItem> pages = null;
        if(site != null && binder != null) {
            Object item = site.getItem();
            if (item instanceof PageGroupItem) {
                pages = binder.listHandlesFor((PageGroupItem)item);
            }
        }
        return pages;
    }

    /**
     * Only image, video, note, PDF and whiteboard pages count; a null item or any other type gives
     * false.
     */
    private static boolean isSharablePage(PageItem item) {
        boolean result = false;
        if(item != null) {
            BinderTypes.PageType pageType = item.getPageType();
            if (pageType == BinderTypes.PageType.PAGE_TYPE_IMAGE
                    || pageType == BinderTypes.PageType.PAGE_TYPE_VIDEO
                    || pageType == BinderTypes.PageType.PAGE_TYPE_NOTE
                    || pageType == BinderTypes.PageType.PAGE_TYPE_PDF
                    || pageType == BinderTypes.PageType.PAGE_TYPE_WHITEBOARD) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Fetches pages one at a time until one has at least one element. Each fetched page is
     * released before the next fetch and again after the loop, so at most one fetched page is held
     * at a time. Returns false with no repository or no pages.
     */
    final boolean canShare() {
        if(repository == null) return false;
        List<PageItem> pages = collectPages(selectedItem, repository);
        if(pages == null || pages.isEmpty()) return false;
        boolean result = false;
        BasePage firstPage = null;
        for(Iterator<PageItem> i = pages.iterator(); i.hasNext();) {
            PageItem page = i.next();
            if(firstPage != null) {
                firstPage.release();
            }
            firstPage = repository.fetchResult(page, (BoardPageListener) null);
            if(firstPage != null && firstPage.getElements() != null && firstPage.getElements().size() > 0) {
                result = true;
                break;
            }
        }
        if(firstPage != null) {
            firstPage.release();
        }
        return result;
    }

    /**
     * pages comes from collectPages and may be null when the selection is not a page group; it is
     * passed to SavePagesTask as it is.
     */
    void startImageTask(boolean annot) {
        if(activity == null || repository == null) return;
        List<PageItem> pages = collectPages(selectedItem, repository);
        shareTask = new SavePagesTask(activity, repository, pages);
        shareTask.execute(annot);
    }

    /**
     * Prefers the item's file version: when there is one, OpenFileInTask opens it with annotations
     * off. Otherwise a PageItem goes to OpenPageInTask with annot, and any other item starts
     * nothing.
     */
    void startPdfTask(boolean annot) {
        if(activity == null || selectedItem == null || repository == null) return;
        BoardPage bp = selectedItem.getFileVersion();
        if(bp != null) {
            imageTask = new OpenFileInTask(activity, bp);
            imageTask.execute(false);
        } else {
            Object item = selectedItem.getItem();
            if(item instanceof PageItem) {
                pdfTask = new OpenPageInTask(activity, repository, (PageItem) item);
                pdfTask.execute(annot);
            }
        }
    }
}
