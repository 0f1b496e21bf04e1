/*
 * Exercises DisclaimerActivity under Robolectric through the acceptance flag in the default shared
 * preferences. One test covers accepting, one declining, and one a stored acceptance. Accepting
 * stores true and starts MainActivity for a result. Declining stores false and finishes. A stored
 * true skips straight to MainActivity, and any result from it finishes the disclaimer.
 */
package net.belrinex.speedlimit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerActivityTest {
	/**
	 * The same default preferences the activity reads and writes, so the tests can preset the flag
	 * and check it afterwards.
	 */
	private final SharedPreferences preferences = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private final String key = RuntimeEnvironment.getApplication().getString(R.string.user_accept_disclaimer_setting_key);

	@Test
	public void firstStartShowsDisclaimerAndAcceptOpensMainActivity() {
		DisclaimerActivity activity = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		Object barContainer = activity.findViewById(R.id.action_bar_container);
		// The action bar colour is read from the container's private background field by
		// reflection.
		assertEquals(0xff08011C, ((ColorDrawable) ReflectionHelpers.getField(barContainer, "mBackground")).getColor());
		assertEquals(activity.getString(R.string.disclaimer_warning),
				((TextView) activity.findViewById(R.id.disclaimerwarningTextView)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.disclaimerTextView)).getText().toString()
				.contains("own risk"));

		activity.findViewById(R.id.acceptDisclaimerButton).performClick();

		assertTrue(preferences.getBoolean(key, false));
		// The activity is started for a result, so the disclaimer stays under MainActivity until
		// MainActivity returns.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
		// Request code 1 is what the disclaimer uses when it starts MainActivity.
		assertEquals(1, started.requestCode);
	}

	@Test
	public void declineStoresFalseAndLeaves() {
		DisclaimerActivity activity = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();

		activity.findViewById(R.id.notAcceptDisclaimerButton).performClick();

		assertTrue(preferences.contains(key));
		assertFalse(preferences.getBoolean(key, true));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void storedAcceptanceOpensMainActivityAtOnceAndItsResultFinishes() {
		// Stored before the activity is built, so onCreate sees the acceptance.
		preferences.edit().putBoolean(key, true).commit();
		DisclaimerActivity activity = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();

		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
		assertFalse(activity.isFinishing());
		// Any result code, here 0 with no data, finishes the disclaimer.
		shadowOf(activity).receiveResult(started.intent, 0, null);
		assertTrue(activity.isFinishing());
	}
}
