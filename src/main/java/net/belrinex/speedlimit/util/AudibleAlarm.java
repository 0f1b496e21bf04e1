package net.belrinex.speedlimit.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Short alarm tone, with the enabled flag and the repeating interval (seconds) that the speed
 * checking thread reads while the message handler writes them.
 */
public class AudibleAlarm {
	private volatile boolean alarmEnabled;
	private volatile int alarmRepeatingInterval;
	private final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);

	public void startAlarm() {
		toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 500);
	}

	public boolean getAlarmEnabled() {
		return alarmEnabled;
	}

	public void setAlarmEnabled(boolean alarmEnabled) {
		this.alarmEnabled = alarmEnabled;
	}

	public int getAlarmRepeatingInterval() {
		return alarmRepeatingInterval;
	}

	public void setAlarmRepeatingInterval(int alarmRepeatingInterval) {
		this.alarmRepeatingInterval = alarmRepeatingInterval;
	}
}
