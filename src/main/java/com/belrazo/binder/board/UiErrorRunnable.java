/*
 * Runnable that carries a status code and message and, when run, delivers both to the owner's
 * listener through onTodoRequestFailed, unless that listener is null.
 */
package com.belrazo.binder.board;

class UiErrorRunnable implements Runnable {
    final String message;
    final int code;
    final UiThreadBinderListener owner;

    UiErrorRunnable(UiThreadBinderListener owner, int code, String message) {
        this.owner = owner;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        if (owner.listener != null)
            owner.listener.onTodoRequestFailed(code, message);
    }
}
