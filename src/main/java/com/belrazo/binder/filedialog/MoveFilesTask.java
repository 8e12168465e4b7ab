/*
 * Runnable that SelectFolderFragment posts 1000 ms after a move-files click; it calls
 * moveSelectedFiles on the FileSelectionManager singleton.
 */
package com.belrazo.binder.filedialog;

class MoveFilesTask implements Runnable {
    final SelectFolderFragment fragment;
    MoveFilesTask(SelectFolderFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void run() {
        FileSelectionManager.getInstance().moveSelectedFiles();
    }
}
