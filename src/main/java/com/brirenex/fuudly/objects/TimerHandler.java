/*
 * Reports elapsed milliseconds to a listener on a repeating Handler loop. startTimer records the
 * uptime and posts a runnable that calls onUpdate and then reposts itself every updateTimer ms.
 * stopTimer removes every pending callback.
 */
package com.brirenex.fuudly.objects;

import android.os.Handler;
import android.os.SystemClock;

public class TimerHandler {

	private long startTimer;
	Handler h = new Handler();
	private long updateTimer = 1000;
	boolean stopped = true;
	public interface OnTimerUpdate{
		public void onUpdate(long timeInMillis);
	}	
	
	OnTimerUpdate listener;
	
	public TimerHandler(){
		
	}
	
	public TimerHandler(OnTimerUpdate listener){
		this.listener = listener;
	}
	
	/**
	 * The first update runs at once with about 0 ms; a new delay set through setUpdateTimer
	 * applies from the next repost.
	 */
	public void startTimer(){
		stopped = false;
		this.startTimer = SystemClock.uptimeMillis();
		h.post(new Runnable() {
			@Override
			public void run() {		
				if(listener!=null && !stopped)
					listener.onUpdate(SystemClock.uptimeMillis()-startTimer);
				h.postDelayed(this, updateTimer);
			}
		});
	}
	
	public void setUpdateTimer(int delay){
		this.updateTimer = delay;
	}
	
	public void stopTimer(){
		h.removeCallbacksAndMessages(null);
		stopped = true;
	}
}
