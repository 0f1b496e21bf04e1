/*
 * Runs the speed screen and its settings. onCreate wires the pager, the limit field, the
 * Start/Stop button and three radio groups, then starts and binds both services through the
 * application context. Once the GPS binding connects, it registers mMainActivityMessenger with
 * message 1. From then on IncomingHandler shows each location and forwards the same bundle to the
 * alarm service. isCheckingSpeed, changed only through setCheckingSpeed, decides what the button
 * does and whether limit edits are sent. Leaving either unregisters from the GPS service and
 * unbinds on its reply 9, or, on a dismiss broadcast, stops both services and unbinds at once.
 */
package net.belrinex.speedlimit;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import javax.measure.converter.UnitConverter;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;

/**
 * Speed and Settings pages. Starts and binds GPSLocationService and SpeedAlarmService, passes each
 * location on to the alarm service and sends it the limit and settings.
 */
public class MainActivity extends ActionBarActivity {

	SharedPreferences sharedPreferences;
	SpeedLimitViewPager viewPager;
	TextView speedTextView;
	EditText speedLimitEditText;
	Button startStopButton;
	/**
	 * Null until the GPS binding connects, and null again after it disconnects.
	 */
	Messenger gpsServiceMessenger;
	/**
	 * Null until the alarm binding connects; every message to the alarm service goes through it.
	 */
	Messenger alarmServiceMessenger;
	/**
	 * Sent as obj of message 1 and as obj and replyTo of message 2. The GPS service replies to
	 * message 2 only for a messenger it registered, so the same instance must be used in both.
	 */
	Messenger mMainActivityMessenger = new Messenger(new IncomingHandler());
	/**
	 * Latest location from message 3; Start refuses to run while it is still null.
	 */
	Location currentLocation;
	/**
	 * A tag of the unit group; showSpeed treats any value other than "mph" as km/h.
	 */
	String currentDisplayUnit;
	boolean isCheckingSpeed = false;
	/**
	 * Set only by the dismiss receiver, so onDestroy skips unregistering from a GPS service that
	 * message 4 has already stopped.
	 */
	boolean isDismissed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_activity);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		viewPager = (SpeedLimitViewPager) findViewById(R.id.speedLimitViewPager);
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				// Must not exceed the pager's child count, or instantiateItem gets null from
				// getChildAt for the missing page.
				return 2;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as its key, so an identity check
				// matches them.
				return view == object;
			}

			// The pages are already the pager's children, so none is added or removed.
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				return container.getChildAt(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
			}
		});

		speedTextView = (TextView) findViewById(R.id.speedTextView);
		speedLimitEditText = (EditText) findViewById(R.id.speedLimitEditText);
		speedLimitEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Before Start, the field is only read when Start is pressed. An empty field, as
				// while deleting, sends nothing.
				if (isCheckingSpeed && s.length() > 0) {
					Bundle bundle = new Bundle();
					// Message 8 replaces the limit of a running check; typing 60 over 50 sends
					// 60.0.
					bundle.putDouble("SpeedLimit", Double.parseDouble(s.toString()));
					sendToService(alarmServiceMessenger, 8, bundle);
				}
			}
		});

		startStopButton = (Button) findViewById(R.id.startStopButton);
		startStopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The branches run in order: a running check is stopped first. Otherwise Start
				// needs a location, then a non-empty limit, and only with both is message 5 sent.
				if (isCheckingSpeed) {
					sendToService(alarmServiceMessenger, 6, null);
					setCheckingSpeed(false);
				} else if (currentLocation == null) {
					Toast.makeText(getApplicationContext(), "Waiting for GPS", Toast.LENGTH_SHORT).show();
				} else if (speedLimitEditText.length() == 0) {
					speedLimitEditText.setError("Enter a speed limit");
				} else {
					// The limit is in the display unit, as the alarm service compares it.
					Bundle bundle = new Bundle();
					bundle.putString("CurrentSystemUnit", currentDisplayUnit);
					bundle.putParcelable("Location", currentLocation);
					// The stored interval string, "5" when none is stored, must parse as an int;
					// "-1" is one of the stored options.
					bundle.putInt("AlarmRepeatingInterval",
							Integer.parseInt(getSetting(R.string.alarm_interval_setting_key, "5")));
					bundle.putDouble("SpeedLimit", Double.parseDouble(speedLimitEditText.getText().toString()));
					sendToService(alarmServiceMessenger, 5, bundle);
					setCheckingSpeed(true);
				}
			}
		});

		RadioGroup unitRadioGroup = (RadioGroup) findViewById(R.id.unitRadioGroup);
		// The stored unit is checked before the listener is set, so restoring it does not send
		// message 11 to a service that is not bound yet.
		currentDisplayUnit = checkSetting(unitRadioGroup, R.string.unit_setting_key, "mph");
		unitRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Stores the chosen tag, redraws the current speed in it and sends message 11. For
				// example, 10 m/s shows 22 mph, then 36 kph.
				currentDisplayUnit = storeSetting(group, checkedId, R.string.unit_setting_key);
				showSpeed();
				Bundle bundle = new Bundle();
				bundle.putString("CurrentSystemUnit", currentDisplayUnit);
				sendToService(alarmServiceMessenger, 11, bundle);
			}
		});

		RadioGroup alarmIntervalRadioGroup = (RadioGroup) findViewById(R.id.alarmIntervalRadioGroup);
		checkSetting(alarmIntervalRadioGroup, R.string.alarm_interval_setting_key, "5");
		alarmIntervalRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Bundle bundle = new Bundle();
				bundle.putInt("AlarmRepeatingInterval",
						Integer.parseInt(storeSetting(group, checkedId, R.string.alarm_interval_setting_key)));
				sendToService(alarmServiceMessenger, 12, bundle);
			}
		});

		// The accuracy is read when GPSLocationService starts, so a new one applies from the next start.
		RadioGroup gpsAccuracyRadioGroup = (RadioGroup) findViewById(R.id.gpsAccuracyRadioGroup);
		// The restored accuracy reaches the service only as the extra of the start intent below.
		String gpsAccuracy = checkSetting(gpsAccuracyRadioGroup, R.string.gps_accuracy, "High");
		gpsAccuracyRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				storeSetting(group, checkedId, R.string.gps_accuracy);
			}
		});

		Intent gpsIntent = new Intent(this, GPSLocationService.class);
		gpsIntent.putExtra(getString(R.string.gps_accuracy), gpsAccuracy);
		startService(gpsIntent);
		// Bound through the application, so that the unbind on the GPS service's reply (9) may
		// come after this activity is destroyed.
		getApplicationContext().bindService(gpsIntent, gpsServiceConnection, BIND_AUTO_CREATE);
		Intent alarmIntent = new Intent(this, SpeedAlarmService.class);
		startService(alarmIntent);
		// The alarm binding also uses the application context, so unbindServices unbinds both
		// through it.
		getApplicationContext().bindService(alarmIntent, alarmServiceConnection, BIND_AUTO_CREATE);

		// Unregistered first thing in onDestroy, which ties the receiver's lifetime to this
		// activity.
		registerReceiver(dismissReceiver, new IntentFilter("net.belrinex.speedlimit.ACTION_DISMISS"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(dismissReceiver);
		// Unless dismissed, the services go on; only this messenger leaves the GPS service.
		if (!isDismissed) {
			// The bundle names the client being removed; replyTo routes the reply 9 back to
			// IncomingHandler, which then unbinds.
			Message message = Message.obtain(null, 2);
			message.obj = mMainActivityMessenger;
			message.replyTo = mMainActivityMessenger;
			Bundle bundle = new Bundle();
			bundle.putString("Unregister_Messenger", "MainActivity");
			message.setData(bundle);
			sendToService(gpsServiceMessenger, message);
		}
		super.onDestroy();
	}

	private String getSetting(int keyId, String defaultValue) {
		// Every setting is stored as a string under the key from its string resource.
		return sharedPreferences.getString(getString(keyId), defaultValue);
	}

	// Checks the button of the stored value and returns that value.
	private String checkSetting(RadioGroup radioGroup, int keyId, String defaultValue) {
		String value = getSetting(keyId, defaultValue);
		// Needs a button whose tag equals the stored value, so every default passed in must be one
		// of the group's tags.
		radioGroup.check(radioGroup.findViewWithTag(value).getId());
		return value;
	}

	private String storeSetting(RadioGroup radioGroup, int checkedId, int keyId) {
		String value = (String) radioGroup.findViewById(checkedId).getTag();
		// commit writes synchronously before the tag, e.g. "kph", is returned to the caller.
		sharedPreferences.edit().putString(getString(keyId), value).commit();
		return value;
	}

	private void setCheckingSpeed(boolean checkingSpeed) {
		isCheckingSpeed = checkingSpeed;
		startStopButton.setText(checkingSpeed ? "Stop" : "Start");
		// No swiping to the settings while the speed is checked.
		viewPager.setPagingEnabled(!checkingSpeed);
	}

	private void showSpeed() {
		if (currentLocation != null) {
			// Location speed is in metres per second. It is converted to mph, or to km/h for any
			// other unit, then rounded: 10 m/s gives 22 mph or 36 kph.
			UnitConverter converter = SI.METERS_PER_SECOND.getConverterTo(
					currentDisplayUnit.equals("mph") ? NonSI.MILES_PER_HOUR : NonSI.KILOMETERS_PER_HOUR);
			speedTextView.setText(Math.round(converter.convert(currentLocation.getSpeed())) + " " + currentDisplayUnit);
		}
	}

	private void unbindServices() {
		// Called from the dismiss receiver or on reply 9; both connections are always unbound
		// together.
		getApplicationContext().unbindService(gpsServiceConnection);
		getApplicationContext().unbindService(alarmServiceConnection);
	}

	private void sendToService(Messenger messenger, int what, Bundle data) {
		// data may be null, as for codes 4, 6 and 7, which carry nothing.
		Message message = Message.obtain(null, what);
		message.setData(data);
		sendToService(messenger, message);
	}

	private void sendToService(Messenger messenger, Message message) {
		// A failed send is only logged, and the caller carries on as if it had been delivered.
		try {
			messenger.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	// Exit in the notification, the auto shutdown and a lost GPS connection end the app.
	private final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The flag is set before finish, so the onDestroy that follows does not send message
			// 2. Then message 7 goes to the alarm service and message 4 to the GPS service before
			// both are unbound.
			isDismissed = true;
			sendToService(alarmServiceMessenger, 7, null);
			sendToService(gpsServiceMessenger, 4, null);
			unbindServices();
			finish();
		}
	};

	private final ServiceConnection gpsServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			gpsServiceMessenger = new Messenger(service);
			// Message 1 registers this activity's messenger, after which the GPS service sends it
			// message 3 for each location.
			Message message = Message.obtain(null, 1);
			message.obj = mMainActivityMessenger;
			sendToService(gpsServiceMessenger, message);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			gpsServiceMessenger = null;
		}
	};

	private final ServiceConnection alarmServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			alarmServiceMessenger = new Messenger(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			alarmServiceMessenger = null;
		}
	};

	/**
	 * Message codes: 3 a new location from GPSLocationService, 9 the reply to unregistering.
	 */
	public class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 3:
					// The Location sits under "Location". The whole bundle is forwarded unchanged
					// as message 3 to the alarm service.
					currentLocation = msg.getData().getParcelable("Location");
					showSpeed();
					sendToService(alarmServiceMessenger, 3, msg.getData());
					break;
				case 9:
					// Unbinding waits for this reply to message 2, so the GPS service has dropped
					// this messenger before the binding goes.
					unbindServices();
					break;
				default:
					break;
			}
		}
	}
}
