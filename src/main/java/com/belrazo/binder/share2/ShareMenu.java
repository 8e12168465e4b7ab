/*
 * Shares and saves board pages. It renders each page to a bitmap, either its background image or a
 * white canvas, with SVG annotations drawn on top. The bitmaps are saved to the album or written
 * to cache files for a share intent, with progress shown in a dialog. The work runs in async tasks
 * that call back into this object: showProgress sets pendingCount and failedCount, and onPageSaved
 * decrements and counts them as each save task finishes, so showProgress must run before any task
 * starts. Download progress and readiness arrive through RequestListener callbacks and the event
 * bus and are posted to ShareMenuHandler. Action sheet clicks choose between sharing text, sharing
 * files and saving to the album.
 */
package com.belrazo.binder.share2;

import com.baoyz.actionsheet.ActionSheet;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.board.BasePage;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardPage;
import com.belrazo.binder.board.BoardPageListener;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.PageElement;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.BinderTypes.PageType;
import com.belrazo.binder.message.PayloadMessage;
import com.belrazo.binder.request.RequestListener;
import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.MailUtil;
import com.belrazo.binder.util.MediaUtil;
import com.belrazo.binder.util.PageUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.image.BitmapDecoder;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParserException;

public class ShareMenu implements DialogInterface.OnCancelListener, ActionSheet.ActionSheetListener, RequestListener {

    static Logger log = LoggerFactory.getLogger(ShareMenu.class);

    private Activity activity;

    private BinderSession sdkModel;

    private boolean cancelled;

    /**
     * Shared with ShareMenuHandler, which null-checks it. showProgress and shareMultiplePages each
     * replace it with a new dialog.
     */
    ProgressDialog progressDialog;

    /**
     * Set by setPages. Its size is the denominator for the progress percentage and for the
     * saved/failed message in onPageSaved.
     */
    List<PageItem> pages;

    /**
     * Read by ShareMenuHandler as the source path of the copy once a file is ready.
     */
    String targetPath;

    private BoardPage selectedPage;

    /**
     * Percentage written by updateProgress and read by the handler when it applies
     * MSG_PROGRESS_UPDATE.
     */
    int progress;

    /**
     * Only read for its name in download-failure messages; null gives an empty name.
     */
    FeedItem currentFile;

    /**
     * When false, drawAnnotations skips the SVG elements. The annotated and raw share options set
     * it before rendering.
     */
    private boolean withAnnotation = true;

    /**
     * Decides in handleShareOption whether a chosen option saves to the album or shares files.
     */
    private boolean pagesReady = false;

    private String shareTitle;

    private String shareName;

    // the number of page which need doing save operation.
    private int pendingCount;

    // the number of failed pages which need doing save operation.
    private int failedCount;

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * creates this ShareMenu, and its messages run there.
     */
    private Handler handler = new ShareMenuHandler(this);

    public ShareMenu() {
        // Registering with the bus is what delivers onBoardViewEvent.
        BusHolder.getInstance().register(this);
    }

    @Override
    public void onProgress(Object key, String id, long currentSize, long totalSize) {
        // Progress of a keyed request is converted to a percentage and applied to the dialog
        // through the handler.
        updateProgress(currentSize, totalSize);
    }

    @Override
    public void onKeyedSuccess(Object key, String id, String name,
                                BelrazoMessages.OfflineRequest request,
                                BelrazoMessages.Response response) {

    }

    @Override
    public void onTransferFailed(Object key, String id,
                               BelrazoMessages.OfflineRequest request,
                               BelrazoMessages.Response response) {

    }

    @Override
    public void onFetched(Object key, String id, String reason) {
        // The reason string becomes msg.obj, which the handler uses as the destination path of the
        // copy.
        notifyFileReady(reason);
    }

    @Override
    public void onDismiss(ActionSheet dialog, boolean longClick) {
    }

    @Override
    public void onOtherButtonClick(ActionSheet dialog, int position) {
        // The position goes straight to handleShareOption, so the order of the sheet's items must
        // match the codes checked there.
        handleShareOption(position);

    }

