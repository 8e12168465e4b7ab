/*
 * Runnable that SelectFolderFragment posts 1000 ms after a snap-page click; it calls copyPages on
 * the FileSelectionManager singleton.
 */
package com.belrazo.binder.filedialog;

class SnapPageTask implements Runnable {
    final SelectFolderFragment fragment;
    SnapPageTask(SelectFolderFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void run() {
        FileSelectionManager.getInstance().copyPages();
    }
}
