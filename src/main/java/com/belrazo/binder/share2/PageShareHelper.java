/*
 * A singleton that shares one page or page group. The caller sets the activity, repository and
 * page, then calls share, saveToAlbum, sharePages or showShareOptions. Each dialog is built from
 * an option-key map, and listeners in this package (ShareOptionsClickListener,
 * PageLinkClickListener, TypeClickListener) call the package-private methods here. getInstance
 * registers the instance on the app bus, and reset unregisters it, cancels the kept tasks and
 * drops the activity, repository and link.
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
import com.belrazo.binder.board.BasePage;
import com.belrazo.binder.board.BoardPage;
import com.belrazo.binder.board.BoardPageListener;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.ClipboardUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageShareHelper implements DialogInterface.OnCancelListener {

    private static Logger logger = LoggerFactory.getLogger(PageShareHelper.class);

    private static PageShareHelper instance;

    private String link;
    /**
     * Tracks bus registration so that neither getInstance nor reset registers or unregisters
     * twice.
     */
    private boolean registered;
    /**
     * Package-private because ShareOptionsClickListener reads it to open the link dialog.
     */
    Activity activity;
    /**
     * Package-private because PageLinkClickListener checks whether it is a PageGroupItem to choose
     * the token code.
     */
    PageItem page;

    private BinderSession repository;
    private OpenFileInTask imageTask;
    private OpenPageInTask pdfTask;
    private SavePagesTask shareTask;

    private PageShareHelper() {
    };

    /**
     * The instance registers on the bus whenever it is not registered, so the first getInstance
     * call after a reset subscribes it again.
     */
    public static PageShareHelper getInstance() {
        if(instance == null) {
            synchronized (PageShareHelper.class) {
                if(instance == null) {
                    instance = new PageShareHelper();
                }
            }
        }
        if(!instance.registered) {
            BusHolder.getInstance().register(instance);
            instance.registered = true;
        }
        return instance;
    }

    /**
     * Cancels each kept task with mayInterruptIfRunning set to true, then clears the references
     * the dialogs depend on and leaves the bus.
     */
    public void reset() {
        if(imageTask != null) {
            imageTask.cancel(true);
        }
        if(pdfTask != null) {
            pdfTask.cancel(true);
        }
        if(shareTask != null) {
            shareTask.cancel(true);
        }
        this.activity = null;
        this.repository = null;
        this.link = null;
        if(registered) {
            BusHolder.getInstance().unregister(this);
            registered = false;
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setRepository(BinderSession repository) {
        this.repository = repository;
    }

    public void setPage(PageItem page) {
        this.page = page;
    }

    /**
     * A file is handled as its group page.
     */
    public void setPageGroup(PageGroupItem pageGroup) {
        this.page = pageGroup;
    }

    public static void copyLink(String link) {
        if(!TextUtils.isEmpty(link)) {
            ClipboardUtil.copyText(BinderApplicationDelegate.getContext(), link);
            UiUtils.showLongToast(BinderApplicationDelegate.getContext(), R.string.This_share_link_has_been_copied_to_clipboard);
        }
    }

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

    /**
     * Nothing happens without both a repository and a page. A page group is sent as the BoardPage
     * from createGroupView through addEntryWithTags, and nothing is sent if that view is null. Any
     * other page goes as a one-element list through addHandlesNamedTags.
     */
    public void sharePages(List<String> emails) {
        if(repository != null && page != null) {
            if(page instanceof PageGroupItem) {
                BoardPage bp = ((PageGroupItem)page).createGroupView();
                if(bp != null) {
                    repository.addEntryWithTags(bp, emails, null);
                }
            } else {
                List<PageItem> pages = Arrays.asList(page);
                repository.addHandlesNamedTags(pages, emails, null);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /**
     * The link is stored and the dialog shown only when the link is non-empty.
     */
    final void showShareMenu(Context context, String link) {
        if(!TextUtils.isEmpty(link)) {
            this.link = link;
            showLinkDialog(context, link);
        }
    }

    /**
     * Builds the dialog on the given context rather than the stored activity. It needs a page,
     * because PageLinkClickListener reads the page to choose its token code.
     */
    private void showLinkDialog(Context context, final String link) {
        if(page == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.Public_Link);
        SparseIntArray options = new SparseIntArray();
        options.put(104, R.string.Copy);
        options.put(105, R.string.Email_Link);
        options.put(106, R.string.More);
        final ArrayAdapter<String> adapter = AndroidUtils.createStringAdapter(context, options);
        builder.setAdapter(adapter, new PageLinkClickListener(this, adapter, link));
        builder.setNegativeButton(R.string.Cancel, new DismissClickListener2(this));
        builder.show();
    }

    /**
     * Resets the helper when there is no activity. Keys 101 and 103 are the ones
     * ShareOptionsClickListener handles.
     */
    public void showShareOptions(final String link) {
        if(activity == null) {
            reset();
            return;
        }
        this.link = link;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.Share_Options);
        SparseIntArray options = new SparseIntArray();
        options.put(101, R.string.Public_Link);
        options.put(103, R.string.Open_in);
        final ArrayAdapter<String> adapter = AndroidUtils.createStringAdapter(activity, options);
        builder.setAdapter(adapter, new ShareOptionsClickListener(this, adapter, link));
        builder.setNegativeButton(R.string.Cancel, new DismissClickListener3(this));
        builder.show();
    }

    /**
     * Type 0 makes TypeClickListener start the image task, with or without annotations as the user
     * picks.
     */
    public void share() {
        if(hasRenderablePage()) {
            showTypeChooser(0);
        } else {
            startImageTask(false);
        }
    }

    /**
     * Saves the page as an image in the album; a page with elements first asks whether to draw
     * them.
     */
    public void saveToAlbum() {
        if(hasRenderablePage()) {
            showTypeChooser(0);
        } else {
            startImageTask(false);
        }
    }

    /**
     * Fetches the page and returns true when it has at least one element. The fetched page is
     * released on both branches, and a null page gives false.
     */
    final boolean hasRenderablePage() {
        boolean result = false;
        if(page != null) {
            BasePage p = repository.fetchResult(page, (BoardPageListener) null);
            if(p != null && p.getElements() != null && p.getElements().size() > 0) {
                result = true;
                p.release();
            } else if(p != null) {
                p.release();
            }
        }
        return result;
    }

    /**
     * type goes to TypeClickListener: 0 leads to startImageTask and 1 to startPdfTask.
     */
    void showTypeChooser(int type) {
        if(activity == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.Choose_Type);
        SparseIntArray options = new SparseIntArray();
        options.put(107, R.string.Image_with_Annotation);
        options.put(108, R.string.Image_without_Annotation);
        final ArrayAdapter<String> adapter = AndroidUtils.createStringAdapter(activity, options);
        builder.setAdapter(adapter, new TypeClickListener(this, adapter, type));
        builder.setNegativeButton(R.string.Cancel, new DismissClickListener4(this));
        builder.show();
    }

    void startImageTask(boolean annot) {
        if (activity == null || page == null || repository == null) return;
        // The single page is wrapped in a one-element list because SavePagesTask takes a list.
        List<PageItem> pages = Arrays.asList(page);
        shareTask = new SavePagesTask(activity, repository, pages);
        shareTask.execute(annot);
    }

    void startPdfTask(boolean annot) {
        if (activity == null || page == null) return;

        // A page group is opened through its createGroupView BoardPage with OpenFileInTask; a
        // plain page goes to OpenPageInTask. Both are passed annot.
        if(page instanceof PageGroupItem) {
            BoardPage bp = ((PageGroupItem)page).createGroupView();
            imageTask = new OpenFileInTask(activity, bp);
            imageTask.execute(annot);
        } else {
            pdfTask = new OpenPageInTask(activity, repository, page);
            pdfTask.execute(annot);
        }
    }
}
