package com.zalbelor.calisthenicstrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbelor.calisthenicstrainer.standin.StandInServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Base of the tests that run the app: the stand-in server is started and the app pointed at it
 * before Globals is loaded, and each test starts with a fresh Globals and a reset server.
 * Below, the helpers the test classes share.
 */
public abstract class AppTest {

	protected static final StandInServer server = StandInServer.start();

	static {
		server.pointAppHere();
	}

	@Before
	public void freshApp() throws Exception {
		server.reset();
		Field instance = Globals.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Robolectric plays no audio; this lets MediaPlayer.create load the raw sounds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** A user registered and verified on the stand-in, signed in as a login would leave it. */
	protected static int loginAs(String username) {
		String password = "secret-" + username;
		int id = server.registerVerifiedUser(username, username + "@example.com", password);
		RuntimeEnvironment.getApplication().getSharedPreferences(Globals.USER_LOGIN_PREFS, 0).edit()
				.putInt(Globals.USER_ID, id)
				.putString(Globals.USER_DISPLAY_NAME, username)
				.putString(Globals.USER_PASSWORD, password)
				.commit();
		return id;
	}

	/** Runs the main looper until the condition holds; background tasks post their results to it. */
	protected static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the tasks the main looper holds now. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Robolectric reports every window as hidden, and a Chronometer only ticks in a shown window:
	 * this tells the activity's views that its window is shown (or hidden again).
	 */
	static void windowShown(Activity activity, boolean shown) {
		activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(shown ? View.VISIBLE : View.GONE);
	}

	/**
	 * The activity the app starts next (with its request code), once the background work started it.
	 * Robolectric lists each start twice, once for this and once for next(from, screen): a test reads one list.
	 */
	static IntentForResult next(Activity from) {
		IntentForResult[] started = {null};
		idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
		return started[0];
	}

	/** The screen the activity started last, which must be the given one, started as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** A call to the stand-in, as another client would make it; params are pairs of name, value. */
	static JSONObject call(String url, Object... params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (int i = 0; i < params.length; i += 2) {
			pairs.add(new BasicNameValuePair((String) params[i], String.valueOf(params[i + 1])));
		}
		return new JSONParser().makeHttpRequest(url, "POST", pairs);
	}

	/** A call to the stand-in as that user's own app makes it: his credentials and the app's version first. */
	static JSONObject call(int userId, String key, String url, Object... params) {
		String version = RuntimeEnvironment.getApplication().getString(R.string.app_version);
		return call(url, Stream.concat(Stream.of("credentials_id", userId, "credentials_key", key, "version", version),
				Arrays.stream(params)).toArray());
	}

	/** The latest alert dialog, once it shows this message. */
	static AlertDialog awaitDialog(int message) {
		String expected = RuntimeEnvironment.getApplication().getString(message);
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& expected.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the latest dialog, an alert, and runs what the press posts. */
	static void pressDialogButton(int which) {
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.getButton(which).performClick());
		idle();
	}

	/** Types the text into the latest alert dialog's field and presses OK. */
	static void answer(String text) {
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	/** Clicks the row of the latest list dialog whose text is the given one. */
	static void chooseInDialog(String text) {
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView label = row instanceof TextView ? (TextView) row : row.findViewById(R.id.text1);
			if (text.contentEquals(label.getText()) && adapter.isEnabled(i)) {
				if (!row.hasOnClickListeners() || !row.performClick()) { // a "new ..." header or footer has its own
					list.performItemClick(row, i, adapter.getItemId(i));
				}
				return;
			}
		}
		throw new AssertionError(text + " not in the dialog");
	}

	/** The value a row of the list (a map of the web service's fields) holds under the key. */
	@SuppressWarnings("unchecked")
	static String row(ListAdapter list, int row, String key) {
		return ((HashMap<String, String>) list.getItem(row)).get(key);
	}

	/** The text of a view in the row the list shows at this position of its items. */
	static String rowText(ListView list, int position, int id) {
		View row = FirstStartTest.items(list).getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The first ListView in the view's tree, e.g. the list of a popup menu. */
	static ListView findList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = findList(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
