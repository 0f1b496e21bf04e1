package net.belrinex.speedlimit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * Starts the app in its host, Robolectric, and does the user's and the system's part:
 * mvn -q test -Dtest=RunApp -Dspeeds=10,25 -Dlimit=50
 * It launches the launcher activity, presses Accept, starts the services, gives the GPS fixes
 * (m/s), presses Start with the limit after the first fix and prints what the app shows and says.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		ServiceHost host = new ServiceHost();
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		Activity disclaimer = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		print("Disclaimer", disclaimer.getWindow().getDecorView());
		disclaimer.findViewById(R.id.acceptDisclaimerButton).performClick();
		Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(host.app).getNextStartedActivity())
				.setup().get();
		host.startRequestedServices();
		String[] speeds = System.getProperty("speeds", "10,25").split(",");
		for (int i = 0; i < speeds.length; i++) {
			host.giveFix(Float.parseFloat(speeds[i]));
			if (i == 0) {
				((EditText) main.findViewById(R.id.speedLimitEditText)).setText(System.getProperty("limit", "50"));
				main.findViewById(R.id.startStopButton).performClick();
				ServiceHost.idle();
			}
			Thread.sleep(1500);
			print("Fix of " + speeds[i] + " m/s", main.getWindow().getDecorView());
		}
		System.out.println("Said: " + shadowOf(host.alarm.get().tts).getSpokenTextList());
		System.out.println("Tones played: " + ShadowToneGenerator.getPlayedTones().size());
		host.stop();
	}

	private static void print(String title, View view) {
		if (title != null) {
			System.out.println("== " + title);
		}
		if (view instanceof TextView && view.isShown()) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(null, ((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
