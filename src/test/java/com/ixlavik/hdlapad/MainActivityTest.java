/*
 * Drives MainActivity on Robolectric through its WebView settings, link handling, a two-finger
 * swipe that opens a switch-client dialog, an update confirmation that clears app data, swallowed
 * keys and long presses, and geolocation prompts. Each test gets a fresh activity from start().
 * Gestures are built by touch() and grouped by swipe(), and every action is followed by idling the
 * main looper so posted work runs before the asserts. A dialog is detected by comparing
 * Robolectric's latest-dialog record before and after an action.
 */
package com.ixlavik.hdlapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Page loaded at start, prefilled in the switch dialog's field and loaded by its neutral
	 * button.
	 */
	private static final String STORE = "http://manicure.example/manicureVue/index.html#/stroeLogin";
	/**
	 * Page the switch dialog's negative button loads.
	 */
	private static final String WAITER = "http://manicure.example/manicureVue/index.html#/login";

	private MainActivity activity;
	private WebView webView;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = activity.findViewById(R.id.web_view);
	}

	@Test
	public void startSetsUpTheWebViewAndLoadsTheStoreLogin() {
		RoboWebSettings settings = (RoboWebSettings) webView.getSettings();
		assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getDatabaseEnabled());
		assertTrue(settings.getGeolocationEnabled() && settings.getSupportZoom());
		// Geolocation data is expected in the app's private "database" directory.
		assertEquals(activity.getDir("database", Context.MODE_PRIVATE).getPath(), settings.getGeolocationDatabasePath());
		assertEquals("GBK", settings.getDefaultTextEncodingName());
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, settings.getCacheMode());
		assertSame(activity, shadowOf(webView).getJavascriptInterface("application"));
		assertEquals(STORE, shadowOf(webView).getLastLoadedUrl());
		// before 4.2 a page could reach every public method through the bridge
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN);
		// Called again after lowering SDK_INT, so a second activity is built under the older
		// version and webView now points at its view, which must carry no bridge.
		start();
		assertNull(shadowOf(webView).getJavascriptInterface("application"));
	}

	@Test
	public void telLinksOpenTheDialerAndOtherLinksLoadInTheWebView() {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Both phone-link shapes start a VIEW intent on a tel: URI: .../call/tel:123 gives tel:123
		// and .../tel/456 gives tel:456.
		client.shouldOverrideUrlLoading(webView, "http://manicure.example/call/tel:123");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals(Uri.parse("tel:123"), dial.getData());
		client.shouldOverrideUrlLoading(webView, "http://manicure.example/tel/456");
		assertEquals(Uri.parse("tel:456"), shadowOf(activity).getNextStartedActivity().getData());
		// Any other URL is taken over (true) and loaded into the same WebView, with no activity
		// started.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://manicure.example/shop"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("http://manicure.example/shop", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void switchClientDialogLoadsTheChosenPage() {
		// Fingers moving 300 and 250 px are far enough to open the dialog.
		AlertDialog dialog = swipe(300, 250);
		assertEquals(STORE, ((EditText) shadowOf(dialog).getView()).getText().toString());
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(WAITER, shadowOf(webView).getLastLoadedUrl());
		// Negative has just moved the page to WAITER, so neutral's effect shows as a change back
		// to STORE.
		press(swipe(300, 250), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(STORE, shadowOf(webView).getLastLoadedUrl());
		dialog = swipe(300, 250);
		((EditText) shadowOf(dialog).getView()).setText("http://manicure.example/typed");
		// Positive loads whatever text the field holds.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://manicure.example/typed", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void switchClientLoadsNothingForAnEmptyFieldOrThePageAlreadyShown() {
		// a load forgets the headers of the one before: they stay while nothing is loaded
		Map<String, String> headers = Collections.singletonMap("Referer", STORE);
		webView.loadUrl(STORE, headers);
		AlertDialog dialog = swipe(300, 250);
		((EditText) shadowOf(dialog).getView()).setText("");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// An empty field gives this toast instead of a load.
		assertEquals("输入为空～～～", ShadowToast.getTextOfLatestToast());
		// Neutral asks for STORE, already the current page; unchanged headers prove no new load
		// ran.
		press(swipe(300, 250), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(headers, shadowOf(webView).getLastAdditionalHttpHeaders());
	}

	@Test
	public void switchClientNeedsEachFingerToMoveFarEnough() {
		// One finger moving 300 px is not enough while the other stays put, whichever finger
		// moves.
		assertNull(swipe(300, 0));
		assertNull(swipe(0, 300));
	}

	@Test
	public void updateYesClearsTheAppDataWithPm() throws Exception {
		File kept = keepData();
		// In this confirmation the negative button is the one that clears data.
		press(confirmUpdate(), DialogInterface.BUTTON_NEGATIVE);
		// Clearing finishes later, so this polls up to 100 times at 50 ms (about 5 s) for the file
		// to go.
		for(int i = 0; i < 100 && kept.exists(); i++) {
			Thread.sleep(50);
		}
		assertFalse(kept.exists());
	}

	@Test
	public void updateNoClearsNothing() throws Exception {
		File kept = keepData();
		press(confirmUpdate(), DialogInterface.BUTTON_POSITIVE);
		// Gives any clearing 500 ms to run before checking the file survived.
		Thread.sleep(500);
		assertTrue(kept.exists());
	}

	@Test
	public void keysAndLongPressAreSwallowed() {
		// A full back press, down then up, must not finish the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		// The listener returns true, so the long press is consumed.
		assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
	}

	@Test
	public void geolocationRequestIsGranted() {
		// One-element array so the lambda can write the result.
		final boolean[] granted = {false};
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://manicure.example",
				(origin, allow, retain) -> granted[0] = allow && origin.equals("http://manicure.example"));
		assertTrue(granted[0]);
	}

	/**
	 * createNewFile returning true proves the file did not exist before, so its later absence is
	 * caused by the clear.
	 */
	private File keepData() throws Exception {
		File kept = new File(activity.getFilesDir(), "kept");
		assertTrue(kept.createNewFile());
		return kept;
	}

	/**
	 * Clicking the swipe dialog's custom title view brings up the update confirmation, checked by
	 * its message.
	 */
	private AlertDialog confirmUpdate() {
		shadowOf(swipe(300, 250)).getCustomTitleView().performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定更新吗？", shadowOf(confirm).getMessage());
		return confirm;
	}

	/** Two fingers down at y 100, up after moving by dy0 and dy1; returns the dialog shown since, or null. */
	private AlertDialog swipe(float dy0, float dy1) {
		// If the latest dialog is still this one afterwards, the gesture opened nothing.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		touch(MotionEvent.ACTION_DOWN, 1, 0, 0);
		// Pointer index 1 shifted into the action bits marks the second finger going down.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 0, 0);
		// The second finger lifts first, at its moved position, then the first finger lifts.
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, dy0, dy1);
		touch(MotionEvent.ACTION_UP, 1, dy0, dy1);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		return latest == before ? null : latest;
	}

	private void touch(int action, int fingers, float dy0, float dy1) {
		// Pointer i sits at x 100 + 200i and y 100 plus its dy; with 2 fingers and dy 300/250 the
		// pointers end at (100,400) and (300,350).
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for(int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 100 + 200 * i;
			coords[i].y = 100 + (i == 0 ? dy0 : dy1);
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * Idling after the click lets the button's handlers and any posted load run before the
	 * asserts.
	 */
	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
