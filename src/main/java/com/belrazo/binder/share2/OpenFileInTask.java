/*
 * Copies a board page's resource file into the user's temp directory and offers the copy to other
 * apps through a send chooser. onPreExecute registers on the event bus. If the resource has no
 * local path yet, it queues the resource and shows a progress dialog, and bus events then move the
 * bar and clear the queue. doInBackground attempts the copy, and if that yields nothing it polls
 * until the queue is empty and tries again. onPostExecute unregisters, closes the dialog, and
 * either shares the file or shows a toast.
 */
package com.belrazo.binder.share2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.BoardPage;
import com.belrazo.binder.message.PayloadMessage;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenFileInTask extends AsyncTask<Boolean, Integer, File> {
    private static Logger LOG = LoggerFactory.getLogger(OpenFileInTask.class);
    private final BoardPage resource;
    /**
     * Resources still awaited from download events, held in a Vector so the bus handler and the
     * background polling loop share it through synchronized methods.
     */
    private final Vector<BoardPage> pendingFiles = new Vector();
    private final Context context;
    /**
     * Created only when a download is awaited and null otherwise, which is why progress updates
     * and dismissal check it first.
     */
    private ProgressDialog progressDialog;
    /**
     * MIME type captured from the resource by saveResource and later used as the send intent's
     * type.
     */
    private String fileType;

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

    public OpenFileInTask(Context context, BoardPage resource) {
        this.context = context;
        this.resource = resource;
    }

    /**
     * Only resources still in pendingFiles matter. Type 112 carries current and total amounts in
     * key and value, 113 fills the bar and dequeues the resource, and 114 dequeues it without
     * touching progress.
     */
    @com.squareup.otto.Subscribe
    public void onBoardViewEvent(PayloadMessage message) {
        switch (message.getType()) {
            case 112:
                BoardPage progressFile = (BoardPage) message.getObject();
                if (progressFile != null && this.pendingFiles.contains(progressFile)) {
                    this.reportProgress(((Long) message.key).longValue(), ((Long) message.value).longValue());
                }
                break;
            case 113:
                BoardPage completedFile = (BoardPage) message.getObject();
                if (completedFile != null && this.pendingFiles.contains(completedFile)) {
                    this.completeResource(completedFile);
                }
                break;
            case 114:
                BoardPage failedFile = (BoardPage) message.getObject();
                if (failedFile != null && this.pendingFiles.contains(failedFile)) {
                    this.removeFromPending(failedFile);
                }
                break;
            default:
        }
    }

    @Override
    protected void onPreExecute() {
        LOG.debug("OpenFileInTask: {}", "onPreExecute()");
        // Registering before doInBackground starts lets events for the queued resource arrive
        // while the background thread waits, and onFileReady undoes this registration.
        BusHolder.getInstance().register(this);
        // Queueing before the background work begins is what makes prepareFile wait; when a path
        // is already present, nothing is queued and no dialog appears.
        if (this.hasMissingPath()) {
            this.pendingFiles.add(this.resource);
            this.showProgressDialog(100);
        }

    }

    /**
     * A null resource counts as not missing, so no wait is set up for it.
     */
    private boolean hasMissingPath() {
        return this.resource != null ? TextUtils.isEmpty(this.resource.getPath()) : false;
    }

    /**
     * Returns null when called without a flag. Otherwise a null first attempt means the resource
     * wasn't ready, so it checks the queue every 500 ms until the event handler empties it and
     * then attempts once more. An interrupt ends the wait early but still runs the second attempt.
     */
    protected File prepareFile(Boolean... flags) {
        File file;
        if (flags != null && flags.length != 0) {
            // The first element must be non-null because it is unboxed here.
            boolean flag = flags[0].booleanValue();
            file = this.getFile(flag);
            if (file != null) {
                LOG.debug("OpenFileInTask: {}", "doInBackground(), local path: " + file);
            } else {
                LOG.debug("OpenFileInTask: {}", "doInBackground(), downloading...");

                try {
                    // wait until the download events have removed the file from the queue
                    while (!this.pendingFiles.isEmpty()) {
                        Thread.sleep(500L);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                LOG.debug("OpenFileInTask: {}", "doInBackground(), downloaded");
                file = this.getFile(flag);
            }

            return file;
        } else {
            file = null;
        }

        return file;
    }

    protected void onFileReady(File file) {
        LOG.debug("OpenFileInTask: {}", "onPostExecute(), local path: " + file);
        BusHolder.getInstance().unregister(this);
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        // fileType is set only as a side effect of saveResource, so it stays null if the element
        // path was empty.
        this.shareFile(file, this.fileType);
    }

    /**
     * Runs on the UI thread with the percent published by reportProgress or completeResource, and
     * the dialog max of 100 lets that percent be set as is.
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
     * Any failure, including a null resource, yields null, which prepareFile reads as still
     * downloading.
     */
    private File getFile(boolean flag) {
        File file = null;
        if (this.resource == null) {
            LOG.warn("OpenFileInTask: {}", "process(), no this file");
        } else {
            file = this.saveResource(this.resource);
        }

        return file;
    }

    /**
     * Returns target only when the element path, getPageGroupScale and getUserTmpDir are all
     * non-empty and c.a does not throw. Otherwise it returns null.
     */
    private File saveResource(BoardPage boardPage) {
        // Gives the copy only when the resource's path, the resource name and the temp directory
        // are all non-empty and the copy succeeds. The copy is named after the resource name, and
        // every other outcome returns null.
        String targetDir = null;
        if (boardPage == null) {
            LOG.warn("OpenFileInTask: {}", "saveResource(), failed");
        } else if (!TextUtils.isEmpty(boardPage.getPath())) {
            this.fileType = boardPage.getMimeType();
            if (!TextUtils.isEmpty(boardPage.getResourceName()) && !TextUtils.isEmpty(boardPage.getPath())) {
                targetDir = BinderApplicationDelegate.getUserTmpDir();
                if (!TextUtils.isEmpty(targetDir)) {
                    File source = new File(boardPage.getPath());
                    File target = new File(targetDir, boardPage.getResourceName());

                    try {
                        // Passing false means the copy does not preserve the source's modification
                        // date, and an existing file of the same name in the temp directory is
                        // overwritten.
                        org.apache.commons.io.FileUtils.copyFile(source, target, false);
                        return target;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    private void showProgressDialog(int max) {
        this.progressDialog = new ProgressDialog(this.context);
        // Style 1 is the horizontal bar, so published percents show as a filling bar.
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

    private void reportProgress(long current, long total) {
        if (total != 0L) {
            // Converts counts to a whole percent, for example 256 of 1024 gives 0.25 * 100 = 25; a
            // total of 0 publishes nothing.
            int percent = (int) ((double) current * 1.0D / (double) total * 100.0D);
            super.publishProgress(new Integer[]{Integer.valueOf(percent)});
        }

    }

    private void removeFromPending(BoardPage boardPage) {
        // Removing a failed resource also releases the polling loop, and the second getFile
        // attempt then runs regardless of the failure.
        this.pendingFiles.remove(boardPage);
    }

    private void completeResource(BoardPage boardPage) {
        // The bar is forced to 100 before removal, and emptying the queue lets prepareFile move on
        // to its second attempt.
        super.publishProgress(new Integer[]{Integer.valueOf(100)});
        this.pendingFiles.remove(boardPage);
    }
}
