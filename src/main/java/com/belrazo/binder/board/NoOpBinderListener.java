package com.belrazo.binder.board;

import java.util.List;

/**
 * Every callback does nothing, so a subclass overrides only the events it needs and ignores the
 * rest, including all the load and failure callbacks.
 */
public class NoOpBinderListener implements BinderCallbacks {
    @Override
    public void onBinderCreated(BoardState item) {

    }

    @Override
    public void onBinderUpdated(BoardState item) {

    }

    @Override
    public void onBinderDeleted(BoardState item) {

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
    public void onBindersLoaded() {

    }

    @Override
    public void onBindersLoadFailed(int errCode, String errStr) {

    }

    @Override
    public void onCategoriesLoaded() {

    }

    @Override
    public void onCategoriesLoadFailed(int errCode, String errMsg) {

    }

    @Override
    public void onGroupBindersLoaded(List<BoardState> boards, String groupId) {

    }

    @Override
    public void onGroupBindersLoadFailed(int errCode, String errMsg, String groupId) {

    }

    @Override
    public void onBinderOpened(BoardState binder) {

    }

    @Override
    public void onBinderOpenFailed(int status, String msg) {

    }

    @Override
    public void onBinderExported(BoardState board, String mime) {

    }

    @Override
    public void onBinderExportFailed(int code, String msg, String groupId) {

    }

    @Override
    public void onBinderLeft(BoardState binder) {

    }

    @Override
    public void onBinderLeaveFailed(int errCode, String errMsg) {

    }

    @Override
    public void onCategoryLoaded(CategoryEntry category) {

    }

    @Override
    public void onCategoryLoadFailed(int errCode, String errMsg) {

    }

    @Override
    public void onBinderAddedToCategory(BoardState binder, CategoryEntry category) {

    }

    @Override
    public void onBinderRemovedFromCategory(BoardState binder, CategoryEntry category) {

    }

    @Override
    public void onBinderMovedToCategory(BoardState binder, CategoryEntry category) {

    }
}
