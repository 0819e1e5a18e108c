/*
 * Settings screen whose rows open the account and about screens, close the screen, or flip a push
 * notification flag. The flag is kept in the private "settingsPrefs" store under
 * "enable_push_notifications" and defaults to true when it was never written. The switch image is
 * drawn from that flag on create and again after each toggle. One editor is taken in onCreate and
 * reused by every toggle.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SettingsActivity extends Activity {
	private Context mContext;
	
	/**
	 * Preferences
	 */
	private SharedPreferences settingsPrefs;
	private SharedPreferences.Editor settingsPrefsEditor;
	
	ImageView pushNotificationsSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This has to run before setContentView, because window features can't be requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings);
		mContext = this;
		
		/**
		* Set up Settings SharedPreferences 
		**/
		settingsPrefs = getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
		settingsPrefsEditor = settingsPrefs.edit();
		
		// UI elements
		LinearLayout closeImageViewContainer = (LinearLayout) findViewById(R.id.backImageViewContainer);
		LinearLayout accountLinearLayout  = (LinearLayout) findViewById(R.id.myAccountLinearLayout);
		LinearLayout pushNotificationsLinearLayout = (LinearLayout) findViewById(R.id.pushNotificationsLinearLayout);
		LinearLayout aboutLinearLayout = (LinearLayout) findViewById(R.id.aboutLinearLayout);
		pushNotificationsSwitch = (ImageView) findViewById(R.id.pushNotificationsSwitch);
		
		// On click
		accountLinearLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AccountConfigActivity.class);
				startActivity(intent);
			}
		});
		
		// On click
		pushNotificationsLinearLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				togglePushNotifications();
			}
		});
		
		// On click
		aboutLinearLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, HelpActivity.class);
				// The extra tells HelpActivity which help mode to open.
				intent.putExtra("help_mode", Globals.ABOUT_HELP);
				startActivity(intent);
				
			}
		});
		
		// On click
		closeImageViewContainer.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		// Draws the switch from the stored state, so a first launch shows it as on because the
		// default is true.
		setPushNotificationsSwitch(settingsPrefs.getBoolean("enable_push_notifications", true));

	}

	/**
	 * Reads the stored value rather than the image, flips it, and commits synchronously before
	 * redrawing, so the screen and the store agree. For example, a fresh install reads true and
	 * writes false.
	 */
	private void togglePushNotifications() {
		boolean toggle = !settingsPrefs.getBoolean("enable_push_notifications", true);
		settingsPrefsEditor.putBoolean("enable_push_notifications", toggle);
		settingsPrefsEditor.commit();
		setPushNotificationsSwitch(toggle);
	}

	/**
	 * Only swaps the image; saving the value is up to the caller.
	 */
	private void setPushNotificationsSwitch(boolean turnOn) {
		if(turnOn) pushNotificationsSwitch.setImageResource(R.drawable.switch_2_on_005b7a_40x80);
		else pushNotificationsSwitch.setImageResource(R.drawable.switch_2_off_dbdbdb_40x80);
	}
}
