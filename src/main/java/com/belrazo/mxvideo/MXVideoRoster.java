/*
 * Wraps a native roster handle: identity, name, video and role values are read from native code on
 * each call, while the blocked and active-user flags live only in this Java object. updateWith
 * copies another roster's handle and state into this one. release zeroes the handle, so later
 * queries pass zero to native code.
 */
package com.belrazo.mxvideo;

/**
 * A video roster backed by a native handle.
 */
public class MXVideoRoster {
    /**
     * Every native query reads this handle, and it becomes zero after release.
     */
    private int mNativeHandle;
    private boolean mIsVideoStarted;
    private boolean mIsVideoBlocked;
    private boolean mIsActiveUser;

    public MXVideoRoster(int nativeHandle) {
        mNativeHandle = nativeHandle;

        mIsVideoBlocked = false; // default is video NOT blocked
    }

    public void release() {
        mNativeHandle = 0;
    }

    /**
     * This takes MXVideoRoster rather than Object, so it overloads equals, and equals(Object) and
     * hash-based collections still compare references.
     */
    public boolean equals(MXVideoRoster that) {
        boolean ret = false;
        if (that != null) {
            String thisId = this.getRosterId();
            String thatId = that.getRosterId();

            if (thisId != null && thatId != null) {
                // This matches when this id ends with the other's, so ids abc and bc compare equal
                // but bc and abc do not, and a null id on either side gives false.
                ret = (thisId.endsWith(thatId));
            }
        }

        return ret;
    }

    public void updateWith(MXVideoRoster newVroster) {
        // The other roster's values are read at this moment, and a null argument throws
        // NullPointerException.
        mNativeHandle = newVroster.mNativeHandle;
        // This takes the other roster's live native started value rather than its field.
        mIsVideoStarted = newVroster.isVideoStarted();
        mIsActiveUser = newVroster.isActiveUser();
        mIsVideoBlocked = newVroster.isVideoBlocked();
    }

    /**
     * roster id of current video roster
     */
    public String getRosterId() {
        return NGetRosterId(mNativeHandle);
    }

    public String getName() {
        return NGetName(mNativeHandle);
    }

    /**
     * video is started
     */
    public boolean isVideoStarted() {
        return NIsVideoStarted(mNativeHandle);
    }


    public boolean isMyRoster() {
        return NIsMyRoster(mNativeHandle);
    }


    public void setActiveUser(boolean activeUser) {
        mIsActiveUser = activeUser;
    }


    public boolean isActiveUser() {
        return mIsActiveUser;
    }

    public void setVideoBlocked(boolean videoBlocked) {
        mIsVideoBlocked = videoBlocked;
    }

    public boolean isVideoBlocked() {
        return mIsVideoBlocked;
    }

    public boolean isPresenter() {
        return NIsPresenter(mNativeHandle);
    }

    public boolean isHost() {
        return NIsHost(mNativeHandle);
    }

    @Override
    public String toString() {
        // Each call makes four native queries through the handle; for example, name Ann and id 42
        // give Ann:42 videoStart=true isBlocked=false isPresenter=false.
        StringBuilder sBuilder = new StringBuilder(String.valueOf(this.getName()));
        sBuilder.append(":").append(this.getRosterId());
        sBuilder.append(" videoStart=").append(this.isVideoStarted());
        sBuilder.append(" isBlocked=").append(this.mIsVideoBlocked);
        sBuilder.append(" isPresenter=").append(this.isPresenter());
        return sBuilder.toString();
    }

    // --- native functions

    private native String NGetRosterId(int nativeHandle);

    private native String NGetName(int nativeHandle);

    private native boolean NIsVideoStarted(int nativeHandle);

    private native boolean NIsMyRoster(int nativeHandle);

    private native boolean NIsPresenter(int nativeHandle);

    private native boolean NIsHost(int nativeHandel);

}
