/*
 * Runnable that keeps a BoardContents and a float captured when it is built and, when run, passes
 * both unchanged to the owner's listener through onReferenceProgress, unless that listener is
 * null.
 */
package com.belrazo.binder.board;

class UiObjectScaledRunnable implements Runnable {
    final BoardContents contents;
    final UiThreadBinderListener owner;
    final float scale;

    UiObjectScaledRunnable(UiThreadBinderListener owner, BoardContents contents, float scale) {
        this.owner = owner;
        this.contents = contents;
        this.scale = scale;
    }

    @Override
    public void run() {
        if (owner.listener != null)
            owner.listener.onReferenceProgress(contents, scale);
    }
}
