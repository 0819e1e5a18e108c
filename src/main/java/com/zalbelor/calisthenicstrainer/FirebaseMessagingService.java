/*
 * Handles Firebase Cloud Messaging token refreshes and data messages. A new token is saved to
 * settings preferences and posted to the server by a background task. For a message, if
 * notifications are enabled, the click_action is resolved to an activity. When that activity is in
 * the foreground and already showing the resource the message refers to, it is told directly and
 * nothing is posted. Otherwise a notification is built from the data map, with optional images,
 * localized texts and intent extras. Three lookup maps built when the service is created tie
 * server action names and keys to local resources and activity class names.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A PushNotification handler
 * 
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
	private final String TAG = "FirebaseMessaging";
	private Globals globals;

	/**
	 * Field initializers run when the service instance is created, so these maps are ready before
	 * any callback.
	 */
	private HashMap<String, Integer> localizationMap = getLocalizationMap();
	private HashMap<String, String> reourceIdKeyMap = getReourceIdKeyMap();
	private HashMap<String, String> intentForegroundActivityMap = getIntentFilterForegroundActivityMap();

	public FirebaseMessagingService() {
		super();
		// The shared Globals instance supplies the foreground activity, setup state and bitmap
		// download used below.
		globals = Globals.getInstance();
	}

	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
		Log.e(TAG, "Refreshed token");

		registerToken(s);
	}

	/**
	 * 
	 * @param remoteMessage
	 *            A PushNotification
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		SharedPreferences disableNotificationsSP = getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
		// Defaults to true, so notifications show until the user turns them off.
		boolean notificationPrefIsOn = 
				disableNotificationsSP.getBoolean("enable_push_notifications", true);

		if (notificationPrefIsOn)
			showNotification(remoteMessage.getData());
	}

	/**
	 * 
	 * @param data
	 *            A Map with the data to be displayed in the notification
	 */
	private void showNotification(Map<String, String> data) {
		// Target used when the message has no click_action.
		Intent intent = new Intent(this, LauncherPagerActivity.class);

		if (data.containsKey("click_action")) {
			String action = data.get("click_action");

			// Implicit intent by action name; resolveActivity yields null when no installed
			// activity handles it.
			intent = new Intent(action);
			ComponentName cn = intent.resolveActivity(getPackageManager());
			String destinationActivity = "";

			Activity foregroundActivity = globals.getForegroundActivity();

			// There is already an instance running
			if (foregroundActivity != null &&
					cn != null) { 

				// Start from the class the action resolves to; the map can override it, e.g. INBOX
				// is compared against ViewConverstionActivity.
				destinationActivity = cn.getClassName();
				// Some actions are shown by a different activity than the one the intent resolves to
				if (intentForegroundActivityMap.get(action) != null)
					destinationActivity = intentForegroundActivityMap.get(action); 

				// The destination activity is in the foreground
				if (foregroundActivity.getClass().getName().equals(destinationActivity)) {
					// Only VIEW_CONVERSATION and INBOX have an id key, so other actions always
					// fall through to a normal notification.
					String resourceIdKey = reourceIdKeyMap.get(action);

					if (resourceIdKey != null) {
						// The value under intent_extra_with_id is parsed as a decimal int. The
						// foreground activity must implement PushNotificationHandler, or the cast
						// throws ClassCastException.
						Integer resourceId = Integer.parseInt(data.get(resourceIdKey));
						PushNotificationHandler foregroundPushNotificationHandler = (PushNotificationHandler) foregroundActivity;

						// The Integer is unboxed here, so this compares values, not references.
						if (resourceId == foregroundPushNotificationHandler.getForegroundResourceId()) {
							// Call onReceivePushNotification instead of creating a new intent
							foregroundPushNotificationHandler.onReceivePushNotification();
							return;
						}
					}
				}
			} 

			// No activity can handle the action, so fall back to the launcher activity
			if (cn == null) {
				intent = new Intent(this, LauncherPagerActivity.class);
			}
		}

		// If the target activity is already in the task, the activities above it are finished and
		// the intent is delivered to it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		String title = data.get("title");
		String text = data.get("text");

		String channelId = "";
		// Android O and newer need a notification channel; older versions build with an empty
		// channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelId = Utils.createNotificationChannel(this, "com.zalbelor.calisthenicstrainer.FirebaseMessagingService",
					"com.zalbelor.calisthenicstrainer.FirebaseMessagingService.channelName");
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
		.setAutoCancel(true)
		.setDefaults(-1) 
		.setContentTitle(title)
		.setContentText(text)
		.setSmallIcon(R.drawable.ic_notification);

		if (data.containsKey("image_url")) {
			// Images are downloaded synchronously before the notification is posted.
			Bitmap picture = Globals.getInstance().getBitmapFromURL(data.get("image_url")); mBuilder.setLargeIcon(picture);
		} 

		if (data.containsKey("big_picture_url")) {
			Bitmap picture = Globals.getInstance().getBitmapFromURL(data.get("big_picture_url")); 
			// Passing null to bigLargeIcon hides the large icon when the notification is expanded.
			NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(picture).bigLargeIcon(null);
			mBuilder.setStyle(bigPictureStyle);
		} 

		// A count is shown only above 1, e.g. "3" sets 3 while "1" sets nothing.
		if (data.containsKey("unread_number") && Integer.parseInt(data.get("unread_number")) > 1) mBuilder.setNumber(Integer.parseInt(data.get("unread_number")));

		if (data.containsKey("title_loc_key")) {
			String localizable_key = data.get("title_loc_key");
			Integer string_resource_id = localizationMap.get(localizable_key);
			// A localized key replaces the plain title; a key missing from the map falls back to
			// the generic new_notification string.
			if (string_resource_id == null) string_resource_id = R.string.new_notification; title = getString(string_resource_id); mBuilder.setContentTitle(title);
		} 

		if (data.containsKey("text_loc_key")) {
			String localizable_key = data.get("text_loc_key");
			Integer string_resource_id = localizationMap.get(localizable_key);
			if (string_resource_id == null) string_resource_id = R.string.new_notification; text = getString(string_resource_id); mBuilder.setContentText(text);
		} 

		// Ticker is built after localization so it shows the final title and text.
		mBuilder.setTicker(title + ": " + text);
		int intentToken = 0;

		// The 13-character prefix is stripped, so data key intent_extra_with_id becomes the extra
		// with_id.
		for (Map.Entry<String, String> entry : data.entrySet()) {
			if (entry.getKey().startsWith("intent_extra_")) 
				intent.putExtra(entry.getKey().substring(13), entry.getValue());
		}

		if (!globals.isSetupComplete()) {
			intent.putExtra("perfom_initial_setup", true);
		}

		// FLAG_IMMUTABLE is added only from Android M.
		int intent_flag = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			intent_flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
		} else {
			intent_flag = PendingIntent.FLAG_UPDATE_CURRENT;
		}
		// With request code 0 and FLAG_UPDATE_CURRENT, a matching pending intent that still exists
		// gets its extras replaced by this message's.
		PendingIntent pendingIntent =
				PendingIntent.getActivity(this, intentToken, intent, intent_flag);
		mBuilder.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new notification replace the previous one.
		notificationManager.notify(0, mBuilder.build());
	}

	/**
	 * 
	 * @return a Map linking server side localized keys with client side string resources
	 */
	private HashMap<String, Integer> getLocalizationMap() {
		// Server keys whose display text comes from local string resources; other keys use the
		// fallback above.
		HashMap<String, Integer> hashMap = new HashMap<String, Integer>(); hashMap.put("new_comment", R.string.new_comment); hashMap.put("new_group_activity", R.string.new_group_activity);
		return hashMap; 
	}

	/**
	 * 
	 * @return a Map linking server action names with the key for the data that provides the resource Id value
	 */
	private HashMap<String, String> getReourceIdKeyMap() {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		// Action name to the data key holding the id that the foreground check compares.
		hashMap.put("com.zalbelor.calisthenicstrainer.action.VIEW_CONVERSATION", "intent_extra_with_id"); hashMap.put("com.zalbelor.calisthenicstrainer.action.INBOX", "intent_extra_with_id"); return hashMap; }

	/**
	 * 
	 * @return a Map linking server action names with destination activities that are different from the intent name
	 */
	private HashMap<String, String> getIntentFilterForegroundActivityMap() {
		// Actions whose content is shown by an activity other than the one the intent resolves to.
		HashMap<String, String> hashMap = new HashMap<String, String>(); hashMap.put("com.zalbelor.calisthenicstrainer.action.INBOX", "com.zalbelor.calisthenicstrainer.ViewConverstionActivity"); return hashMap; }

	/**
	 * 
	 * @param token
	 * 
	 *            Store token to shared preferences and upload to server
	 */
	private void registerToken(String token) {
		// The token is saved before the upload starts, so it stays stored even if the upload
		// fails.
		SharedPreferences.Editor preferenceEditor =
				getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE).edit();
		preferenceEditor.putString("firebase_token", token);
		preferenceEditor.commit();

		new RegisterToken().execute(token);
	}

	/**
	 * Implemented by activities that can refresh in place when a message concerns the resource
	 * they show.
	 */
	public interface PushNotificationHandler {
		int getForegroundResourceId();
		void onReceivePushNotification();
	}

	/**
	 * Posts the token with the stored login and client details on a background thread.
	 */
	class RegisterToken extends AsyncTask<String, String, Void> {

		JSONParser jsonParser = new JSONParser();

		@Override
		protected Void doInBackground(String... params) {
			String token = params[0];
			SharedPreferences sharedPreferences =
					getSharedPreferences("UserLoginPrefsFile", Context.MODE_PRIVATE);

			try {
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				postParams.add(new BasicNameValuePair("firebase_token", token));
				// With no stored login, id 0 and an empty key are sent.
				postParams.add(new BasicNameValuePair("credentials_id", sharedPreferences.getInt("user_id", 0) + ""));
				postParams.add(new BasicNameValuePair("credentials_key", sharedPreferences.getString("user_password", "")));
				postParams.add(new BasicNameValuePair("version", getString(R.string.app_version)));
				postParams.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));
				jsonParser.makeHttpRequest(Globals.REGISTER_FIREBASE_TOKEN_URL, "POST", postParams);

				Log.d(TAG, "Registered token");
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}
}
