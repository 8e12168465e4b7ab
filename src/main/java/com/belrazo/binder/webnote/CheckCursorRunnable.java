/*
 * Runs a stored script in the editor's web view and, only on API levels below 19, follows it with
 * a cursor check at the stored position, so both steps happen in one posted task.
 */
package com.belrazo.binder.webnote;

import android.os.Build;

class CheckCursorRunnable implements Runnable {
    final WEditorFragment.CWJavaScriptInterface jsInterface;
    final String script;
    final int cursorPosition;

    CheckCursorRunnable(WEditorFragment.CWJavaScriptInterface jsInterface, String script, int cursorPosition) {
        this.jsInterface = jsInterface;
        this.script = script;
        this.cursorPosition = cursorPosition;
    }

    @Override
    public void run() {
        this.jsInterface.editorFragment.runJavascript(this.script);
        if(Build.VERSION.SDK_INT < 19)
            this.jsInterface.checkCursor(this.cursorPosition);
    }
}
