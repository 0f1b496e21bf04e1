/*
 * Tests the speed alarm service under Robolectric by binding a Messenger to it and sending
 * numbered messages whose Bundles carry a GPS Location, a unit, a repeat interval and a speed
 * limit. Each test starts with a fresh service from its own field initialisers and drives it
 * through send, which calls ServiceHost.idle after each delivery. It then checks the
 * text-to-speech log, played tones, broadcasts, the foreground notification or whether the service
 * stopped itself. Speech can come later than that idle step, so checks that expect it poll through
 * waitForSpeech.
 */
package net.belrinex.speedlimit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeedAlarmServiceTest {
	/**
	 * JUnit builds a new instance for each test, so every test gets its own host and a service
	 * started through it, which the After method stops.
	 */
	private final ServiceHost host = new ServiceHost();
	private final SpeedAlarmService alarmService = host.alarm.startCommand(0, 1).get();
	private final Messenger service = new Messenger(alarmService.onBind(null));

	@After
	public void stop() {
		host.stop();
	}

	private void send(int what, Bundle data) throws RemoteException {
		Message message = Message.obtain(null, what);
		message.setData(data);
		service.send(message);
		ServiceHost.idle();
	}

	private static Bundle fix(float speed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setSpeed(speed);
		Bundle bundle = new Bundle();
		bundle.putParcelable("Location", location);
		return bundle;
	}

	private void startChecking(String unit, float speed, int interval, double limit) throws RemoteException {
		Bundle bundle = fix(speed);
		bundle.putString("CurrentSystemUnit", unit);
		bundle.putInt("AlarmRepeatingInterval", interval);
		bundle.putDouble("SpeedLimit", limit);
		send(5, bundle);
	}

	private List<String> spoken() {
		return shadowOf(alarmService.tts).getSpokenTextList();
	}

	private List<String> waitForSpeech(int count) throws InterruptedException {
		ServiceHost.waitUntil(() -> spoken().size() >= count);
		return spoken();
	}

	@Test
	public void overspeedPlaysToneAndSaysTheStepBelowTheSpeed() throws Exception {
		// Location speed is in metres per second, and 26 m/s is about 58 mph, so with a limit of
		// 50 the expected alarm names 55, a value below the speed.
		startChecking("mph", 26, 5, 50);

		assertEquals(Arrays.asList("Your speed is over 55 mile per hour"), waitForSpeech(1));
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
	}

	@Test
	public void anotherUnitAlarmsInKilometersPerHour() throws Exception {
		startChecking("kph", 26, 5, 80);

		assertEquals(Arrays.asList("Your speed is over 80 kilometers per hour"), waitForSpeech(1));
	}

	@Test
	public void alarmRepeatsAfterTheInterval() throws Exception {
		startChecking("mph", 26, 1, 50);

		assertEquals(2, waitForSpeech(2).size());
	}

	@Test
	public void intervalMinusOneAlarmsOnceButAHigherStepAlarmsAtOnce() throws Exception {
		startChecking("mph", 26, -1, 50);
		waitForSpeech(1);
		// With interval -1 no repeat should follow, so this wait gives any repeat time to appear
		// before the count is checked.
		Thread.sleep(1500);
		assertEquals(1, spoken().size());

		// 36 m/s is about 80 mph, well above the 58 mph of the first fix, so this alarm sounds at
		// once despite the -1 interval.
		send(3, fix(36));
		assertEquals("Your speed is over 75 mile per hour", waitForSpeech(2).get(1));
	}

	@Test
	public void newLimitAlarmsAndStopCheckingSilences() throws Exception {
		startChecking("mph", 26, 1, 70);
		// 58 mph stays below the limit of 70, so nothing should be spoken yet.
		Thread.sleep(1500);
		assertEquals(0, spoken().size());

		Bundle limit = new Bundle();
		limit.putDouble("SpeedLimit", 50);
		send(8, limit);
		waitForSpeech(1);
		send(6, null);
		Thread.sleep(1500);
		assertEquals(1, spoken().size());
	}

	@Test
	public void stopMessageStopsTheService() throws RemoteException {
		send(7, null);

		assertTrue(shadowOf(alarmService).isStoppedBySelf());
	}

	@Test
	public void serviceDismissBroadcastStopsTheService() {
		host.app.sendBroadcast(new Intent("net.belrinex.speedlimit.SERVICE_DISMISS"));
		ServiceHost.idle();

		assertTrue(shadowOf(alarmService).isStoppedBySelf());
	}

	@Test
	public void foregroundNotificationExitsAndOpensTheApp() {
		Notification notification = shadowOf(alarmService).getLastForegroundNotification();

		assertEquals("Exit", notification.actions[0].title);
		assertEquals("net.belrinex.speedlimit.ACTION_DISMISS",
				shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void autoShutdownBroadcastsDismissWhenIdleAndNotOnTop() throws Exception {
		host.setTopPackage("other.app");
		// Lowering the static countdown lets automatic shutdown happen within the polling wait
		// below.
		ReflectionHelpers.setStaticField(SpeedAlarmService.class, "autoShutdownTimerCountDown", 2);

		ServiceHost.waitUntil(() -> !shadowOf(host.app).getBroadcastIntents().isEmpty());
		assertEquals("net.belrinex.speedlimit.ACTION_DISMISS", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
	}
}
