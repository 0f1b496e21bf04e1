/*
 * Shows a disclaimer once and gates entry to MainActivity on an acceptance flag kept in default
 * shared preferences. If the flag is already true, onCreate goes straight to MainActivity.
 * Otherwise it fills in the texts and wires two buttons: accept stores true and opens
 * MainActivity, and decline stores false and leaves. MainActivity is always started with request
 * code 1, and onActivityResult finishes this activity when that code returns, so the disclaimer is
 * not shown again on the way back.
 */
package net.belrinex.speedlimit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DisclaimerActivity extends ActionBarActivity {

	SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.disclaimer_activity);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// A missing key reads as false, so a first launch shows the disclaimer.
		boolean user_accepted_disclaimer = sharedPreferences.getBoolean(
				getResources().getString(
						R.string.user_accept_disclaimer_setting_key), false);
		if (user_accepted_disclaimer) {
			Intent intent = new Intent(getApplicationContext(),
					MainActivity.class);
			startActivityForResult(intent, 1);
		} else {
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#ff08011C")));
			TextView warningTextView = (TextView) findViewById(R.id.disclaimerwarningTextView);
			warningTextView.setText(getString(R.string.disclaimer_warning));

			TextView disclaimerTextView = (TextView) findViewById(R.id.disclaimerTextView);
			disclaimerTextView.setText(Html
					.fromHtml(getString(R.string.disclaimer_text)));

			Button acceptButton = (Button) findViewById(R.id.acceptDisclaimerButton);
			acceptButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean(getResources().getString(
							R.string.user_accept_disclaimer_setting_key), true);
					// commit writes synchronously, so the flag is stored before MainActivity
					// starts.
					editor.commit();
					Intent intent = new Intent(getApplicationContext(),
							MainActivity.class);
					startActivityForResult(intent, 1);
				}
			});

			Button notAcceptButton = (Button) findViewById(R.id.notAcceptDisclaimerButton);
			notAcceptButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean(getResources().getString(
							R.string.user_accept_disclaimer_setting_key),
							false);
					editor.commit();
					// Closes this activity through the default back behavior without opening
					// MainActivity.
					onBackPressed();
				}
			});

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 matches both startActivityForResult calls; any other code leaves this activity
		// open.
		if (requestCode == 1) {
			finish();
		}
	}

}
