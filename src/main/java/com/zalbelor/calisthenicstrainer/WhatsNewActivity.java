package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows what is new in this version, opened from the flame on the launcher's home page. Opening it
 * marks the news as seen, so the launcher stops highlighting the flame until Globals.notifyNews
 * finds a newer version code.
 */
public class WhatsNewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_whats_new);

		TextView titleBarText = (TextView) findViewById(R.id.appTitleBar);
		TextView whatsNewTextView = (TextView) findViewById(R.id.whatsNewTextView);
		LinearLayout backImageViewContainer = (LinearLayout) findViewById(R.id.backImageViewContainer);

		titleBarText.setText(R.string.whats_new);
		whatsNewTextView.setText(getString(R.string.version) + " " + getString(R.string.version_name) + "\n\n"
				+ getString(R.string.whats_new_in_this_version));

		SharedPreferences settingsPrefs = getSharedPreferences(Globals.SETTINGS_PREFS, Context.MODE_PRIVATE);
		settingsPrefs.edit().putBoolean(Globals.SEEN_NEWS, true).commit();

		backImageViewContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
