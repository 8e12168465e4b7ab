package com.belrazo.binder.audio;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.belrazo.binder.BinderApplicationDelegate;

/**
 * Tells one listener about the phone's call state (a call ringing, taken, or over), so a meet can
 * give way to a phone call.
 */
public class PhoneCallMonitor {

    public interface CallStateListener {
        void onCallStateIdle();

        void onCallStateRinging();

        void onCallStateOffHook();

        /** A call is dialled out: the line goes off hook straight from idle, without ringing. */
        void onOutgoingCall();
    }

    private static final PhoneCallMonitor INSTANCE = new PhoneCallMonitor();

    private CallStateListener listener;
    private PhoneStateListener phoneStateListener;

    private PhoneCallMonitor() {
    }

    public static PhoneCallMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * Follows the call state for listener, in place of any earlier one. Must run on a thread with
     * a Looper, normally the main thread.
     */
    public synchronized void startListening(CallStateListener listener) {
        stopListening();
        TelephonyManager telephony = getTelephony();
        if (telephony == null || listener == null) {
            return;
        }
        this.listener = listener;
        phoneStateListener = new PhoneStateListener() {
            // The state reported last; -1 until the first report.
            private int lastState = -1;

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                CallStateListener target = PhoneCallMonitor.this.listener;
                int previous = lastState;
                lastState = state;
                if (target == null) {
                    return;
                }
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        target.onCallStateRinging();
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (previous == TelephonyManager.CALL_STATE_IDLE) {
                            target.onOutgoingCall();
                        } else {
                            target.onCallStateOffHook();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        target.onCallStateIdle();
                        break;
                    default:
                        break;
                }
            }
        };
        telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public synchronized void stopListening() {
        TelephonyManager telephony = getTelephony();
        if (telephony != null && phoneStateListener != null) {
            telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        phoneStateListener = null;
        listener = null;
    }

    private static TelephonyManager getTelephony() {
        Context context = BinderApplicationDelegate.getContext();
        return context != null ? (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE) : null;
    }
}
