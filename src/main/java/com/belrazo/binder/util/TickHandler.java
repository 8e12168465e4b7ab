/*
 * Drives the Stopwatch's per-second updates: each TICK message refreshes the owner from the
 * elapsed-realtime clock and posts the next one a second later, until the owner's handlerScheduled
 * is cleared.
 */
package com.belrazo.binder.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;

class TickHandler extends Handler {
	final Stopwatch owner;
	TickHandler(Stopwatch owner) {
		this.owner = owner;		
	}
	
	@Override
	public void handleMessage(Message m) {

		if (owner.handlerScheduled) {
			long stopwatch = SystemClock.elapsedRealtime();
			owner.updateFromClock(stopwatch);
			
			sendMessageDelayed(Message.obtain(this, Stopwatch.TICK), DateUtils.SECOND_IN_MILLIS);
		}
	}	
}
