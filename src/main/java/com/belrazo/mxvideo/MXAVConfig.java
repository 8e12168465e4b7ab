/*
 * Groups the plain data used across the video API. It holds a camera enum with int codes, int
 * constants for session status and video size, and mutable holders for conference settings, a
 * participant entry and network proxy settings. The holders have only public fields and no checks,
 * so callers fill every field they need before passing one on.
 */
package com.belrazo.mxvideo;

/**
 * Describe the video configuration
 */
public interface MXAVConfig {
    /**
     * Each camera carries its own int code, and INVALID uses -1, outside the 0 and 1 of the two
     * real cameras.
     */
    enum CameraType {
        INVALID(-1),
        FRONT(0),
        BACK(1);

        private int code;

        private CameraType(int val) {
            code = val;
        }

        public int getValue() {
            return code;
        }
    }

    public static final int kAVSessionStatusNone = 0;
    public static final int kAVSessionStatusError = 1;
    public static final int kAVSessionStatusJoining = 2;
    public static final int kAVSessionStatusJoined = 3;
    public static final int kAVSessionStatusLeaving = 4;
    public static final int kAVSessionStatusLeft = 5;

    public static final int MX_VIDEOSIZE_90P = 0;
    public static final int MX_VIDEOSIZE_180P = 1;
    public static final int MX_VIDEOSIZE_360P = 2;

    /**
     * These fields are passed as a whole to the native join call by MXAVProvider.joinVideo.
     */
    public static class MXVideoConfConfig {
        public String serverAddr;
        public int tcpPort;
        public int udpPort;

        public String token;
        public String rosterId;
        public String meetId;


        public boolean isPresenter;
        public boolean isBroadcast;
    }

    public static class MXRoster {
        public String rosterId;
        public String name;
        public String firstName;
        public String lastName;

        public int acState;
        public int vcState;

        public boolean isPresenter;
        public boolean isHost;

        @Override
        public String toString() {
            // String.valueOf turns a null id into the text null rather than throwing; for example,
            // id 7, name Ann, first Ann and last Lee give 7 Ann[Ann:Lee].
            StringBuilder sBuilder = new StringBuilder(String.valueOf(rosterId));
            sBuilder.append(" ").append(name).append("[").append(firstName)
                    .append(":").append(lastName).append("]");

            return sBuilder.toString();
        }
    }

    public static class MXNetworkProxy {
        /**
         * The text fields start empty rather than null.
         */
        public String proxy = "";
        public int port;
        public String name = "";
        public String pass = "";
        public boolean authorization;
        public boolean httpEnabled;
        public boolean httpsEnabled;
        public boolean socket5Enabled;
    }

}
