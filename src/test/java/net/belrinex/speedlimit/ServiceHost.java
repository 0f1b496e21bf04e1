package net.belrinex.speedlimit;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The Android system's part for the app's two services under Robolectric: it creates them, hands
 * their binders to the app's bindService calls, starts them with the intents that the app sent and
 * gives GPS fixes to Android's LocationManager.
 */
class ServiceHost {
	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<GPSLocationService> gps = offer(Robolectric.buildService(GPSLocationService.class));
	final ServiceController<SpeedAlarmService> alarm = offer(Robolectric.buildService(SpeedAlarmService.class));
	private double latitude = 48;

	ServiceHost() {
		setTopPackage(app.getPackageName());
	}

	private <T extends android.app.Service> ServiceController<T> offer(ServiceController<T> service) {
		Intent intent = new Intent(app, service.create().get().getClass());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service.get().onBind(intent));
		return service;
	}

	// The auto shutdown of the alarm service asks which app is on top.
	void setTopPackage(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, "Top");
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(task));
	}

	// Robolectric lists bound services as started too: each service is started once.
	void startRequestedServices() {
		for (ServiceController<?> service : Arrays.asList(gps, alarm)) {
			for (Intent intent : shadowOf(app).getAllStartedServices()) {
				if (intent.getComponent().getClassName().equals(service.get().getClass().getName())) {
					service.withIntent(intent).startCommand(0, 1);
					break;
				}
			}
		}
		idle();
	}

	// A fix some way on from the last one and ten seconds later, so that no request filters it out.
	void giveFix(float speed) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude += 0.001);
		fix.setSpeed(speed);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 3000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
	}

	// What onDestroy would do, short of ending the process.
	void stop() {
		alarm.get().shutdownTimer.cancel();
		alarm.get().stopAlarmService();
	}

	// A messenger that keeps a copy of each message it receives.
	static class Recorder extends Handler {
		final List<Message> messages = new ArrayList<Message>();
		final Messenger messenger = new Messenger(this);

		Recorder() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			messages.add(Message.obtain(msg));
		}

		List<Integer> whats() {
			idle();
			List<Integer> whats = new ArrayList<Integer>();
			for (Message message : messages) {
				whats.add(message.what);
			}
			return whats;
		}
	}
}
