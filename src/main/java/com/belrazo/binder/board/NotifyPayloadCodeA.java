/*
 * Carries a group together with its error code and message. When run, it reports them through
 * onGroupError to the adapter's listener set at that time. A null listener drops the report.
 */
package com.belrazo.binder.board;

class NotifyPayloadCodeA implements Runnable {
    final BoardListenerAdapter owner;
    final GroupWrapper payload;
    final int code;
    final String message;

    NotifyPayloadCodeA(BoardListenerAdapter hub, GroupWrapper group, int statusCode, String text) {
        owner = hub;
        payload = group;
        code = statusCode;
        message = text;
    }

    @Override
    public void run() {
        if (owner.listener != null) owner.listener.onGroupError(payload, code, message);
    }
}
