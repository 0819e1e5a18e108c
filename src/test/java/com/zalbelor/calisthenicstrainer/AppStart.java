/*
 * Launches the activity named by this package's launch intent, as the system would from the
 * manifest, and lets its start-up work run. It then renders the window into a 480 by 800 PNG and
 * prints the activity's class, the file's path and the server's base URL. Native graphics mode
 * lets drawing into the bitmap produce real pixels.
 */
package com.zalbelor.calisthenicstrainer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as its host does: the launch intent from the manifest, the stand-in server
 * behind it, and a screenshot of the first screen in target/app-start.png.
 * Run with: mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Advances the main looper's clock by two seconds and runs the tasks due by then, so work
		// posted or delayed at start shows in the capture.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		View root = activity.getWindow().getDecorView();
		// Measures and lays out the decor view at exactly the bitmap's size, so the drawn tree
		// fills the 480 by 800 bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/app-start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the encoder ignores the quality of 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + launch.getComponent().getClassName() + "; screen saved to " + png.getAbsolutePath()
				+ "; stand-in server at " + server.baseUrl());
	}
}
