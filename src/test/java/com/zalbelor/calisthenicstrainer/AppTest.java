package com.zalbelor.calisthenicstrainer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalbelor.calisthenicstrainer.standin.StandInServer;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the app: the stand-in server is started and the app pointed at it
 * before Globals is loaded, and each test starts with a fresh Globals and a reset server.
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
}
