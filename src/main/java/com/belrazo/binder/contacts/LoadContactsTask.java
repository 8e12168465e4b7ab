/*
 * Loads the missing contacts into the shared BinderModel on a background thread. Back on the main
 * thread it dismisses the progress HUD that loadContactsIfNeeded showed, marks the model enabled
 * and has the fragment rebuild its list.
 */
package com.belrazo.binder.contacts;

import android.os.AsyncTask;

import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.widget.ProgressHud;

class LoadContactsTask extends AsyncTask<Void, Void, Void> {
    final PeopleListFragment fragment;

    LoadContactsTask(PeopleListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // This is the only step off the main thread, so the model work must not touch views.
        BinderModel.getInstance().addMissingContacts();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        ProgressHud.dismissLocked();
        // Once the model is enabled, later fragments skip loadContactsIfNeeded's background load,
        // and onViewCreated fills the list straight away.
        BinderModel.getInstance().setEnabled(true);
        // The fragment's view may be gone by now; reloadContacts does nothing when the adapter has
        // been dropped.
        fragment.reloadContacts();
    }

}
