package com.belrazo.binder.board;

import java.util.List;

/**
 * Callbacks of a binder list data source (GroupDataSource): binders, categories, the board list
 * and its sync. MainThreadListener forwards them to the main thread.
 */
public interface BinderCallbacks {
    void onBoardCreated(BoardState e);

    void onBoardDeleted(BoardState e);

    void onBoardEnded(BoardState e);

    void onCategoryAdded(CategoryEntry e);

    void onCategoryRemoved(CategoryEntry e);

    void onCategoryChanged(CategoryEntry e);

    void onCategoriesLoaded();

    void onCategoriesLoadFailed(int c, String m);

    void onSyncCompleted();

    void onSyncFailed(int code, String message);

    void onBoardListReceived(List<BoardState> list, String message);

    void onBoardListFailed(int code, String message, String ticket);

    void onBoardReceived(BoardState item);

    void onBoardFailed(int code, String message);

    void onBoardResult(BoardState item, String message);

    void onBoardResultFailed(int code, String message, String ticket);

    void onBoardStarted(BoardState item);

    void onBoardStartFailed(int code, String message);

    void onCategoryCreated(CategoryEntry e);

    void onCategoryCreateFailed(int code, String message);

    void onBoardCategoryAdded(BoardState item, CategoryEntry channel);

    void onBoardCategoryUpdated(BoardState item, CategoryEntry channel);

    void onBoardCategoryChanged(BoardState item, CategoryEntry channel);
}
