/*
 * Callbacks for start, stop, BoardEntry arrival or removal, and failures.
 */
package com.belrazo.binder.board;

public interface StatusListener {
    void onStart();

    void onStop();

    void onItemReceived(BoardEntry item);

    void onItemRemoved(BoardEntry item);

    void onFailure(int code, String message);
}
