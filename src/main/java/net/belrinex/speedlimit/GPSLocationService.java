/*
 * Runs a fused location client and relays each location update to every messenger registered
 * through the bound Messenger. onStartCommand reads the accuracy name from the intent extras and
 * connects; onConnected turns that name into a LocationRequest and starts updates with a
 * GPSLocationListener. Clients use message codes: 1 registers a reply messenger, 2 unregisters it
 * and is answered with code 9, and 4 shuts the service down. Locations go out as code 3, with the
 * Location under "Location". Shutdown by code 4 or by a failed send removes updates, disconnects
 * and stops the service, and onDestroy then ends the process.
 */
package net.belrinex.speedlimit;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.belrinex.speedlimit.util.SpeedLimitSetting;

/**
 * Google API Client (Google Play Services) Fused GPS location service that receives location updates and forwards
 * the updated Locations to every messenger that has registered with this service.
 * 
 * NOTE: classes bound to this service should unregister their messenger from responseMessengersList when done.
 */

public class GPSLocationService extends Service {

	
	
	/**
	 * Built anew on each onStartCommand; null until the first start command.
	 */
	GoogleApiClient mGoogleApiClient;
	/**
	 * Duplicates are not checked, so a messenger registered twice receives each location twice.
	 */
	ArrayList<Messenger> responseMessengersList = new ArrayList<Messenger>();
	/**
	 * Set true on the first registration and cleared only by code 4; unregistering the last
	 * messenger leaves it true, but the empty list still blocks sends.
	 */
	boolean isResponseMessengerBound = false;
	Messenger mServiceMessenger = new Messenger(new IncomingHandler());
	private Location currentLocation;
	/**
	 * Static, so after the first failed send the dismiss broadcast and shutdown are not repeated
	 * within the process.
	 */
	static boolean sentForceShutdown = false;
	GPSLocationListener gpsLocationListener;
	public static int UPDATE_INTERVAL_IN_SECONDS;
	private static long UPDATE_INTERVAL;
	private static long FASTEST_INTERVAL;
	private static float SMALLEST_DISPLACEMENT_IN_METERS;
	private static int LOCATION_REQUEST_PRIORITY;
	String locationAccuracySetting;
	LocationRequest locationRequest;
	Timer shutdownTimer;
	Random rand;
	static double testSpeed; //test Speed

	@Override
	public IBinder onBind(Intent arg0) {
		return mServiceMessenger.getBinder();
	}
	/**
	 * Called on code 4 and after a failed send; when the client is still null, nothing is done to
	 * it.
	 */
	public void prepareToKillService(){
		if(mGoogleApiClient!=null){
			System.out.println("Prepare to kill Google API Client");
			// Updates are removed before disconnecting, so the listener gets no further callbacks.
			// Before onConnected there is no listener and no request to remove.
			if(gpsLocationListener!=null)
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, gpsLocationListener);
			mGoogleApiClient.disconnect();
		}
		if(locationRequest!=null){
			System.out.println("prepare to kill locationrequest");
		}	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Bundle bundle = intent.getExtras();
		// The value must be "High", "Normal" or "Low" for onConnected to choose settings; the
		// extra's key is itself a string resource.
		locationAccuracySetting = bundle.getString(getString(R.string.gps_accuracy));
		
		mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
				.addApi(LocationServices.API)
				.addConnectionCallbacks(connectionCallbacks)
				.addOnConnectionFailedListener(onConnectionFailedListener)
				.build();

