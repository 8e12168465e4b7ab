package com.belrazo.binder.board;

import java.util.List;

/**
 * Callbacks of a binder list data source (GroupDataSource, BoardListController): binders added,
 * changed, copied or created, their categories, searches, and failed requests.
 * MainThreadListener forwards them to the main thread.
 */
public interface BinderCallbacks {
    void onBoardCreated(BoardState e);

    void onBoardDeleted(BoardState e);

    void onBoardAdded(BoardState e);

    void onCategoryAdded(CategoryEntry e);

    void onCategoryDeleted(CategoryEntry e);

    void onCategoryUpdated(CategoryEntry e);

    void onBoardsReloaded();

    void onBoardMemberRequestFailed(int c, String m);

    void onBoardMembersUpdated();

    void onCopyBoardFailed(int code, String message);

    void onSearchResults(List<BoardState> list, String message);

    void onSearchFailed(int code, String message, String ticket);

    void onBoardChanged(BoardState item);

    void onBoardRequestFailed(int code, String message);

    void onBoardCreatedWithSource(BoardState item, String message);

    void onCreateBoardWithSourceFailed(int code, String message, String ticket);

    void onBoardCopied(BoardState item);

    void onCreateBoardFailed(int code, String message);

    void onCategoryCreated(CategoryEntry e);

    void onCategoryRequestFailed(int code, String message);

    void onBoardAddedToCategory(BoardState item, CategoryEntry channel);

    void onBoardUpdatedInCategory(BoardState item, CategoryEntry channel);

    void onBoardRemovedFromCategory(BoardState item, CategoryEntry channel);
}
