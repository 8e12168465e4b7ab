/*
 * Carries a boolean into a posted task that passes it to the editor fragment's restoreFocus,
 * reaching the fragment through the JavaScript interface's editorFragment field.
 */
package com.belrazo.binder.webnote;

class ScriptFlagRunnable implements Runnable{
    final WEditorFragment.CWJavaScriptInterface jsInterface;
    final boolean flag;

    ScriptFlagRunnable(WEditorFragment.CWJavaScriptInterface jsInterface, boolean flag) {
        this.jsInterface = jsInterface;
        this.flag = flag;
    }

    @Override
    public void run() {
        this.jsInterface.editorFragment.restoreFocus(this.flag);
    }
}
