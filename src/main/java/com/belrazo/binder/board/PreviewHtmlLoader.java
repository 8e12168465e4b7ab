package com.belrazo.binder.board;

/**
 * Runs on the thread that executes it and reads the HTML from the shared WebContentManager
 * instance, not from owner.
 */
class PreviewHtmlLoader implements Runnable {
    final WebContentManager owner;

    PreviewHtmlLoader(WebContentManager webcontentmanager) {
        owner = webcontentmanager;
    }

    @Override
    public void run() {
        // The view may be gone by the time this runs, so loading is skipped then.
        if (owner.webView != null)
        {
            owner.webView.loadData(WebContentManager.getInstance().getContent().replace("%", "%25").replace("#", "%23"),
                    "text/html; charset=UTF-8", "UTF-8");
        }
    }
}
