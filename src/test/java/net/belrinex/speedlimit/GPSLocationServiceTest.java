/*
 * Drives GPSLocationService through its Messenger under Robolectric. It sends message codes 1
 * (register), 2 (unregister) and 4 (shut down), and feeds locations through ServiceHost. The
 * Recorder client collects what comes back. Each test checks one rule: delivery of message 3 to
 * every registered client, the unregister reply 9, shutdown, and the broadcast on a failed send.
 * It also checks which request each accuracy makes and the simulated speed.
 */
package net.belrinex.speedlimit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GPSLocationServiceTest {
	private final ServiceHost host = new ServiceHost();
	private final ServiceHost.Recorder recorder = new ServiceHost.Recorder();
	private final ShadowLocationManager locationManager = shadowOf(host.app.getSystemService(LocationManager.class));
	private Messenger service;

	/**
	 * Starts the service with the accuracy extra, binds to it and registers recorder with message
	 * 1.
	 */
	private void start(String accuracy) throws RemoteException {
		Intent intent = new Intent(host.app, GPSLocationService.class);
		intent.putExtra(host.app.getString(R.string.gps_accuracy), accuracy);
		service = new Messenger(host.gps.withIntent(intent).startCommand(0, 1).get().onBind(intent));
		send(1, null);
	}

	private void send(int what, Messenger replyTo) throws RemoteException {
		Message message = Message.obtain(null, what);
		// Every message carries recorder as obj and the client name "test", so message 1 registers
		// it and message 2 unregisters it.
		message.obj = recorder.messenger;
		message.replyTo = replyTo;
		message.getData().putString("Unregister_Messenger", "test");
		service.send(message);
		ServiceHost.idle();
	}

	private float speed(int index) {
		return ((Location) recorder.messages.get(index).getData().getParcelable("Location")).getSpeed();
	}

	@Test
	public void registeredMessengerReceivesEveryFix() throws RemoteException {
		start("High");
		host.giveFix(10);
		host.giveFix(25);

		// One message 3 per location, in order, each carrying that location's speed.
		assertEquals(Arrays.asList(3, 3), recorder.whats());
		assertEquals(10, speed(0), 0);
		assertEquals(25, speed(1), 0);
	}

	@Test
	public void twoRegisteredMessengersEachReceiveTheFix() throws RemoteException {
		start("High");
		ServiceHost.Recorder second = new ServiceHost.Recorder();
		Message message = Message.obtain(null, 1);
		message.obj = second.messenger;
		// Sent without idling; giveFix idles the main looper first, so the second registration is
		// handled before the location arrives.
		service.send(message);
		host.giveFix(10);

		assertEquals(Arrays.asList(3), recorder.whats());
		assertEquals(Arrays.asList(3), second.whats());
	}

	@Test
	public void unregisterRepliesOnlyForARegisteredMessengerAndEndsDelivery() throws RemoteException {
		start("Normal");
		ServiceHost.Recorder replies = new ServiceHost.Recorder();
		// The unregister reply goes to replyTo, here a separate recorder, not to the client being
		// removed.
		send(2, replies.messenger);
		host.giveFix(10);

		assertEquals(Collections.emptyList(), recorder.whats());
		assertEquals(Arrays.asList(9), replies.whats());
		assertEquals("test", replies.messages.get(0).getData().getString("Finished_Unregister_Messenger"));

		// The recorder is no longer registered, so a second unregister gets no second reply.
		send(2, replies.messenger);
		assertEquals(Arrays.asList(9), replies.whats());
	}

	@Test
	public void forceShutdownStopsUpdatesAndTheService() throws RemoteException {
		start("High");
		send(4, null);
		host.giveFix(10);

		assertEquals(Collections.emptyList(), recorder.whats());
		// Message 4 leaves no location listener behind and the service stops itself.
		assertEquals(Collections.emptyList(), locationManager.getLocationUpdateListeners());
		assertTrue(shadowOf(host.gps.get()).isStoppedBySelf());
	}

	@Test
	public void failedSendBroadcastsServiceDismissAndStops() throws RemoteException {
		start("High");
		Message message = Message.obtain(null, 1);
		// Every transaction on this binder throws, so each delivery to this client fails.
		message.obj = new Messenger(new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				throw new RemoteException();
			}
		});
		service.send(message);
		host.giveFix(10);

		// One failed delivery ends the service and broadcasts SERVICE_DISMISS.
		assertEquals("net.belrinex.speedlimit.SERVICE_DISMISS", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(host.gps.get()).isStoppedBySelf());
	}

	@Test
	public void accuracyPicksIntervalAndDisplacementOfTheRequest() throws RemoteException {
		start("High");
		ShadowLocationManager.RoboLocationRequest high = locationManager.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0);
		// Message 4 removes the High request, so after restarting with Low the first listed
		// request is the Low one.
		send(4, null);
		start("Low");
		ShadowLocationManager.RoboLocationRequest low = locationManager.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0);

		// These match the High and Low presets: 1000 ms and 1 m, then 10000 ms and 20 m.
		assertEquals(1000, high.getIntervalMillis());
		assertEquals(1, high.getMinUpdateDistanceMeters(), 0);
		assertEquals(10000, low.getIntervalMillis());
		assertEquals(20, low.getMinUpdateDistanceMeters(), 0);
	}

	@Test
	public void simulatedSpeedStartsAtTwelve() throws Exception {
		start("High");
		host.giveFix(10);
		host.gps.get().startSimulateSpeed();
		// The simulated speed arrives from outside the test's call, so the test polls up to three
		// seconds for a second message.
		ServiceHost.waitUntil(() -> recorder.whats().size() > 1);

		assertEquals(12, speed(1), 0);
	}
}
