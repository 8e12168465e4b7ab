/*
 * Hands the result of a media pick back to a clip preview fragment. onPostExecute forwards to
 * onResult, which acts only on a message whose what is 3.
 */
package com.belrazo.binder.pageview;

import android.content.Context;
import android.os.Message;

import com.belrazo.binder.media.MediaPickTask;
import com.belrazo.binder.widget.ProgressHud;

class ImageLoadTask extends MediaPickTask {

    final ClipPreviewFragment fragment;

    ImageLoadTask(ClipPreviewFragment fragment, Context ctx) {
        super(ctx);
        this.fragment = fragment;
    }

    @Override
    protected void onPostExecute(Message o) {
        this.onResult(o);
    }

    protected void onResult(Message message) {
        // For that message the progress HUD is dismissed and the fragment gets the new video item.
        // Other codes leave the fragment as it was.
        if (message.what == 3) {
            ProgressHud.dismissLocked();
            this.fragment.clipInfo = (MediaPickTask.VideoItem) message.obj;
            this.fragment.updateInfo();
        }
    }
}
