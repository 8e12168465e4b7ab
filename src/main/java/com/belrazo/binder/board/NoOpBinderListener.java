/*
 * Gives each board, category, search, copy and member callback an empty body, so any event passed
 * to it is ignored. Because the class is concrete and not final, a subclass can override only the
 * events it handles. An instance can also be passed wherever a listener is required but none of
 * the events matter.
 */
package com.belrazo.binder.board;

import java.util.List;

public class NoOpBinderListener implements BinderCallbacks {
    @Override
    public void onBoardCreated(BoardState item) {

    }

    @Override
    public void onBoardChanged(BoardState item) {

    }

    @Override
    public void onBoardDeleted(BoardState item) {

    }

    @Override
    public void onCategoryCreated(CategoryEntry category) {

    }

    @Override
    public void onCategoryUpdated(CategoryEntry category) {

    }

    @Override
    public void onCategoryDeleted(CategoryEntry category) {

    }

    @Override
    public void onBoardsReloaded() {

    }

    /**
     * Failures are dropped as well: errCode and errStr are neither logged nor passed on.
     */
    @Override
    public void onBoardRequestFailed(int errCode, String errStr) {

    }

    @Override
    public void onBoardMembersUpdated() {

    }

    @Override
    public void onCategoryRequestFailed(int errCode, String errMsg) {

    }

    /**
     * Search results and their group id are discarded.
     */
    @Override
    public void onSearchResults(List<BoardState> boards, String groupId) {

    }

    @Override
    public void onSearchFailed(int errCode, String errMsg, String groupId) {

    }

    @Override
    public void onBoardAdded(BoardState binder) {

    }

    /**
     * Creation failures are ignored, so a caller using only this listener gets no sign that a
     * create request failed.
     */
    @Override
    public void onCreateBoardFailed(int status, String msg) {

    }

    @Override
    public void onBoardCreatedWithSource(BoardState board, String mime) {

    }

    @Override
    public void onCreateBoardWithSourceFailed(int code, String msg, String groupId) {

    }

    @Override
    public void onBoardCopied(BoardState binder) {

    }

    @Override
    public void onBoardMemberRequestFailed(int errCode, String errMsg) {

    }

    @Override
    public void onCategoryAdded(CategoryEntry category) {

    }

    @Override
    public void onCopyBoardFailed(int errCode, String errMsg) {

    }

    @Override
    public void onBoardAddedToCategory(BoardState binder, CategoryEntry category) {

    }

    @Override
    public void onBoardRemovedFromCategory(BoardState binder, CategoryEntry category) {

    }

    @Override
    public void onBoardUpdatedInCategory(BoardState binder, CategoryEntry category) {

    }
}
