package com.belrazo.binder.widget;

import android.view.View;

/**
 * Callbacks from page detail panels. PageDetailActionPanel calls onRecordPaused and
 * onRecordResumed when the recording bar pauses or resumes.
 */
public interface PageDetailActionListener {
	void onViewToggled(View v, boolean appBarVisible);

    void onAnnotationColorChanged(int position);

    void onPageIndexChanged(int activeIndex);

    void onPageRangeChanged(int first, int last);

    void onEditStart();

    void onEditEnd();

    void onRecordStopped();

    boolean canRecord();

    void onRecordPaused();

    void onRecordResumed();

	void onCommentsClicked(View v);
	
	void onRecordClicked(View v);
	
	void onPlaybackClicked(View v);
	
	void onRecordDoneClicked(View v);
	
	void onMoreClicked(View v);

	void onCloseClicked(View v);
	
	void onSelectClicked(View v);
	
	void onRenameClicked(View v);
	
	void onExportClicked(View v);

	void onSaveClicked(View v);
	
	void onLinkClicked(View v);
	
	void onDeleteClicked(View v);
	
	void onTodoClicked(View v);
	
	void onShareClicked(View v);
	
	void onFlagClicked(View v);

	/** The undo button was clicked; a listener that keeps an undo history overrides this. */
	default void onUndoClicked(View v) {
	}

	/** The redo button was clicked; a listener that keeps an undo history overrides this. */
	default void onRedoClicked(View v) {
	}
}
