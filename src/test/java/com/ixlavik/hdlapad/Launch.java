/*
 * Starts the activity named by the package's launch intent on Robolectric, as a home screen would,
 * and prints its class and the URL its WebView last loaded.
 */
package com.ixlavik.hdlapad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start command, not part of the test run: starts the app as its launcher does, on Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class is read from the manifest's launcher entry at run time, so a change of
		// launcher needs no edit here; asSubclass throws if that class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		WebView webView = activity.findViewById(R.id.web_view);
		System.out.println("Started " + launcher.getName() + ", its WebView loaded " + shadowOf(webView).getLastLoadedUrl());
	}
}
