/*
 * A MediaPickTask whose Message result, once onPostExecute runs, goes to an optional
 * PageSourceHelper.MessageCallback given at construction.
 */
package com.belrazo.binder.util;

import android.content.Context;
import android.os.Message;

import com.belrazo.binder.media.MediaPickTask;

final class MessageTask extends MediaPickTask {
    final PageSourceHelper.MessageCallback listener;
    
    MessageTask(Context ctx, PageSourceHelper.MessageCallback listener) {
        super(ctx);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Message result) {
        // A null listener silently drops the message.
        deliverMessage(result);
    }

    protected void deliverMessage(Message msg) {
        if(listener != null)
            listener.onMessage(msg);
    }
}
