/*
 * Runnable that SelectFolderFragment posts 1000 ms after a copy-pages click; it calls
 * moveSelectedPages on the FileSelectionManager singleton.
 */
package com.belrazo.binder.filedialog;

class CopyPagesTask implements Runnable {
    final SelectFolderFragment fragment;
    CopyPagesTask(SelectFolderFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void run() {
        FileSelectionManager.getInstance().moveSelectedPages();
    }
}
