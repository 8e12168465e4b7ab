/*
 * Receives a value through Android's ValueCallback, casts it to String and hands it to
 * onHtmlSaved, which only writes a debug log line saying saving finished.
 */
package com.belrazo.binder.webnote;

import android.webkit.ValueCallback;

class SaveHtmlCallback implements ValueCallback{
    final WEditorFragment editorFragment;

    SaveHtmlCallback(WEditorFragment editorFragment) {
        this.editorFragment = editorFragment;
    }

    /* (non-Javadoc)
     * @see android.webkit.ValueCallback#onReceiveValue(java.lang.Object)
     */
    @Override
    public void onReceiveValue(Object value) {
       onHtmlSaved((String)value);
    }

    public void onHtmlSaved(String html) {
        WEditorFragment.log.debug(WEditorFragment.TAG, "saveHtml done.");
    }

}
