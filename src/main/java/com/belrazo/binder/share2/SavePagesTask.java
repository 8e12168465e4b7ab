/*
 * Saves a list of pages to device media on a background thread while showing a horizontal progress
 * dialog. onPreExecute registers on the event bus, counts pages of the five saveable types and
 * shows the dialog when there is at least one. doInBackground saves pages whose content is already
 * local, queues the others in pendingPages, and polls until bus events of type 140 remove every
 * queued page, then saves the pages that finished. Each saved, finished or failed page advances a
 * shared counter published as progress, and onPostExecute unregisters, closes the dialog and shows
 * a success toast.
 */
package com.belrazo.binder.share2;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.message.PayloadMessage;
import com.belrazo.binder.util.MediaUtil;
import com.belrazo.binder.util.PageUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.jhk.R;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Boolean parameter is crossFeeds for rendering, progress is the processed count, and there is
 * no result.
 */
public class SavePagesTask extends AsyncTask<Boolean, Integer, Void> {
    private static Logger logger = LoggerFactory.getLogger(SavePagesTask.class);
    private final Context context;
    private final BinderSession feedManager;
    private final List<PageItem> pages;

    /**
     * Pages waiting for a download, shared between the background thread, which adds and polls,
     * and bus callbacks, which remove; loops over it lock the vector itself.
     */
    private final Vector<PageItem> pendingPages = new Vector<>();

    private ProgressDialog progressDialog;

    /**
     * Changed only through nextProcessedCount, which is synchronized because the background thread
     * and bus callbacks both advance it.
     */
    private int processedCount = 0;
    /**
     * Set in onPreExecute; used as the progress bar maximum and as the final progress value.
     */
    private int totalCount;

    /**
     * Pages whose download finished, saved by the background thread once the queue is empty.
     */
    private final Vector<PageItem> readyPages = new Vector<>();

    /**
     * Keeps the caller's list by reference without copying it.
     */
    public SavePagesTask(Context context, com.belrazo.binder.board.BinderSession feedManager, List<PageItem> pageItems) {
        this.context = context;
        this.feedManager = feedManager;
        pages = pageItems;
    }

    /**
     * For type 140 the object is a PageItem and key and value are Long processed and total counts;
     * events for pages not queued here are dropped so other downloads don't move this task's
     * progress.
     */
    @com.squareup.otto.Subscribe
    public void onBoardViewEvent(final PayloadMessage token) {
        switch (token.getType()) {
            case 140:
                PageItem pageInfo = (PageItem) token.getObject();
                if (hasPendingPage(pageInfo)) {
                    handleDownloadEvent(pageInfo, ((Long) token.key).longValue(), ((Long) token.value).longValue());
                }
                break;
        }
    }

