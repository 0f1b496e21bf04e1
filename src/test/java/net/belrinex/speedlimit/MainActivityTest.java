/*
 * Tests MainActivity against its services in two ways. In startWithRecorders, Recorder binders
 * stand in for both bindings, so the tests see every message the screen sends and can feed
 * locations as message 3. The first test instead runs the real services through ServiceHost, from
 * the disclaimer to a spoken warning. The other tests cover the Start/Stop rules, live setting
 * changes, dismissal and unregistering on destroy.
 */
package net.belrinex.speedlimit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final ServiceHost host = new ServiceHost();
	private final ServiceHost.Recorder gps = new ServiceHost.Recorder();
	private final ServiceHost.Recorder alarm = new ServiceHost.Recorder();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	// The services are replaced by recorders of what the screen sends them.
	private void startWithRecorders() {
		// Registered before setup, so the activity's bindService calls connect to the recorders
		// instead of the services.
		for (Class<?> service : Arrays.asList(GPSLocationService.class, SpeedAlarmService.class)) {
			Intent intent = new Intent(host.app, service);
			shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
					(service == GPSLocationService.class ? gps : alarm).messenger.getBinder());
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Delivers onServiceConnected, and with it the registration message 1 to the gps recorder.
		ServiceHost.idle();
	}

	// What GPSLocationService sends to the messenger that registered with message 1.
	private void giveFix(float speed) throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setSpeed(speed);
		Message message = Message.obtain(null, 3);
		message.getData().putParcelable("Location", location);
		((Messenger) gps.messages.get(0).obj).send(message);
		ServiceHost.idle();
	}

	private Bundle lastSentToAlarm(int what) {
		// Checks that the newest message to the alarm service has the expected code before
		// returning its bundle.
		assertEquals(what, (int) alarm.whats().get(alarm.messages.size() - 1));
		return alarm.messages.get(alarm.messages.size() - 1).getData();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		ServiceHost.idle();
	}

	private boolean pagerTakesSwipe() {
		return ((SpeedLimitViewPager) activity.findViewById(R.id.speedLimitViewPager))
				.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	@Test
	public void acceptedAppTurnsAFixOverTheLimitIntoToneAndSpeech() throws Exception {
		// Stored first, so MainActivity puts "Normal" into the GPS start intent.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putString(host.app.getString(R.string.gps_accuracy), "Normal").commit();
		DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		disclaimer.findViewById(R.id.acceptDisclaimerButton).performClick();
		activity = Robolectric.buildActivity(MainActivity.class, shadowOf(disclaimer).getNextStartedActivity())
				.setup().get();
		host.startRequestedServices();
		assertEquals("Normal", host.gps.get().locationAccuracySetting);

		host.giveFix(10);
		// 10 m/s is about 22.4 mph and shows rounded as 22.
		assertEquals("22 mph", text(R.id.speedTextView));
		((EditText) activity.findViewById(R.id.speedLimitEditText)).setText("50");
		click(R.id.startStopButton);
		// 26 m/s is about 58 mph, over the limit of 50.
		host.giveFix(26);

		// The alarm speaks off the main looper, so the test polls for up to three seconds.
		ServiceHost.waitUntil(() -> shadowOf(host.alarm.get().tts).getSpokenTextList().size() > 0);
		assertEquals(Arrays.asList("Your speed is over 55 mile per hour"),
				shadowOf(host.alarm.get().tts).getSpokenTextList());
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		// Ends the alarm service's timer and alarm so nothing keeps running after the test.
		host.stop();
	}

	@Test
	public void startNeedsAFixAndALimitThenLocksSwipingUntilStop() throws Exception {
		startWithRecorders();
		assertEquals(Arrays.asList(1), gps.whats());
		click(R.id.startStopButton);
		// With no location yet, Start only shows a toast and sends nothing.
		assertEquals("Waiting for GPS", ShadowToast.getTextOfLatestToast());
		giveFix(10);
		click(R.id.startStopButton);
		// With an empty limit, Start sets a field error; the only alarm message so far is the
		// forwarded location 3.
		assertNotNull(((EditText) activity.findViewById(R.id.speedLimitEditText)).getError());
		assertEquals(Arrays.asList(3), alarm.whats());

		((EditText) activity.findViewById(R.id.speedLimitEditText)).setText("50");
		click(R.id.startStopButton);
		Bundle start = lastSentToAlarm(5);
		assertEquals("mph", start.getString("CurrentSystemUnit"));
		// No interval is stored, so the default "5" is sent.
		assertEquals(5, start.getInt("AlarmRepeatingInterval"));
		assertEquals(50, start.getDouble("SpeedLimit"), 0);
		// The start bundle carries the location that was shown, with 10 m/s.
		assertEquals(10, ((Location) start.getParcelable("Location")).getSpeed(), 0);
		assertFalse(pagerTakesSwipe());

		click(R.id.startStopButton);
		lastSentToAlarm(6);
		assertTrue(pagerTakesSwipe());
	}

	@Test
	public void newLimitUnitAndIntervalGoToTheAlarmService() throws Exception {
		startWithRecorders();
		giveFix(10);
		((EditText) activity.findViewById(R.id.speedLimitEditText)).setText("50");
		click(R.id.startStopButton);

		((EditText) activity.findViewById(R.id.speedLimitEditText)).setText("60");
		// The text watcher sends the new limit as message 8 without another click, because a check
		// is running.
		assertEquals(60, lastSentToAlarm(8).getDouble("SpeedLimit"), 0);
		RadioGroup units = (RadioGroup) activity.findViewById(R.id.unitRadioGroup);
		units.check(units.findViewWithTag("kph").getId());
		assertEquals("kph", lastSentToAlarm(11).getString("CurrentSystemUnit"));
		// The same 10 m/s location is redrawn in km/h: 36 kph.
		assertEquals("36 kph", text(R.id.speedTextView));
		RadioGroup intervals = (RadioGroup) activity.findViewById(R.id.alarmIntervalRadioGroup);
		intervals.check(intervals.findViewWithTag("-1").getId());
		// The tag "-1" is parsed and sent as the int -1.
		assertEquals(-1, lastSentToAlarm(12).getInt("AlarmRepeatingInterval"));
	}

	@Test
	public void dismissStopsBothServicesAndFinishes() {
		startWithRecorders();
		host.app.sendBroadcast(new Intent("net.belrinex.speedlimit.ACTION_DISMISS"));
		ServiceHost.idle();

		assertEquals(Arrays.asList(7), alarm.whats());
		// Message 4 follows the registration 1, and message 7 is the only one sent to the alarm
		// service.
		assertEquals(Arrays.asList(1, 4), gps.whats());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingUnregistersFromTheGpsServiceAndUnbindsOnItsReply() throws Exception {
		startWithRecorders();
		controller.pause().stop().destroy();
		ServiceHost.idle();

		Message unregister = gps.messages.get(1);
		assertEquals(2, unregister.what);
		// The same messenger that registered is named for removal.
		assertSame(gps.messages.get(0).obj, unregister.obj);
		assertEquals("MainActivity", unregister.getData().getString("Unregister_Messenger"));
		// Nothing is unbound until the GPS service replies.
		assertEquals(0, shadowOf(host.app).getUnboundServiceConnections().size());
		unregister.replyTo.send(Message.obtain(null, 9));
		ServiceHost.idle();
		// Reply 9 unbinds both connections at once.
		assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
	}
}
