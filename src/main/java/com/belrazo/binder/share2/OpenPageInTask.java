/*
 * Turns a binder page into a local file and offers it to other apps through a send chooser.
 * Whiteboard, image and PDF pages are rendered and saved as a PNG in the external cache directory,
 * while web, video and note pages use the file at their vector path. If the page's source is
 * missing, onPreExecute queues the page and shows a progress dialog, and type 140 bus events
 * advance the bar and clear the queue. doInBackground tries once, waits for the queue to empty if
 * needed, and then tries again, after which onPostExecute shares the result.
 */
package com.belrazo.binder.share2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.message.PayloadMessage;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.PageUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenPageInTask extends AsyncTask<Boolean, Integer, File> {
    private static Logger LOG = LoggerFactory.getLogger(OpenPageInTask.class);
    private final BinderSession board;
    private final PageItem page;
    /**
     * Pages still awaited from download events, matched by isSamePage rather than equals. The
     * Vector lets the bus handler and the polling loop in prepareFile share it through
     * synchronized methods.
     */
    private final Vector<PageItem> pendingPages = new Vector();
    private final Context context;
    private ProgressDialog progressDialog;

    @Override
    protected File doInBackground(Boolean... booleans) {
        return this.prepareFile(booleans);
    }

    @Override
    protected void onPostExecute(File file) {
        this.onFileReady(file);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        this.updateProgress(values);
    }

    public OpenPageInTask(Context context, BinderSession board, PageItem page) {
        this.context = context;
        this.board = board;
        this.page = page;
    }

    @com.squareup.otto.Subscribe
    public void onBoardViewEvent(PayloadMessage message) {
        // Only type 140 is handled. Key and value carry the current and total progress, and events
        // for pages that are not queued are ignored.
        switch (message.getType()) {
            case 140:
                PageItem eventPage = (PageItem) message.getObject();
                if (this.isQueued(eventPage)) {
                    this.onProgress(eventPage, ((Long) message.key).longValue(), ((Long) message.value).longValue());
                }
                break;
            default:
        }
    }

    /**
     * Walks the queue, skipping null entries, and returns true at the first entry that isSamePage
     * as target; an empty queue answers false at once.
     */
    private boolean isQueued(PageItem target) {
        if (this.pendingPages != null && !this.pendingPages.isEmpty()) {
            Iterator iterator = this.pendingPages.iterator();

            PageItem pending;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                pending = (PageItem) iterator.next();
            } while (pending == null || !pending.isSamePage(target));

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPreExecute() {
        LOG.debug("OpenPageInTask", "onPreExecute()");
        // Registering before the background work lets events for the queued page arrive while
        // prepareFile waits, and onFileReady undoes this registration.
        BusHolder.getInstance().register(this);
        // Queueing here, before doInBackground runs, is what makes the background thread wait;
        // when the source is present, nothing is queued and no dialog appears.
        if (this.hasMissingSource()) {
            this.pendingPages.add(this.page);
            this.showProgressDialog(100);
        }

    }

    /**
     * Chooses which source decides readiness: the background for whiteboard, image and PDF pages,
     * and the vector for web, video and note pages. Any other type, a null page or a null type
     * counts as not missing.
     */
    private boolean hasMissingSource() {
        boolean missing = false;
        if (this.page != null) {
            BinderTypes.PageType pageType = this.page.getPageType();
            if (pageType != null) {
                switch (pageType) {
                    case PAGE_TYPE_WHITEBOARD:
                    case PAGE_TYPE_IMAGE:
                    case PAGE_TYPE_PDF:
                        missing = TextUtils.isEmpty(this.page.loadBackground());
                        break;
                    case PAGE_TYPE_WEB:
                    case PAGE_TYPE_VIDEO:
                    case PAGE_TYPE_NOTE:
                        missing = TextUtils.isEmpty(this.page.loadVector());
                }
            }
        }

        return missing;
    }

    /**
     * Returns null without a flag, and the flag is passed on to the renderer. A null first attempt
     * leads to polling the queue every 500 ms until download events empty it, followed by one more
     * attempt. An interrupt stops the wait but still runs the second attempt.
     */
    protected File prepareFile(Boolean... flags) {
        if (flags != null && flags.length != 0) {
            // The first element must be non-null because it is unboxed.
            boolean renderFlag = flags[0].booleanValue();
            File file = this.getPageFile(renderFlag);
            if (file != null) {
                LOG.debug("OpenPageInTask", "doInBackground(), local path: " + file);
            } else {
                LOG.debug("OpenPageInTask", "doInBackground(), downloading...");

                try {
                    // wait until the download events have removed the page from the queue
                    while (!this.pendingPages.isEmpty()) {
                        Thread.sleep(500L);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                LOG.debug("OpenPageInTask", "doInBackground(), downloaded");
                file = this.getPageFile(renderFlag);
            }

            return file;
        } else {
            return null;
        }
    }

    protected void onFileReady(File file) {
        LOG.debug("OpenPageInTask", "onPostExecute(), local path: " + file);
        BusHolder.getInstance().unregister(this);
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        // The MIME type comes from the page type rather than the file, so a rendered PDF page goes
        // out as an image.
        this.shareFile(file, this.getMimeType(this.page));
    }

    /**
     * Runs on the UI thread; the dialog's max of 100 lets the published percent be set directly.
     */
    protected void updateProgress(Integer... values) {
        if (values != null && values.length > 0) {
            int progress = values[0].intValue();
            if (this.progressDialog != null) {
                this.progressDialog.setProgress(progress);
            }
        }

    }

    /**
     * For bitmap types, the page is rendered with renderFlag and saved as a PNG, and a null
     * bitmap, a failed temp file or a write error gives null. For vector types, it returns a File
     * for the non-empty vector path without checking that the file exists, which shareFile checks
     * later. Any other type, or a null page or type, gives null.
     */
    private File getPageFile(boolean renderFlag) {
        File file = null;
        if (this.page == null) {
            LOG.warn("OpenPageInTask", "process(), no this page");
        } else {
            BinderTypes.PageType pageType = this.page.getPageType();
            if (pageType == null) {
                LOG.warn("OpenPageInTask", "process(), no page type");
            } else {
                String vectorPath;
                switch (pageType) {
                    case PAGE_TYPE_WHITEBOARD:
                    case PAGE_TYPE_IMAGE:
                    case PAGE_TYPE_PDF:
                        Bitmap bitmap = PageUtils.renderPage(this.board, this.page, renderFlag);
                        if (bitmap != null) {
                            File savedFile = null;
                            FileOutputStream stream = null;

                            try {
                                File tempFile = this.createTempPageFile(BinderApplicationDelegate.getContext(), this.page, ".png");
                                if (tempFile != null) {
                                    stream = new FileOutputStream(tempFile);
                                    // PNG is lossless, so the quality value of 100 has no effect
                                    // on the output.
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                    savedFile = tempFile;
                                }
                            } catch (IOException e) {
                                LOG.error("OpenPageInTask", "Error when save bitmap.", e);
                            } finally {
                                // Closing in finally releases the file handle even when compress
                                // fails; an error while closing is only printed.
                                if (stream != null) {
                                    try {
                                        stream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }

                            // savedFile stays null unless the temp file was created and the stream
                            // opened.
                            return savedFile;
                        }
                        break;
                    case PAGE_TYPE_WEB:
                    case PAGE_TYPE_VIDEO:
                    case PAGE_TYPE_NOTE:
                        vectorPath = this.page.loadVector();
                        // An empty vector path leaves file null, which prepareFile treats as not
                        // yet downloaded.
                        if (!TextUtils.isEmpty(vectorPath)) {
                            file = new File(vectorPath);
                        }
                }

                return file;
            }
        }

        return file;
    }

    private void showProgressDialog(int max) {
        this.progressDialog = new ProgressDialog(this.context);
        // Style 1 is the horizontal bar, and the max of 100 matches the percents published by
        // onProgress and completePage.
        this.progressDialog.setProgressStyle(1);
        this.progressDialog.setTitle(BinderApplicationDelegate.getString(R.string.Downloading));
        this.progressDialog.setMax(max);
        this.progressDialog.setProgress(0);
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.show();
    }

    /**
     * Does nothing without a context, and a null or non-existent file shows a retry toast instead
     * of the chooser.
     */
    private void shareFile(File file, String mimeType) {
        if (this.context != null) {
            Intent intent;
            if (file != null && file.exists()) {
                intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(file));
                intent.setType(mimeType);
                this.context.startActivity(Intent.createChooser(intent, BinderApplicationDelegate.getString(R.string.Open_in)));
            } else {
                String message = BinderApplicationDelegate.getString(R.string.Resource_are_not_ready_for_sharing_Please_try_again);
                UiUtils.showLongToast(BinderApplicationDelegate.getContext(), message);
            }
        }

    }

    /**
     * When current equals total, the page completes, so the bar goes to 100 and the page leaves
     * the queue. A -1 in either count removes the page without forcing 100. With any non-zero
     * total, the computed percent is then published, for example 300 of 1200 gives 25, and -1 of
     * 1200 gives -0.08, which truncates to 0.
     */
    private void onProgress(PageItem eventPage, long current, long total) {
        if (total != 0L) {
            if (current == total) {
                this.completePage(eventPage);
            }

            if (current == -1L || total == -1L) {
                this.finishPage(eventPage);
            }

            int percent = (int) ((double) current * 1.0D / (double) total * 100.0D);
            super.publishProgress(new Integer[]{Integer.valueOf(percent)});
        }

    }

    private void finishPage(PageItem eventPage) {
        this.removeFromQueue(eventPage);
    }

    private void completePage(PageItem eventPage) {
        super.publishProgress(new Integer[]{Integer.valueOf(100)});
        // Removal here is what lets the polling loop in prepareFile stop and retry.
        this.removeFromQueue(eventPage);
    }

    /**
     * Creates a temp file in the app's external cache directory named after the page. For example,
     * a page name of minutes.pdf gives the prefix minutes, and createTempFile adds a generated
     * part before the suffix. A page without a usable base name falls back to its uid, and a
     * prefix such as ab becomes ab___. Returns null if creation throws.
     */
    private File createTempPageFile(Context context, PageItem pageItem, String suffix) {
        try {
            String baseName = org.apache.commons.io.FilenameUtils.getBaseName(BinderUtils.getPageName(pageItem));
            String prefix = TextUtils.isEmpty(baseName) ? pageItem.getPageUid() : baseName;
            // createTempFile needs a prefix of at least three characters.
            if (prefix.length() < 3) {
                prefix = prefix + "___";
            }
            // An empty suffix switches to the extension derived from the page, but the only caller
            // in this class passes .png.
            return File.createTempFile(prefix, TextUtils.isEmpty(suffix) ? this.getFileExtension(pageItem) : suffix, context.getExternalCacheDir());
        } catch (IOException e) {
            LOG.error("OpenPageInTask", "Error when create temp file.", e);
            return null;
        }
    }

    /**
     * PDF and web pages get fixed extensions. Other types take the extension of the first
     * non-empty value among annotation, vector path and label, so an annotation of scan.jpg gives
     * .jpg; if all three are empty, the result is an empty string.
     */
    private String getFileExtension(PageItem pageItem) {
        String extension;
        switch (pageItem.getPageType()) {
            case PAGE_TYPE_PDF:
                extension = ".pdf";
                break;
            case PAGE_TYPE_WEB:
                extension = ".html";
                break;
            default:
                String annotation = pageItem.getPageAnnotation();
                if (!TextUtils.isEmpty(annotation)) {
                    extension = "." + org.apache.commons.io.FilenameUtils.getExtension(annotation);
                    break;
                }

                String vectorPath = pageItem.getVectorPath();
                if (!TextUtils.isEmpty(vectorPath)) {
                    extension = "." + org.apache.commons.io.FilenameUtils.getExtension(vectorPath);
                    break;
                }

                String label = pageItem.getPageLabel();
                extension = !TextUtils.isEmpty(label) ? "." + org.apache.commons.io.FilenameUtils.getExtension(label) : "";
                break;
        }

        return extension;
    }

    /**
     * Removes only the first entry that isSamePage as target, skipping nulls, and does nothing if
     * no entry matches.
     */
    private void removeFromQueue(PageItem target) {
        if (this.pendingPages != null) {
            Iterator iterator = this.pendingPages.iterator();

            PageItem pending;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                pending = (PageItem) iterator.next();
            } while (pending == null || !pending.isSamePage(target));

            iterator.remove();
        }

    }

    private String getMimeType(PageItem pageItem) {
        String mimeType = null;
        if (pageItem != null && pageItem.getPageType() != null) {
            switch (pageItem.getPageType()) {
                case PAGE_TYPE_WHITEBOARD:
                    mimeType = "image/*";
                    break;
                case PAGE_TYPE_IMAGE:
                    mimeType = "image/*";
                    break;
                case PAGE_TYPE_PDF:
                    mimeType = "image/*";
                    break;
                case PAGE_TYPE_WEB:
                    mimeType = "text/html";
                    break;
                case PAGE_TYPE_VIDEO:
                    mimeType = "video/*";
                    break;
                case PAGE_TYPE_NOTE:
                    mimeType = "video/*";
                    break;
                case PAGE_TYPE_AUDIO:
                    mimeType = "audio/*";
                    break;
                case PAGE_TYPE_DESKTOPSHARE:
                    mimeType = "image/*";
                    break;
                case PAGE_TYPE_URL:
                    mimeType = "text/plain";
            }
        }

        return mimeType;
    }
}
