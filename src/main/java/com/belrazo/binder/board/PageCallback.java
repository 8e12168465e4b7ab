package com.belrazo.binder.board;

/**
 * Set on a page fetched for one-off use (see BasePage.setCallback): the page calls onRelease when
 * it is deleted from its binder, so that its user can let go of it.
 */
public abstract class PageCallback {

    public abstract void onRelease();
}
