/*
 * Robolectric tests of the surveyor screens, run against the backend replacement started by
 * AppTest. Each test drives a screen by clicks, spinner picks and dialogs, then checks the alert
 * it shows, what it keeps in preferences, and the uploads the backend recorded for that test's own
 * email. The backend is shared by all tests, so each test signs in with a fresh address and reads
 * only its own uploads. The helpers at the end fake a GPS fix, turn other users active through
 * ThreatActivity, and send push broadcasts to the open map.
 */
package com.cyretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;


import com.cyretro.ui.CitizenHomeActivity;
import com.cyretro.ui.DangerActivity;
import com.cyretro.ui.DangerSurveyActivity;
import com.cyretro.ui.FacilityActivity;
import com.cyretro.ui.HazardActivity;
import com.cyretro.ui.PriorityMapsActivity;
import com.cyretro.ui.ThreatActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class SurveyorTest extends AppTest {

	@Test
	public void surveyorHomeOpensItsScreensAndAsksBeforeLogout() {
		// Each click is checked by follow straight away, because follow takes the next started
		// intent from the queue; clicking twice first would pair the wrong screens.
		DangerSurveyActivity home = open(DangerSurveyActivity.class);
		click(home, R.id.btn_danger);
		follow(home, DangerActivity.class);
		click(home, R.id.btn_hazard);
		follow(home, HazardActivity.class);
		click(home, R.id.btn_facility);
		follow(home, FacilityActivity.class);
		click(home, R.id.btn_threat);
		follow(home, ThreatActivity.class);
		click(home, R.id.btn_map);
		follow(home, PriorityMapsActivity.class);

		// The back image does not leave at once; it shows the logout question, which alertOn waits
		// for by title.
		AlertDialog ask = alertOn(home, R.id.img_back, R.string.logout);
		// "No" only cancels the dialog, so isBackPressed stays false and onBackPressed ignores the
		// press; the screen must not be finishing.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(home.isFinishing());
		click(home, R.id.img_back);
		// awaitAlert(ask) waits for a dialog newer than the cancelled one; "Yes" sets
		// isBackPressed and calls onBackPressed, which now finishes the activity.
		awaitAlert(ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(home.isFinishing());
	}

	@Test
	public void dangerReportIsUploaded() throws Exception {
		// signedIn stores a new address under UserInfo, so lastUpload finds this test's upload
		// among those of other tests.
		String email = signedIn();
		DangerActivity danger = open(DangerActivity.class);
		click(danger, R.id.rd_ongoingdanger);
		click(danger, R.id.rd_dangernotvisible);
		// The success alert appears only after the upload, so the backend already holds it when
		// lastUpload reads it.
		alertOn(danger, R.id.btn_save, R.string.danger_upload_successful);
		JSONObject sent = lastUpload("danger.php", email);
		assertEquals("ongoing", sent.getString("dangerstatus"));
		assertEquals("not visible", sent.getString("dangervisibility"));
	}

	@Test
	public void hazardsReportNeedsTypologyAndTakesTypedValues() throws Exception {
		String email = signedIn();
		HazardActivity hazard = open(HazardActivity.class);
		// Saving with nothing picked is stopped locally with the typology alert; the hazard screen
		// uses the second message text, the facility screen the first.
		AlertDialog missing = alertOn(hazard, R.id.btn_save, R.string.typology_missing);
		assertEquals(hazard.getString(R.string.typology_missing_msg2), message(missing));

		other(hazard, R.id.sp_hazard1, "Sinkhole");
		other(hazard, R.id.sp_hazard2, "Broken dam");
		other(hazard, R.id.sp_hazard3, "Overflow");
		// The asserts below tie each position to the uploaded text, for example position 2 of
		// sp_hazard4 to Liquid.
		select(hazard, R.id.sp_hazard4, 2);
		select(hazard, R.id.sp_hazard5, 2);
		select(hazard, R.id.sp_hazard6, 2);
		select(hazard, R.id.sp_hazard7, 3);
		select(hazard, R.id.sp_hazard8, 1);
		click(hazard, R.id.btn_save);
		// Waiting for an alert newer than the first one skips the typology alert that is still
		// recorded.
		assertEquals(hazard.getString(R.string.hazard_upload_successful), title(awaitAlert(missing)));
		JSONObject sent = lastUpload("hazards.php", email);
		assertEquals("Sinkhole", sent.getString("Typology"));
		assertEquals("Broken dam", sent.getString("HazardSources"));
		assertEquals("Overflow", sent.getString("AccidentType"));
		assertEquals("Liquid", sent.getString("MaterialState"));
		assertEquals("Toxic", sent.getString("MaterialTypology"));
		assertEquals("Spreading", sent.getString("SpillState"));
		assertEquals("High", sent.getString("OilLevel"));
		assertEquals("None", sent.getString("ExplosionType"));
	}

	@Test
	public void facilitiesReportNeedsTypologyAndTakesTypedValues() throws Exception {
		String email = signedIn();
		FacilityActivity facility = open(FacilityActivity.class);
		AlertDialog missing = alertOn(facility, R.id.btn_save, R.string.typology_missing);
		assertEquals(facility.getString(R.string.typology_missing_msg), message(missing));

		other(facility, R.id.sp_facility1, "Field kitchen");
		select(facility, R.id.sp_facility2, 3);
		other(facility, R.id.sp_facility3, "Tent");
		other(facility, R.id.sp_facility4, "Sand");
		other(facility, R.id.sp_facility5, "Tractor");
		click(facility, R.id.btn_save);
		assertEquals(facility.getString(R.string.facility_upload_successful), title(awaitAlert(missing)));
		JSONObject sent = lastUpload("facilities.php", email);
		assertEquals("Field kitchen", sent.getString("Typology"));
		// The count goes up as a string: position 3 of sp_facility2 is sent as "3".
		assertEquals("3", sent.getString("Number"));
		assertEquals("Tent", sent.getString("TypeOfBuilding"));
		assertEquals("Sand", sent.getString("GroundType"));
		assertEquals("Tractor", sent.getString("VehicleType"));

		FacilityActivity again = open(FacilityActivity.class);
		select(again, R.id.sp_facility1, 1);
		select(again, R.id.sp_facility3, 5);
		// Backing out of the latest dialog leaves TypeOfBuilding without a value; the save is
		// still sent, and the failure alert's message names that field.
		ShadowDialog.getLatestDialog().onBackPressed();
		assertTrue(message(alertOn(again, R.id.btn_save, R.string.facility_upload_failed)).endsWith("missing TypeOfBuilding"));
	}

	@Test
	public void threatActivatesAndDeactivatesWithTheLocation() throws Exception {
		final String email = signedIn();
		// The fix is set before the screen opens, so its location lookup finds 35.1, 33.3.
		locate(35.1, 33.3);
		ThreatActivity threat = open(ThreatActivity.class);
		// icon compares the resource id the button's drawable was made from, so the switch state
		// can be checked without looking at pixels.
		assertEquals(R.drawable.notactiveswitchstate, icon(threat));
		click(threat, R.id.rd_isthreat);
		click(threat, R.id.btn_activate);
		// The request runs on its own thread, so the test waits until both the kept flag and the
		// icon have changed.
		await(() -> "true".equals(active()) && icon(threat) == R.drawable.activeswitchstate);
		assertEquals("1", lastUpload("activeuser.php", email).getString("isactive"));
		await(() -> pushes(email).size() == 1);
		// A push reads "number:email:lat:lon:active"; the number is taken from the push itself, so
		// only the remaining fields are checked.
		String pushed = pushes(email).get(0).split(":")[0] + ":" + email + ":35.1:33.3:";
		assertEquals(pushed + "1", pushes(email).get(0));

		// A second screen, kept through its controller so it can be destroyed later, must show the
		// active icon restored from the kept flag.
		ActivityController<ThreatActivity> screen = Robolectric.buildActivity(ThreatActivity.class).setup();
		ThreatActivity again = screen.get();
		assertEquals(R.drawable.activeswitchstate, icon(again));
		// Pressing again while active deactivates: the flag becomes "false" and the upload sends
		// 0.
		click(again, R.id.btn_activate);
		await(() -> "false".equals(active()) && icon(again) == R.drawable.notactiveswitchstate);
		assertEquals("0", lastUpload("activeuser.php", email).getString("isactive"));

		// Activating with "not a threat" sends 2 instead of 1.
		click(again, R.id.rd_isnotthreat);
		click(again, R.id.btn_activate);
		await(() -> "true".equals(active()));
		assertEquals("2", lastUpload("activeuser.php", email).getString("isactive"));
		await(() -> pushes(email).contains(pushed + "0") && pushes(email).contains(pushed + "2"));
		screen.pause().stop().destroy();
		// Destroying the screen must remove it as a location listener.
		assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().contains(again));
	}

	@Test
	public void threatWithoutLocationShowsAlert() {
		String email = signedIn();
		// GPS is enabled but has no known fix, so activation must fail with unable_gps, keep the
		// flag at "false" and upload nothing.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ThreatActivity threat = open(ThreatActivity.class);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(threat, R.id.btn_activate);
		assertEquals(threat.getString(R.string.unable_gps), message(awaitAlert(before)));
		assertEquals("false", active());
		assertTrue(uploads("activeuser.php", email).isEmpty());
	}

	@Test
	public void mapShowsOtherActiveUsersAndFollowsPushes() {
		// Each activate call acts as a separate device for one user; viewer is signed in last, so
		// the map is opened as that user.
		String endangered = newEmail();
		String threat = activate(endangered, 35.1, 33.3, true).split(":")[0];
		String safe = activate(newEmail(), 35.2, 33.4, false).split(":")[0];
		String viewer = newEmail();
		String own = activate(viewer, 35.3, 33.5, true).split(":")[0];
		signedIn(viewer);

		CitizenHomeActivity home = open(CitizenHomeActivity.class);
		click(home, R.id.btn_warning);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(PriorityMapsActivity.class.getName(), next.getComponent().getClassName());
		// The stand-in map loads at its first layout: held back until the list is in, as a real map's tiles would be
		ActivityController<PriorityMapsActivity> controller = Robolectric.buildActivity(PriorityMapsActivity.class, next).create();
		GoogleMap map = ((SupportMapFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Markers appear once the list of active users has arrived from the backend.
		await(() -> marker(map, threat) != null && marker(map, safe) != null);
		// A marker reads "title (lat, lon) colour": red for a user under threat (1), green for one
		// active with no threat (2).
		assertEquals(threat + " (35.1, 33.3) red", marker(map, threat));
		assertEquals(safe + " (35.2, 33.4) green", marker(map, safe));
		// The viewer's own position is not drawn.
		assertNull(marker(map, own));

		// Camera bounds are set only after the rest of the lifecycle has run, and they must
		// contain every marker.
		controller.start().postCreate(null).resume().visible();
		await(() -> map.getCameraBounds() != null);
		assertTrue(inside(map.getCameraBounds(), 35.1, 33.3));
		assertTrue(inside(map.getCameraBounds(), 35.2, 33.4));

		// A push for a known user moves that user's marker and widens the bounds to its new
		// position.
		push(threat + ":" + endangered + ":36.5:34.5:1");
		assertEquals(threat + " (36.5, 34.5) red", marker(map, threat));
		assertTrue(inside(map.getCameraBounds(), 36.5, 34.5));

		// A user activated after the map loaded appears through the push alone.
		String added = activate(newEmail(), 34.9, 32.9, false);
		push(added);
		assertEquals(added.split(":")[0] + " (34.9, 32.9) green", marker(map, added.split(":")[0]));
		assertTrue(inside(map.getCameraBounds(), 34.9, 32.9));

		// A push about the viewer is ignored, as at load.
		push(own + ":" + viewer + ":35.3:33.5:1");
		assertNull(marker(map, own));

		// Once destroyed, the map no longer follows pushes, so the marker keeps its last position.
		controller.pause().stop().destroy();
		push(threat + ":" + endangered + ":37.5:35.5:1");
		assertEquals(threat + " (36.5, 34.5) red", marker(map, threat));
	}



	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Enabling the provider and setting a last known fix, stamped with the current time, is how a
	 * test puts the device at a given location.
	 */
	private static void locate(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/**
	 * Returns null when ThreatActivity has never written the flag.
	 */
	private static String active() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("checkActive", 0).getString("isActive", null);
	}

	private static int icon(Activity threat) {
		return shadowOf(((ImageView) threat.findViewById(R.id.btn_activate)).getDrawable()).getCreatedFromResId();
	}

	/** Turns another surveyor active on a device of their own; returns the push the backend sends for it. */
	private static String activate(final String email, double latitude, double longitude, boolean threat) {
		// Clearing checkActive makes the screen start inactive, as on a new device.
		RuntimeEnvironment.getApplication().getSharedPreferences("checkActive", 0).edit().clear().commit();
		signedIn(email);
		locate(latitude, longitude);
		ThreatActivity screen = open(ThreatActivity.class);
		click(screen, threat ? R.id.rd_isthreat : R.id.rd_isnotthreat);
		click(screen, R.id.btn_activate);
		// Both the upload and the backend's push must arrive before that push can be returned.
		await(() -> !uploads("activeuser.php", email).isEmpty() && !pushes(email).isEmpty());
		return pushes(email).get(0);
	}

	private static void push(String message) {
		// Action, category and package address the app's push receiver; idling the looper delivers
		// the forwarded local broadcast before the caller checks anything.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory("com.cyretro").setPackage("com.cyretro").putExtra("message", message));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Returns the first marker with that title in the form the asserts compare, or null if none.
	 */
	private static String marker(GoogleMap map, String title) {
		for (MarkerOptions m : map.getMarkers()) {
			if (m.getTitle().equals(title)) {
				return m.toString();
			}
		}
		return null;
	}

	/**
	 * Edges count as inside.
	 */
	private static boolean inside(LatLngBounds bounds, double latitude, double longitude) {
		return bounds.southwest.latitude <= latitude && latitude <= bounds.northeast.latitude
				&& bounds.southwest.longitude <= longitude && longitude <= bounds.northeast.longitude;
	}


	/** Picks "Other" (the spinner's last item) and types the value into the dialog it opens. */
	private static void other(Activity screen, int id, String typed) {
		Spinner spinner = (Spinner) screen.findViewById(id);
		Dialog before = ShadowDialog.getLatestDialog();
		// "Other" is the last item, so its position is the count minus one.
		select(screen, id, spinner.getCount() - 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Picking "Other" must open a new dialog; comparing with the dialog shown before rules out
		// an old one.
		assertTrue("no dialog", dialog != before && dialog.isShowing());
		type(dialog, R.id.edit_other, typed);
		dialog.findViewById(R.id.btn_ok).performClick();
		ShadowLooper.idleMainLooper();
		// OK must take the typed value and close the dialog.
		assertFalse("typed value not taken", dialog.isShowing());
	}

	private static void type(Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	private static List<String> pushes(String email) {
		List<String> messages = new ArrayList<String>();
		// The backend's pushes are its uploads to mappersgcm.php, filtered by the loginemail or
		// from field.
		for (JSONObject push : uploads("mappersgcm.php", email)) {
			messages.add(push.optString("message"));
		}
		return messages;
	}

}
