/*
 * Hands the stored board list and message to onSearchResults. The list is held as a raw List and
 * passed on as the same reference, and a null listener at run time skips the call.
 */
package com.belrazo.binder.board;

import java.util.List;

class ListTask implements Runnable {
    final MainThreadListener owner;
    final List boards;
    final String message;

    ListTask(MainThreadListener w, List b, String m) {
        owner = w;
        boards = b;
        message = m;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onSearchResults(boards, message);
        }
    }
}
