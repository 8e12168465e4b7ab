/*
 * Runnable that SelectFolderFragment posts 1000 ms after a copy click; it calls
 * attachSelectedFiles on the FileSelectionManager singleton.
 */
package com.belrazo.binder.filedialog;

class CopyTask implements Runnable {
    final SelectFolderFragment fragment;
    CopyTask(SelectFolderFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void run() {
        FileSelectionManager.getInstance().attachSelectedFiles();
    }
}
