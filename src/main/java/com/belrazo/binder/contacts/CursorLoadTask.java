/*
 * Moves a contacts cursor into ContactSyncManager off the UI thread. When that is done, it
 * dismisses the progress HUD, marks the sync as loaded and asks the owning fragment to add its
 * pending invitees.
 */
package com.belrazo.binder.contacts;

import android.database.Cursor;
import android.os.AsyncTask;

import com.belrazo.binder.widget.ProgressHud;

class CursorLoadTask extends AsyncTask<Void, Void, Void> {

    final InviteContactsFragment callback;

    final Cursor cursor;

    CursorLoadTask(InviteContactsFragment callback, Cursor cursor) {
        this.callback = callback;
        this.cursor = cursor;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs on the AsyncTask background thread.
        return doLoad(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread after doLoad returns, so the owner's UI can be updated here.
        onLoaded(result);
    }

    protected Void doLoad(Void... unused) {
        ContactSyncManager.getInstance().syncCursor(cursor);
        return null;
    }

    protected void onLoaded(Void result) {
        ProgressHud.dismissLocked();

        // The loaded flag is set before addPendingInvitees runs.
        ContactSyncManager.getInstance().setLoaded(true);

        callback.addPendingInvitees();
    }

}
