package com.cyretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import backend.Backend;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Runs the app under Robolectric against the backend replacement of stubs/backend. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@BeforeClass
	public static void startBackend() {
		Backend.start();
	}

	/** A new address each call, so tests sharing the backend never meet. */
	protected static String newEmail() {
		return "user" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
	}

	protected static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** Opens the screen that the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("no screen started", next != null);
		assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(expected.getName()));
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	protected static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	protected static void click(Activity screen, int id) {
		View v = screen.findViewById(id);
		assertTrue("not shown", v != null && v.isShown());
		v.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** What the sign-in keeps: the user's address in "UserInfo", where the screens read it. */
	protected static String signedIn() {
		String email = newEmail();
		signedIn(email);
		return email;
	}

	protected static void signedIn(String email) {
		RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).edit().putString("EmailAddress", email).commit();
	}

	/** The uploads of a path that the backend stored from the given user, in arrival order. */
	protected static List<JSONObject> uploads(String path, String email) {
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (String upload : Backend.uploads(path)) {
			try {
				JSONObject o = new JSONObject(upload);
				if (email.equals(o.optString("loginemail", o.optString("from")))) {
					mine.add(o);
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		return mine;
	}

	protected static JSONObject lastUpload(String path, String email) {
		List<JSONObject> mine = uploads(path, email);
		assertFalse("nothing sent to " + path, mine.isEmpty());
		return mine.get(mine.size() - 1);
	}

	protected static void select(Activity screen, int spinner, int position) {
		((Spinner) screen.findViewById(spinner)).setSelection(position);
		ShadowLooper.idleMainLooper();
	}

	/** Presses the screen's button and returns the alert it shows, checking its title. */
	protected static AlertDialog alertOn(Activity screen, int button, int title) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(screen, button);
		AlertDialog alert = awaitAlert(before);
		assertEquals(screen.getString(title), title(alert));
		return alert;
	}

	/** Lets the main looper run until the condition holds; the app's requests run on their own threads. */
	protected static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for an alert newer than the one shown before the action, and returns it. */
	protected static AlertDialog awaitAlert(final AlertDialog before) {
		await(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			return latest != null && latest != before && latest.isShowing() && !(latest instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String message(AlertDialog alert) {
		return shadowOf(alert).getMessage().toString();
	}

	protected static String title(AlertDialog alert) {
		return shadowOf(alert).getTitle().toString();
	}
}
