package com.belrazo.binder.board;

/**
 * Deferred onGroupRemoveFailed call that keeps the group, code and message as they were when built.
 */
class NotifyPayloadCodeB implements Runnable {
    final BoardListenerAdapter owner;
    final GroupWrapper payload;
    final int code;
    final String message;

    NotifyPayloadCodeB(BoardListenerAdapter hub, GroupWrapper group, int statusCode, String text) {
        owner = hub;
        payload = group;
        code = statusCode;
        message = text;
    }

    @Override
    public void run() {
        // The listener is read at run time; if it is null, the failure is not delivered.
        if (owner.listener != null) owner.listener.onGroupRemoveFailed(payload, code, message);
    }
}
