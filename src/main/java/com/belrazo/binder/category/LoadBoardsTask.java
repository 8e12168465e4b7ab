/*
 * On a background thread, wraps each board the data source returns for the owner's category in an
 * ItemStateHolder and sorts the list newest first. It then hands the list to the adapter on the
 * main thread and hides the progress bar.
 */
package com.belrazo.binder.category;

import android.os.AsyncTask;
import android.view.View;

import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.GroupDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class LoadBoardsTask extends AsyncTask<Void, Void, List<ItemStateHolder>> {

    final BinderCategoryFragment owner;

    LoadBoardsTask(BinderCategoryFragment fragment) {
        owner = fragment;
    }

    @Override
    protected List<ItemStateHolder> doInBackground(Void... params) {
        return loadBoards(params);
    }

    @Override
    protected void onPostExecute(List<ItemStateHolder> boards) {
        onBoardsLoaded(boards);
    }

    protected List<ItemStateHolder> loadBoards(Void... params) {
        List<ItemStateHolder> boards = new ArrayList<ItemStateHolder>();

        // A missing category or data source yields an empty list, and onBoardsLoaded still hides
        // the progress bar for it.
        if (owner.category == null) {
            return boards;
        }

        // Written on the background thread; the fragment reads this only for logging.
        owner.categoryName = owner.category.getCategoryName();

        GroupDataSource ds = ActionDispatcher.getInstance().getDataSource();
        if (ds == null) {
            return boards;
        }

        for (BoardState binder : ds.getBoards(owner.category)) {
            boards.add(new ItemStateHolder(binder));
        }

        if (!boards.isEmpty()) {
            Collections.sort(boards, BinderGridAdapter.NEWEST_FIRST);
        }

        return boards;
    }

    protected void onBoardsLoaded(List<ItemStateHolder> boards) {
        // The adapter is null after onDestroy, and the progress bar is hidden even then.
        if (owner.adapter != null) {
            owner.adapter.setItems(boards);
        }

        if (owner.loadingView != null) {
            owner.loadingView.setVisibility(View.GONE);
        }

    }
}
