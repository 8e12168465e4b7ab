/*
 * Delayed step for a snap-screen click: it stores the result of findFileByQuery as the fragment's
 * pendingItem, which onPageGroupUpdated then waits for.
 */
package com.belrazo.binder.filedialog;

class SnapScreenTask implements Runnable {
    final SelectFolderFragment fragment;
    SnapScreenTask(SelectFolderFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void run() {
        fragment.pendingItem = FileSelectionManager.getInstance().findFileByQuery();
    }
}
