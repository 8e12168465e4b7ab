/*
 * Runnable that SelectFolderFragment posts 1000 ms after a move-pages click; it calls
 * addSelectedPages on the FileSelectionManager singleton.
 */
package com.belrazo.binder.filedialog;

class MovePagesTask implements Runnable {
    final SelectFolderFragment fragment;
    MovePagesTask(SelectFolderFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void run() {
        FileSelectionManager.getInstance().addSelectedPages();
    }
}
