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
    protected void onPostExecute(Object result) {
        // The task result is cast to Message; a null listener silently drops it.
        deliverMessage((Message)result);
    }

    protected void deliverMessage(Message msg) {
        if(listener != null)
            listener.onMessage(msg);
    }
}