		mGoogleApiClient.connect();

		
		return START_NOT_STICKY;
	}
	
	public class IncomingHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 1: // register a response messenger
					responseMessengersList.add((Messenger) msg.obj);
					isResponseMessengerBound = true;
					break;
				case 2: // unregister a response messenger and confirm to the sender
					Message replyMessage;
					// Messenger equality compares the underlying binder. If nothing is removed, no
					// reply is sent.
					if(responseMessengersList.remove(msg.obj)){
						replyMessage = Message.obtain(null, 9);
						Bundle bundle = new Bundle();
						bundle.putString("Finished_Unregister_Messenger", msg.getData().getString("Unregister_Messenger"));
						replyMessage.setData(bundle);
						Messenger replyMessenger = msg.replyTo;

						try {
							replyMessenger.send(replyMessage);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					
					break;	
				case 4: // force shutdown of the service
					isResponseMessengerBound = false;
					if(responseMessengersList.size()>0){
						responseMessengersList.clear();
					}	
						prepareToKillService();
						// stopSelf leads to onDestroy, which kills the whole process.
						stopSelf();
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		  android.os.Process.killProcess(android.os.Process.myPid()); 
        System.exit(0);
	}

	private final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle arg0) {
		
			System.out.println(locationAccuracySetting);
			// An unmatched name leaves the four static values as an earlier connection set them,
			// or zero if none did.
			if(locationAccuracySetting.equals("High")){
				UPDATE_INTERVAL = SpeedLimitSetting.GPSAccuracy.GPSAccuracy_High.UPDATE_INTERVAL;
				FASTEST_INTERVAL = SpeedLimitSetting.GPSAccuracy.GPSAccuracy_High.FASTEST_INTERVAL;
				SMALLEST_DISPLACEMENT_IN_METERS = SpeedLimitSetting.GPSAccuracy.GPSAccuracy_High.SMALLEST_DISPLACEMENT_IN_METERS;
				LOCATION_REQUEST_PRIORITY = SpeedLimitSetting.GPSAccuracy.GPSAccuracy_High.LOCATION_REQUEST_PRIORITY;
				System.out.println("high ------------- ");
			}else if(locationAccuracySetting.equals("Normal")){
				UPDATE_INTERVAL = SpeedLimitSetting.GPSAccuracy.GPSAccuracy_Normal.UPDATE_INTERVAL;
				FASTEST_INTERVAL = SpeedLimitSetting.GPSAccuracy.GPSAccuracy_Normal.FASTEST_INTERVAL;
				SMALLEST_DISPLACEMENT_IN_METERS = SpeedLimitSetting.GPSAccuracy.GPSAccuracy_Normal.SMALLEST_DISPLACEMENT_IN_METERS;
				LOCATION_REQUEST_PRIORITY = SpeedLimitSetting.GPSAccuracy.GPSAccuracy_Normal.LOCATION_REQUEST_PRIORITY;
				System.out.println("normal ============");
			}else if(locationAccuracySetting.equals("Low")){
				UPDATE_INTERVAL = SpeedLimitSetting.GPSAccuracy.GPSAccuracy_Low.UPDATE_INTERVAL;
				FASTEST_INTERVAL = SpeedLimitSetting.GPSAccuracy.GPSAccuracy_Low.FASTEST_INTERVAL;
				SMALLEST_DISPLACEMENT_IN_METERS = SpeedLimitSetting.GPSAccuracy.GPSAccuracy_Low.SMALLEST_DISPLACEMENT_IN_METERS;
				LOCATION_REQUEST_PRIORITY = SpeedLimitSetting.GPSAccuracy.GPSAccuracy_Low.LOCATION_REQUEST_PRIORITY;
				System.out.println("low priority  ============");
			}else{
				System.out.println("hello");
			}
			
			locationRequest = LocationRequest.create();
			locationRequest.setInterval(UPDATE_INTERVAL);
			locationRequest.setPriority(LOCATION_REQUEST_PRIORITY);
			locationRequest.setFastestInterval(FASTEST_INTERVAL);
			locationRequest.setSmallestDisplacement(SMALLEST_DISPLACEMENT_IN_METERS);	

			gpsLocationListener = new GPSLocationListener();			
			LocationServices.FusedLocationApi.requestLocationUpdates(
					mGoogleApiClient, locationRequest, gpsLocationListener);
		}

		@Override
		public void onConnectionSuspended(int arg0) {	
			// On suspension the service only broadcasts a dismiss action; it neither reconnects
			// nor stops itself here.
			System.out.println("Disconnect ------------");
			Intent shutdownIntent = new Intent();
			shutdownIntent.setAction("net.belrinex.speedlimit.ACTION_DISMISS");
			sendBroadcast(shutdownIntent);
		}
	};

	private final GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

		// Failures are ignored, so without a connection no updates arrive and nothing is
		// broadcast.
		@Override
		public void onConnectionFailed(ConnectionResult arg0) {

		}
	};

	public class GPSLocationListener implements LocationListener{
		@Override
		public void onLocationChanged(Location location) {
			// Stored even when no messenger is registered, so getCurrentLocation and the speed
			// simulation see the latest fix.
			currentLocation = location;
			System.out.println("--- @ Location changed");
			if(responseMessengersList.size()>0&&isResponseMessengerBound){
					try{
					Bundle bundle = new Bundle();
					bundle.putParcelable("Location", currentLocation);
					Message msg = Message.obtain(null, 3);
					msg.setData(bundle);
					// Each messenger gets its own copy of the Message. A RemoteException from one
					// ends the loop, so later messengers miss this location.
					for (Messenger messenger : responseMessengersList) {
						messenger.send(Message.obtain(msg));
					}
				}catch(RemoteException e){
					e.printStackTrace();
					// Only the first failed send broadcasts SERVICE_DISMISS and shuts the service
					// down.
					if(!sentForceShutdown){
						Intent shutdownIntent = new Intent();
						shutdownIntent.setAction("net.belrinex.speedlimit.SERVICE_DISMISS");
						sendBroadcast(shutdownIntent);
						sentForceShutdown = true;
						prepareToKillService();
						stopSelf();
					}
				}
			}	

		}
	}
	
	public Location getCurrentLocation(){
		return currentLocation;
	}
	
	/**
	 * The first run comes after 1 second, then every 10 seconds, so testSpeed is set before it.
	 * Requires an earlier location update, since each run writes into currentLocation.
	 */
	public void startSimulateSpeed(){
		Timer timer = new Timer();
		timer.schedule(new SimulateSpeedTimerTask(), 1000, 10000);
		testSpeed = 12;
	}
	public class SimulateSpeedTimerTask extends TimerTask{
		public int runCount=0;
		@Override
		public void run() {
			// Trace: run 0 sends 12, run 1 sends 12 then raises to 14, run 2 sends 14, and run 3
			// sends 14 then raises to 16. Each speed therefore goes out twice, rising by 2 every
			// 20 seconds.
			currentLocation.setSpeed((float)testSpeed);
			if(runCount%2!=0)
				testSpeed +=2;
			runCount++;
			if(responseMessengersList.size()>0&&isResponseMessengerBound){
				try{
				Bundle bundle = new Bundle();
				bundle.putParcelable("Location", currentLocation);
				Message msg = Message.obtain(null, 3);
				msg.setData(bundle);
				for (Messenger messenger : responseMessengersList) {
					messenger.send(Message.obtain(msg));
				}
			}catch(RemoteException e){
				e.printStackTrace();
			}
		}	
		}
		
	}
}
