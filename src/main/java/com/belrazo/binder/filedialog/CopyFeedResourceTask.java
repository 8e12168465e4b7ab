/*
 * Runnable that SelectFolderFragment posts 1000 ms after a copy-feed-resource click; it runs
 * copyItem on the FileSelectionManager singleton.
 */
package com.belrazo.binder.filedialog;

class CopyFeedResourceTask implements Runnable {
    final SelectFolderFragment fragment;
    CopyFeedResourceTask(SelectFolderFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void run() {
        FileSelectionManager.getInstance().copyItem();
    }
}