    /**
     * Matches with isSamePage rather than equals and skips null entries; the unlocked isEmpty
     * check is only an early exit.
     */
    private boolean hasPendingPage(PageItem pageInfo) {
        if (pendingPages == null || pendingPages.isEmpty()) {
            return false;
        }

        synchronized (pendingPages) {
            for (PageItem pendingPage : pendingPages) {
                if (pendingPage == null) {
                    continue;
                }

                if (pendingPage.isSamePage(pageInfo)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onPreExecute() {
        logger.info("onPreExecute()");
        // Registers before doInBackground queues any page, so download events for queued pages can
        // reach this task.
        BusHolder.getInstance().register(this);
        // For example, three images and one whiteboard give 4, so the bar runs from 0 to 4; with 0
        // no dialog is shown.
        totalCount = countProcessablePages();
        logger.debug("onPreExecute(), total processing: " + totalCount);
        if (totalCount > 0) {
            showProgressDialog(totalCount);
        }
    }

    @Override
    protected Void doInBackground(Boolean... params) {
        // Without an argument nothing is saved and the wait is skipped, but onPostExecute still
        // runs and shows the toast.
        if (params == null || params.length == 0) {
            return null;
        }

        processPages(params[0]);

        // wait until every pending page has reported its download result
        try {
            // Polls every 500 ms until ready or failed events have removed every queued page; an
            // interrupt ends the wait early, and the ready pages collected so far are still saved.
            while (!pendingPages.isEmpty()) {
                Thread.sleep(500);
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // the pages downloaded meanwhile are rendered and saved here, off the main thread
        for (PageItem page : readyPages.toArray(new PageItem[0])) {
            saveDownloadedPage(page, params[0]);
        }
        logger.debug("doInBackground(), exit");

        // Sets the bar to the full total at the end, even when some pages failed.
        publishProgress(totalCount);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        logger.info("onPostExecute()");
        // Runs on the main thread after saving; the toast appears even if no page was saved or
        // some failed.
        BusHolder.getInstance().unregister(this);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        UiUtils.showLongToast(context, R.string.Saved_successfully);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Progress calls without a value are ignored.
        if (values == null || values.length <= 0) {
            return;

        }

        int progress = values[0];
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    /**
     * Image and PDF pages use loadBackground as a readiness test and are rendered to bitmaps;
     * video and note pages use loadVector and save that file; whiteboards are rendered at once.
     * Pages with a null or any other type are skipped and do not advance the counter.
     */
    private void processPages(boolean crossFeeds) {
        if (pages == null || pages.isEmpty()) {
            logger.error("process(), no pages");
            return;
        }

        for (PageItem page : pages) {
            BinderTypes.PageType type = page.getPageType();
            if (type == null) {
                continue;
            }

            switch (type) {
                case PAGE_TYPE_IMAGE:
                case PAGE_TYPE_PDF:
                    String imageFile = page.loadBackground();
                    if (!TextUtils.isEmpty(imageFile)) {
                        savePageBitmap(page, crossFeeds);
                        publishProgress(nextProcessedCount());
                    } else {
                        logger.info("process(), type = " + type + ", downloading...");
                        // Saved later in doInBackground after its download event; its progress
                        // advances on that event, not here.
                        pendingPages.add(page);
                    }
                    break;
                case PAGE_TYPE_VIDEO:
                case PAGE_TYPE_NOTE:
                    String videoFile = page.loadVector();
                    if (!TextUtils.isEmpty(videoFile)) {
                        MediaUtil.saveVideo(BinderApplicationDelegate.getContext(), videoFile);
                        publishProgress(nextProcessedCount());
                    } else {
                        logger.info("process(), type = " + type + ", downloading...");
                        pendingPages.add(page);
                    }
                    break;
                case PAGE_TYPE_WHITEBOARD:
                    savePageBitmap(page, crossFeeds);
                    publishProgress(nextProcessedCount());
                    break;
            }
        }
    }

    /**
     * Must count the same types processPages handles, because the result is the progress maximum;
     * a null type matches none of them.
     */
    private int countProcessablePages() {
        if (pages == null) {
            return 0;
        }

        int result = 0;
        for (PageItem page : pages) {
            BinderTypes.PageType type = page.getPageType();
            if (type == BinderTypes.PageType.PAGE_TYPE_IMAGE
                    || type == BinderTypes.PageType.PAGE_TYPE_NOTE
                    || type == BinderTypes.PageType.PAGE_TYPE_VIDEO
                    || type == BinderTypes.PageType.PAGE_TYPE_PDF
                    || type == BinderTypes.PageType.PAGE_TYPE_WHITEBOARD) {
                result++;
            }
        }
        return result;
    }

    /**
     * Returns false when renderPage yields no bitmap, and then nothing is written.
     */
    private boolean savePageBitmap(PageItem page, boolean crossFeeds) {
        boolean result = false;
        long length = page.getPageLength();
        // Example: board id b1, page 3 and length 2048 give IMG_b1_3_2048.
        String imageName = String.format("IMG_%s_%s", buildImageName(page), length);
        Bitmap image = PageUtils.renderPage(feedManager, page, crossFeeds);
        if (image != null) {
            saveBitmap(image, imageName);
            result = true;
        }

        return result;
    }

    private String buildImageName(PageItem page) {
        if (page == null) {
            return "";
        }
        return String.format("%s_%s", page.getBoardId(), page.getPageNumber());
    }

    /**
     * Recycled bitmaps and empty names are skipped; after saving, the bitmap is recycled, so
     * callers must not use it again.
     */
    private void saveBitmap(Bitmap image, String name) {
        if (image == null || image.isRecycled() || TextUtils.isEmpty(name)) {
            return;
        }
        MediaUtil.saveBitmap(BinderApplicationDelegate.getContext(), image, name);
        ViewRecycler.recycleBitmap(image);
    }

    /**
     * A total of 0 is ignored, and -1 in either value marks a failure; a page is ready only when
     * processed equals total, so 512 of 1024 leaves it queued while 1024 of 1024 marks it ready.
     */
    private void handleDownloadEvent(PageItem page, long processed, long total) {
        if (total == 0) {
            return;
        }

        if (processed == -1 || total == -1) {
            onPageFailed(page);
        } else if (processed == total) {
            onPageReady(page);
        }
    }

    private void onPageReady(PageItem page) {
        // Added to readyPages before it leaves pendingPages, so when the wait loop sees an empty
        // queue the page is already in the ready list.
        readyPages.add(page);
        publishProgress(nextProcessedCount());
        removePendingPage(page);
    }

    /**
     * A failed page still advances progress so the bar can reach its total, but it is not saved.
     */
    private void onPageFailed(PageItem page) {
        publishProgress(nextProcessedCount());
        removePendingPage(page);
    }

    /**
     * Pre-increments under the instance lock so increments from the bus callbacks and the
     * background thread are not lost.
     */
    private synchronized int nextProcessedCount() {
        return ++processedCount;
    }

    /**
     * Repeats the readiness checks of processPages once the download is done; whiteboards are
     * never queued, so they need no branch here.
     */
    private void saveDownloadedPage(PageItem page, boolean crossFeeds) {
        BinderTypes.PageType type = page.getPageType();
        if (type == BinderTypes.PageType.PAGE_TYPE_IMAGE || type == BinderTypes.PageType.PAGE_TYPE_PDF) {
            savePageBitmap(page, crossFeeds);
        } else if (type == BinderTypes.PageType.PAGE_TYPE_VIDEO || type == BinderTypes.PageType.PAGE_TYPE_NOTE) {
            String videoFile = page.loadVector();
            if (!TextUtils.isEmpty(videoFile)) {
                MediaUtil.saveVideo(BinderApplicationDelegate.getContext(), videoFile);
            }
        }
    }

    /**
     * Determinate bar running from 0 to total, built on the task's context.
     */
    private void showProgressDialog(int total) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(BinderApplicationDelegate.getString(R.string.Saving));
        progressDialog.setMax(total);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    /**
     * Removes only the first matching entry, so a page queued twice stays pending once and the
     * wait goes on.
     */
    private void removePendingPage(PageItem page) {
        if (pendingPages == null) {
            return;
        }

        synchronized (pendingPages) {
            for (Iterator<PageItem> it = pendingPages.iterator(); it.hasNext(); ) {
                PageItem pendingPage = it.next();
                if (pendingPage == null) {
                    continue;
                }

                if (pendingPage.isSamePage(page)) {
                    it.remove();
                    return;
                }
            }
        }
    }
}
