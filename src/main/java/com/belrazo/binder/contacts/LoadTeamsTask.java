/*
 * Reloads the team list in BinderModel off the UI thread. It then dismisses the progress HUD,
 * marks the model active and has the owning TeamListFragment rebuild its list.
 */
package com.belrazo.binder.contacts;

import android.os.AsyncTask;

import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.widget.ProgressHud;

class LoadTeamsTask extends AsyncTask<Void, Void, Void> {

    final TeamListFragment owner;

    LoadTeamsTask(TeamListFragment owner) {
        this.owner = owner;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return doLoad(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        onLoaded(result);
    }

    protected Void doLoad(Void... unused) {
        BinderModel model = BinderModel.getInstance();
        // Runs on the AsyncTask background thread.
        model.reloadTeams();
        return null;
    }

    protected void onLoaded(Void result) {
        ProgressHud.dismissLocked();

        // Marking the model active means a later loadContacts skips the reload, and onViewCreated
        // fills the list directly.
        BinderModel.getInstance().setActive(true);

        owner.refreshList();
    }

}
