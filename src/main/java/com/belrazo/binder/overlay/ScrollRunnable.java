/*
 * Posted by onHotSpotScroll to apply the dragged offsets to the fragment's horizontal scroll view
 * after the queued work ahead of it.
 */
package com.belrazo.binder.overlay;

class ScrollRunnable implements Runnable {
    final PageFragment page;
    final int offx;
    final int offy;

    ScrollRunnable(PageFragment page, int offx, int offy) {
        this.page = page;
        this.offx = offx;
        this.offy = offy;
    }


    @Override
    public void run() {
        page.hScrollView.scrollTo(offx, offy);
    }
}
