package net.belrinex.speedlimit;

import android.app.Service;

import net.belrinex.speedlimit.util.AudibleAlarm;

/**
 * Abstract Alarm Service can be executed to alert users in a case user surpass speed limit.
 */

public abstract class AlarmService extends Service{
	protected AudibleAlarm currentAudibleAlarm;

	/**
	 * Every subclass gets its own AudibleAlarm here, so startToneAlarm never sees a null alarm.
	 */
	public AlarmService(){
		currentAudibleAlarm = new AudibleAlarm();
	}
	
	
	public abstract void startAlarmService();
	public abstract void stopAlarmService();
	
	public void startToneAlarm(){
		currentAudibleAlarm.startAlarm();
	}
	public void startScreenFlashingAlarm(){
		
	}

    
}
