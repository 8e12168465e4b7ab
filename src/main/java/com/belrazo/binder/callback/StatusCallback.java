package com.belrazo.binder.callback;

/**
 * Reports an outcome either as a numeric code with a message or as a message with data.
 */
public interface StatusCallback {
    /**
     * <p/> Operation code
     *
     * @param code    The code
     * @param message The message
     */
    public void onCodeReceived(int code, String message);

    /**
     * <p/> The message response
     *
     * @param message The message
     * @param data    The data
     */
    public void onMessageReceived(String message, String data);

}