    public void saveToAlbum(List<PageItem> list) {
        if (list == null || list.isEmpty()) {
            log.error("ShareMenu", "saveToAlbum there isn't any page!");
            return;
        }
        setPages(list);
        // Counts only the five types that savePage hands to a task. For example, a list of image,
        // audio and PDF pages gives 2. Counting a type that starts no task would keep pendingCount
        // from ever reaching zero.
        int pendingPhotosCount = 0;
        for (PageItem pageItem : list) {
            if (pageItem.getPageType() == PageType.PAGE_TYPE_IMAGE
                    || pageItem.getPageType() == PageType.PAGE_TYPE_NOTE
                    || pageItem.getPageType() == PageType.PAGE_TYPE_VIDEO
                    || pageItem.getPageType() == PageType.PAGE_TYPE_PDF
                    || pageItem.getPageType() == PageType.PAGE_TYPE_WHITEBOARD) {
                pendingPhotosCount++;
            }
        }
        showProgress(pendingPhotosCount);
        for (PageItem pageItem : list) {
            // Each task later calls onPageSaved once, which is why the counters and the dialog
            // were set up before this loop.
            savePage(pageItem);
        }
    }

    public void setPages(List<PageItem> pages) {
        this.pages = pages;
    }

    private void showProgress(int pendingPhotosCount) {
        // Unlocked again in onPageSaved once pendingCount reaches zero.
        AndroidUtils.lockOrientation(true, activity);

        // Reset on every run so counts from an earlier run do not carry over.
        pendingCount = pendingPhotosCount;
        failedCount = 0;

        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(BinderApplicationDelegate.getString(R.string.Loading));
        // Max 100 because onPageSaved and updateProgress both report percentages.
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    private void savePage(PageItem pageItem) {
        PageType pageType = getPageType(pageItem);
        // PDF, image and whiteboard pages are rendered to a bitmap, and note and video pages are
        // saved from their media; all other types start no task.
        switch (pageType) {
            case PAGE_TYPE_PDF:
            case PAGE_TYPE_IMAGE:
            case PAGE_TYPE_WHITEBOARD:
                SaveImageTask saveImageTask = new SaveImageTask(this, pageItem);
                saveImageTask.execute();
                break;
            case PAGE_TYPE_NOTE:
            case PAGE_TYPE_VIDEO:
                SaveMediaTask saveMediaTask = new SaveMediaTask(this, pageItem);
                saveMediaTask.execute();
                break;
            case PAGE_TYPE_AUDIO:
            case PAGE_TYPE_DESKTOPSHARE:
            case PAGE_TYPE_URL:
            case PAGE_TYPE_WEB:
            case PAGE_TYPE_NOT_SUPPORTED:
            default:
                break;
        }

    }

    private PageType getPageType(PageItem pageItem) {
        // Null maps to NOT_SUPPORTED, so savePage's switch falls into the no-op cases instead of
        // throwing on a null enum.
        return pageItem == null ? PageType.PAGE_TYPE_NOT_SUPPORTED : pageItem.getPageType();
    }

    boolean saveRenderedPage(PageItem pageItem) {
        boolean needDelay = false;

        // Built from board id, sequence and revision; for example board b1, sequence 3 and
        // revision 7 give IMG_b1_3_7.
        String mediaFileName = String.format("IMG_%s_%s", buildFileBase(pageItem), pageItem.getRevision());
        Bitmap bitmap = renderPage(pageItem);
        if (bitmap != null) {
            saveBitmapToAlbum(bitmap, mediaFileName);
            needDelay = true;
        }
        // Runs on SaveImageTask's background thread, and the returned value is that task's success
        // flag.
        return needDelay;
    }

    final Bitmap renderPage(PageItem pageItem) {
        BasePage page = null;
        Bitmap bitmap = null;
        // A null result here, as on every failure path below, is treated by callers as a failed
        // page.
        if (sdkModel == null || pageItem == null) {
            return bitmap;
        }
        page = sdkModel.fetchResult(pageItem, (BoardPageListener) null);
        if (page == null) {
            return bitmap;
        }

        // A release signalled through this callback also releases the fetched page.
        page.setCallback(new RenderCallback(this, page));


        PageType pageType = pageItem.getPageType();
        if (pageType == PageType.PAGE_TYPE_WHITEBOARD) {

            try {
                // A whiteboard has no background, so it starts as a white bitmap of the item's
                // size; the int casts drop any fractional part.
                bitmap = Bitmap.createBitmap((int) pageItem.getWidth(), (int) pageItem.getHeight(), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                drawAnnotations(bitmap, pageItem, page);
            } catch (Throwable t) {
                log.error("ShareMenu", "Error when draw image.", t);
                bitmap = null;
            }

        } else {

            String pageSource = page.loadBackground();
            // Both the loaded background path and the item's page source must be present;
            // otherwise the bitmap stays null.
            if (!TextUtils.isEmpty(pageSource)
                    && PageUtils.hasPageSource(pageItem)) {
                try {
                    bitmap = BitmapDecoder.decode(pageSource, (int) pageItem.getWidth(), (int) pageItem.getHeight(), true);
                    drawAnnotations(bitmap, pageItem, page);
                } catch (Throwable t) {
                    log.error("ShareMenu", "Error when draw image.", t);
                    bitmap = null;
                }
            }
        }
        // Reached on every path after a successful fetch, including when rendering failed.
        page.release();
        return bitmap;
    }

    private String buildFileBase(PageItem pageItem) {
        if (pageItem == null) {
            return "";
        }

        return String.format("%s_%s", pageItem.getBoardId(), pageItem.getSequence());
    }

    private void saveBitmapToAlbum(Bitmap bitmap, String mediaFileName) {
        // Such bitmaps are skipped without notice, and the caller still reports the page as saved.
        if (bitmap == null || bitmap.isRecycled() || TextUtils.isEmpty(mediaFileName)) {
            return;
        }

        Context context = BinderApplicationDelegate.getContext();
        MediaUtil.saveBitmap(context, bitmap, mediaFileName);
        // The bitmap is recycled right after the save, so callers must not draw or reuse it
        // afterwards.
        ViewRecycler.recycleBitmap(bitmap);
    }

    void onPageSaved(boolean result, PageItem pageItem) {
        // Runs on the UI thread from each save task's onPostExecute, once per started task.
        pendingCount--;

        if (!result) {
            failedCount++;
        }

        // While the dialog is hidden the counters still change, but there is no progress update,
        // orientation unlock or toast.
        if (!progressDialog.isShowing()) {
            return;
        }

        if (pendingCount == 0) {
            progressDialog.dismiss();
            AndroidUtils.lockOrientation(false, activity);

            if (failedCount == 0) {
                UiUtils.showLongToast(BinderApplicationDelegate.getContext(), R.string.These_page_imagevideo_have_been_saved_to_your_photo_album);
                return;
            }

            // For example, with 5 pages and 2 failures the message reports 3 saved and 2 failed.
            String s = BinderApplicationDelegate.getContext().getString(R.string.n_pages_saved_pages_failed, (pages.size() - failedCount), failedCount);

            //all failed
            if (pages.size() == failedCount) {
                s = BinderApplicationDelegate.getContext().getString(R.string.Resource_are_not_ready_for_sharing_Please_try_again);
            }
            UiUtils.showToast(BinderApplicationDelegate.getContext(), s);

        } else {
            int maxCount = pages.size();
            // Integer percentage of pages done; for example 4 pages with 1 pending give
            // (4-1)*100/4 = 75.
            progressDialog.setProgress((maxCount - pendingCount) * 100 / maxCount);
        }
    }

    private void drawAnnotations(Bitmap bitmap, PageItem pageData, BasePage page) {
        if (bitmap == null || pageData == null || page == null) {
            return;
        }

        Canvas canvas = new Canvas(bitmap);
        // Annotations are drawn only on bitmap pages and only when withAnnotation is on.
        if (PageUtils.isBitmapPage(page) && withAnnotation) {
            List<PageElement> elements = page.getElements();
            if (elements != null) {
                for (PageElement element : elements) {
                    drawAnnotation(canvas, element);
                }
            }
        }

        // Reduced modulo 360, so 450 becomes 90 and 360 skips the rotate.
        long rotation = page.getRotation() % 360;

        if (rotation != 0) {
            canvas.rotate(rotation);
        }

    }

    private void drawAnnotation(Canvas canvas, PageElement element) {
        if (element == null) {
            return;
        }
        try {
            // Each element holds SVG text, and every parsed item is tied back to its element
            // before it draws itself.
            for (com.svg.annotation.AnnotationItem ai : com.svg.annotation.parser.SvgParser.parse(element.getSvgContent()).getElements()) {
                ai.setPageElement(element);
                ai.draw(canvas);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void shareText(String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            BinderApplicationDelegate.getContext().startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            log.error("cannot share this text", e);
        }
    }

    private void sendEmailWithAttachment(String filePath) {
        if (sdkModel == null) {
            log.error("ShareMenu", "sendEmailWithAttachment(), sdk model is null");
            return;
        }
        // The subject uses the session key. A body is added only when shareName is non-empty;
        // otherwise null content is passed.
        String subject = BinderApplicationDelegate.getFormattedString(R.string.Shared_from, sdkModel.getKey());
        String content = null;
        if (!TextUtils.isEmpty(shareName)) {
            content = BinderApplicationDelegate.getFormattedString(R.string.I_d_like_to_share_a_file_from_Belrazo_Binder_with_you, shareName);
        }
        MailUtil.sendEmailWithAttachment(BinderApplicationDelegate.getContext(), null, subject, content, filePath);
    }


    @Override
    public void onCancel(DialogInterface dialog) {

    }

    @com.squareup.otto.Subscribe
    public void onBoardViewEvent(PayloadMessage event) {
        // Only these three event types are handled; any other type is ignored.
        switch (event.getType()) {

            case 113:
                // A ready event is ignored when no page is selected.
                if (selectedPage != null) {
                    notifyFileReady(selectedPage.getPath());
                }
                break;
            case 114:
                onShareFailed();
                break;
            case 11:
                // The data is read as [current, total]; each cast from Object to long unboxes, so
                // both entries must be Long.
                Object[] data = (Object[]) event.getData();
                if (data != null) {
                    updateProgress((long) data[0], (long) data[1]);
                }
                break;
        }
    }

    String getMimeType(PageType pageType) {
        String mimeType = null;

        // Notes share the video type and PDF gets its exact type. Types not listed, such as
        // NOT_SUPPORTED, return null.
        switch (pageType) {
            case PAGE_TYPE_IMAGE:
                mimeType = "image/*";
                break;
            case PAGE_TYPE_VIDEO:
                mimeType = "video/*";
                break;
            case PAGE_TYPE_AUDIO:
                mimeType = "audio/*";
                break;
            case PAGE_TYPE_PDF:
                mimeType = "application/pdf";
                break;
            case PAGE_TYPE_NOTE:
                mimeType = "video/*";
                break;
            case PAGE_TYPE_DESKTOPSHARE:
                mimeType = "image/*";
                break;
            case PAGE_TYPE_URL:
                mimeType = "text/plain";
                break;
            case PAGE_TYPE_WEB:
                mimeType = "text/html";
                break;

            case PAGE_TYPE_WHITEBOARD:
                mimeType = "image/*";
                break;
        }

        return mimeType;
    }

    private String getFileExtension(PageItem pageItem) {
        PageType pageType = pageItem.getPageType();
        String extension = "";
        // PDF and web pages get fixed extensions. Other types take the extension of the first
        // non-empty value among file name, source path and name, so "clip.mp4" gives ".mp4" and
        // "clip" gives just ".".
        switch (pageType) {
            case PAGE_TYPE_PDF:
                extension = ".pdf";
                break;
            case PAGE_TYPE_WEB:
                extension = ".html";
                break;
            default:
                String path = pageItem.getFileName();
                if (!TextUtils.isEmpty(path)) {
                    extension = "." + org.apache.commons.io.FilenameUtils.getExtension(path);
                    return extension;
                }
                path = pageItem.getSourcePath();
                if (!TextUtils.isEmpty(path)) {
                    extension = "." + org.apache.commons.io.FilenameUtils.getExtension(path);
                    return extension;
                }
                path = pageItem.getName();
                if (!TextUtils.isEmpty(path)) {
                    extension = "." + org.apache.commons.io.FilenameUtils.getExtension(path);
                    return extension;
                }
        }

        return extension;
    }

    File createShareFile(Context context, PageItem pageItem) {
        // A null suffix makes the extension come from getFileExtension.
        return createShareFileWithSuffix(context, pageItem, null);
    }

    File createShareFileWithSuffix(Context context, PageItem pageItem, String suffix) {
        File file = null;
        try {
            // The base name comes from the name, then the file name, then the source path; for
            // example "Report.pdf" gives "Report".
            String prefix = "share";
            if (!TextUtils.isEmpty(pageItem.getName())) {
                prefix = org.apache.commons.io.FilenameUtils.getBaseName(pageItem.getName());
            } else if (!TextUtils.isEmpty(pageItem.getFileName())) {
                prefix = org.apache.commons.io.FilenameUtils.getBaseName(pageItem.getFileName());
            } else if (!TextUtils.isEmpty(pageItem.getSourcePath())) {
                prefix = org.apache.commons.io.FilenameUtils.getBaseName(pageItem.getSourcePath());
            }

            if (TextUtils.isEmpty(suffix)) {
                suffix = getFileExtension(pageItem);
            }

            File dir = context.getExternalCacheDir();
            // File.createTempFile inserts a unique string between prefix and suffix and requires a
            // prefix of at least three characters. A null directory makes it use the default temp
            // directory.
            file = File.createTempFile(prefix, suffix, dir);
        } catch (IOException e) {
            // On an IOException the result is null, which makes ShareFilesTask end its batch.
            log.error("ShareMenu", "Error when create temp file.", e);
        }
        return file;
    }

    private void shareMultiplePages(List<PageItem> pageList, Activity activity) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.show();

        // The first page's type decides the handling for every page in the list.
        PageItem pageItem = pageList.get(0);
        PageType pageType = pageItem.getPageType();

        switch (pageType) {
            case PAGE_TYPE_WHITEBOARD:
            case PAGE_TYPE_IMAGE:
            case PAGE_TYPE_PDF:
                ShareFilesTask shareFilesTask = new ShareFilesTask(this, pageList, activity);
                shareFilesTask.execute();
                break;
            case PAGE_TYPE_VIDEO:
            case PAGE_TYPE_NOTE:
            case PAGE_TYPE_WEB:
                CopyFilesTask copyFilesTask = new CopyFilesTask(this, pageList, activity);
                copyFilesTask.execute();
            case PAGE_TYPE_AUDIO:
            case PAGE_TYPE_URL:
            case PAGE_TYPE_DESKTOPSHARE:
            case PAGE_TYPE_NOT_SUPPORTED:
            default:
                break;
        }
    }

    public void launchShareIntent(List<Uri> uris, Activity activity) {
        // runOnUiThread lets the background tasks call this method; the runnable does the work of
        // building and starting the intent.
        Runnable runnable = new ShareIntentRunnable(this, uris, activity);
        activity.runOnUiThread(runnable);
    }

    public void shareAllPages(Activity activity) {
        // Does nothing when no pages were set or the list is empty.
        if (pages != null && pages.size() > 0) {
            shareMultiplePages(pages, activity);
        }
    }

    void copyFile(String src, String dest) {
        // The copy runs off the UI thread. On success, CopyFileTask emails the source path as an
        // attachment.
        CopyFileTask task = new CopyFileTask(src, dest);
        task.execute();
    }

    private void updateProgress(long currentSize, long totalSize) {
        // Byte percentage; for example 512 of 2048 gives 25, and dividing by a double keeps it
        // from truncating to 0.
        progress = (int) (currentSize / (double) totalSize * 100);
        // The dialog itself is updated only in the handler, on the handler's thread.
        handler.sendEmptyMessage(ShareMenuHandler.MSG_PROGRESS_UPDATE);
    }


    private void onShareFailed() {
        handler.sendEmptyMessage(ShareMenuHandler.MSG_PROGRESS_FAILED);
    }


    private void notifyFileReady(String src) {
        // Once cancelled is set, nothing is posted and no copy starts.
        if (!cancelled) {
            Message msg = handler.obtainMessage();
            msg.what = ShareMenuHandler.MSG_PROGRESS_READY;
            msg.obj = src;
            handler.sendMessage(msg);
        }
    }

    private boolean hasPageContent() {
        boolean hasContent = false;

        // Requires pages and sdkModel to be set. It returns true as soon as any page has at least
        // one element.
        for (PageItem pageItem : pages) {
            BasePage page = sdkModel.fetchResult(pageItem, (BoardPageListener) null);
            if (page != null && page.getElements() != null && page.getElements().size() > 0) {
                hasContent = true;
                break;
            }
        }

        return hasContent;
    }

    private void showShareOptions(android.support.v4.app.FragmentActivity fragmentActivity) {
        ArrayList<ActionItem> actionItems = new ArrayList<>();
        // These ids match the annotated and raw codes that handleShareOption checks.
        actionItems.add(new ActionItem(ShareMenuHandler.ID_SHARE_ANNOTATED, R.string.Image_with_Annotation));
        actionItems.add(new ActionItem(ShareMenuHandler.ID_SHARE_RAW, R.string.Image_without_Annotation));

        ActionSheet.Builder gridMenu = ActionSheet.createBuilder(fragmentActivity, fragmentActivity.getSupportFragmentManager());
        gridMenu.setCancelButtonTitle(BinderApplicationDelegate.getString(R.string.Cancel));
        gridMenu.setCancelableOnTouchOutside(true);
        // This object receives the sheet's click and dismiss callbacks.
        gridMenu.setListener(this);
        gridMenu.setActionItems(actionItems);
        gridMenu.show();
    }

    // 0: share as text, 1: share the pages, 2/3: pages with or without annotations
    private void handleShareOption(int which) {
        if (which == 0) {
            UiUtils.shareText(activity, activity.getString(R.string.Share), shareTitle);
        } else if (which == 1) {
            // When any page has annotation elements the user chooses annotated or raw output;
            // otherwise the pages are shared directly.
            if (hasPageContent()) {
                showShareOptions((android.support.v4.app.FragmentActivity) activity);
            } else {
                shareAllPages(activity);
            }
        } else if (which == ShareMenuHandler.ID_SHARE_ANNOTATED) {
            withAnnotation = true;
            // withAnnotation is set first, so whichever path renders the pages uses the chosen
            // mode.
            if (pagesReady) {
                saveToAlbum(pages);
            } else {
                shareAllPages(activity);
            }

        } else if (which == ShareMenuHandler.ID_SHARE_RAW) {
            withAnnotation = false;
            if (pagesReady) {
                saveToAlbum(pages);
            } else {
                shareAllPages(activity);
            }
        }
    }

    private class CopyFileTask extends AsyncTask<Void, Void, Boolean> {

        private String source = null;
        private String destination = null;

        public CopyFileTask(String source, String destination) {
            this.source = source;
            this.destination = destination;
        }


        @Override
        protected Boolean doInBackground(Void... voids) {
            return copyInBackground(voids);
        }


        @Override
        protected void onPostExecute(Boolean result) {
            onCopyFinished(result);
        }

        protected Boolean copyInBackground(Void... voids) {
            boolean result = false;

            // A missing path counts as failure, which shows the download-failed toast.
            if (source == null || destination == null) {
                return result;
            }

            File destFile = new File(destination);
            File sourceFile = new File(source);

            try {
                // The third argument, false, means the copy does not keep the source file's
                // modification date.
                org.apache.commons.io.FileUtils.copyFile(sourceFile, destFile, false);
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        protected void onCopyFinished(Boolean result) {
            Context context = BinderApplicationDelegate.getContext();

            if (result) {
                // On success the source path, not the copied destination, is attached to the
                // email.
                sendEmailWithAttachment(source);
            } else {
                String msg = BinderApplicationDelegate.getFormattedString(R.string.Download_failed_please_try_again, (currentFile == null ? "" : currentFile.getName()));
                UiUtils.showToast(context, msg);
            }
        }

    }
}
