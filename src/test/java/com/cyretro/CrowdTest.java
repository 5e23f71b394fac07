/*
 * Robolectric tests for the citizen crowdsourcing screens and the emergency toolkit. Each report
 * test signs in through signIn, reaches a report screen the way a user does, fills its fields, and
 * checks the alert or toast shown and the JSON the backend received, read back with lastUpload.
 * Photos come from MediaStoreProvider, a fake media store set up before every test along with the
 * Pictures and DCIM folders; galleryPhoto and cameraPhoto write a small JPEG and hand it to the
 * app as a picker or camera result. renamedAndSent and landscape then check that the photo left
 * its place, landed in Pictures/Mappers under the backend's name, and reached the backend turned
 * or not. The mediaStore and photos fields are rebuilt per test, and some tests point photos at
 * another folder.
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
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import backend.Backend;

import com.cyretro.ui.CrowdsourcingActivity;
import com.cyretro.ui.DamagesActivity;
import com.cyretro.ui.ElementsActivity;
import com.cyretro.ui.FloodPlanActivity;
import com.cyretro.ui.ParticipationActivity;
import com.cyretro.ui.ToolkitActivity;
import com.cyretro.ui.WaterLevelActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class CrowdTest extends AppTest {

	/**
	 * Rebuilt before each test; galleryPhoto registers its files here, and cameraPhoto maps the
	 * app's EXTRA_OUTPUT Uri back to a file through it.
	 */
	private MediaStoreProvider mediaStore;
	/**
	 * Folder galleryPhoto writes picked photos into: DCIM by default, and another volume in the
	 * far-photo steps.
	 */
	private File photos;

	/** The device's part: its media store and its Pictures folder. */
	@Before
	public void device() {
		// Registered under the real media store authority so the app's resolver calls reach this
		// fake provider.
		mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Pictures must exist because the Mappers folder that renamedAndSent lists lives inside
		// it.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		photos = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	}

	@Test
	public void participationUnlocksTheReports() throws Exception {
		// false: the citizen has not taken part yet, so the three report buttons start out locked.
		String email = signIn(false);
		CrowdsourcingActivity crowd = open(CrowdsourcingActivity.class);
		int[] reports = { R.id.btn_exposed_elements, R.id.btn_damages, R.id.btn_water_level };
		int[] first = { R.string.complete_participation_elements, R.string.complete_participation_damages,
				R.string.complete_participation_water_level };
		// Each locked button must show its own completion hint and start no screen.
		for (int i = 0; i < reports.length; i++) {
			assertEquals(crowd.getString(first[i]), toastOf(crowd, reports[i]));
			assertNull(shadowOf(crowd).getNextStartedActivity());
		}

		click(crowd, R.id.btn_participation);
		ParticipationActivity participation = follow(crowd, ParticipationActivity.class);
		type(participation, R.id.edit_name, "Eleni");
		type(participation, R.id.edit_surname, "Charalambous");
		type(participation, R.id.edit_mobile, "99123456");
		click(participation, R.id.chk_privacy);
		click(participation, R.id.btn_participate);
		// Polls until the form closes, which the test takes as the end of the send, before reading
		// the upload.
		await(participation::isFinishing);
		JSONObject sent = lastUpload("crowdparticipation.php", email);
		assertEquals("Eleni", sent.getString("name"));
		assertEquals("Charalambous", sent.getString("surname"));
		assertEquals("99123456", sent.getString("mobile"));

		Class<?>[] screens = { ElementsActivity.class, DamagesActivity.class, WaterLevelActivity.class };
		// Now unlocked, each button starts its own report screen with no toast, in the same order
		// as reports.
		for (int i = 0; i < reports.length; i++) {
			assertNull(toastOf(crowd, reports[i]));
			assertEquals(screens[i].getName(), shadowOf(crowd).getNextStartedActivity().getComponent().getClassName());
		}
		// Reopening the form shows the saved name, so the entered details outlive the closed
		// screen.
		click(crowd, R.id.btn_participation);
		assertEquals("Eleni", text(follow(crowd, ParticipationActivity.class), R.id.edit_name));
	}

	@Test
	public void participationAlertsForEachMissingField() {
		signIn(false);
		ParticipationActivity participation = open(ParticipationActivity.class);
		// Each send with one more field filled must raise the alert for the next missing one, in
		// the order name, surname, mobile, privacy box.
		alertOn(participation, R.id.btn_participate, R.string.first_name_missing);
		type(participation, R.id.edit_name, "Eleni");
		alertOn(participation, R.id.btn_participate, R.string.last_name_missing);
		type(participation, R.id.edit_surname, "Charalambous");
		alertOn(participation, R.id.btn_participate, R.string.mobile_missing);
		type(participation, R.id.edit_mobile, "99123456");
		alertOn(participation, R.id.btn_participate, R.string.privacy_settings);
	}

	@Test
	public void exposedElementsFindsTheAddressAndUploads() throws Exception {
		String email = signIn(true);
		ElementsActivity elements = report(R.id.btn_exposed_elements, ElementsActivity.class);
		SearchView search = elements.findViewById(R.id.search);
		ListView results = elements.findViewById(R.id.list);
		// The query is emptied and set again on every poll, so each attempt is a change that runs
		// the search anew; polling ends once suggestions appear.
		await(() -> {
			search.setQuery("", false);
			search.setQuery("wil", false);
			return results.getCount() > 0;
		});
		// Only one address matches the typed text; picking it writes the full address into the
		// search box.
		assertEquals(1, results.getCount());
		shadowOf(results).performItemClick(0);
		ShadowLooper.idleMainLooper();
		assertEquals("18 Willow Drive", search.getQuery().toString());

		type(elements, R.id.edit_residents, "4");
		// The same spinner position stands for different ranges: position 2 is sent as 15-60 for
		// the minimum and >60 for the maximum.
		select(elements, R.id.sp_min_age, 2);
		select(elements, R.id.sp_max_age, 2);
		type(elements, R.id.edit_limited_mobility, "1");
		type(elements, R.id.edit_elderly, "2");
		alertOn(elements, R.id.btn_send, R.string.elements_upload_successful);
		JSONObject sent = lastUpload("crowdexposedelements.php", email);
		assertEquals("18 Willow Drive", sent.getString("address"));
		assertEquals("4", sent.getString("residents"));
		assertEquals("15-60", sent.getString("agerangemin"));
		assertEquals(">60", sent.getString("agerangemax"));
		assertEquals("1", sent.getString("limitedmobility"));
		assertEquals("2", sent.getString("elderlypeople"));
	}

	@Test
	public void exposedElementsAlertsForEachMissingField() {
		signIn(true);
		ElementsActivity elements = report(R.id.btn_exposed_elements, ElementsActivity.class);
		// Fields are checked in screen order, address, residents, minimum age, maximum age,
		// limited mobility, elderly; each fill moves the alert on to the next one.
		alertOn(elements, R.id.btn_send, R.string.address_missing);
		((SearchView) elements.findViewById(R.id.search)).setQuery("12 High Street", false);
		alertOn(elements, R.id.btn_send, R.string.resident_missing);
		type(elements, R.id.edit_residents, "3");
		alertOn(elements, R.id.btn_send, R.string.min_age_notselected);
		select(elements, R.id.sp_min_age, 1);
		alertOn(elements, R.id.btn_send, R.string.max_age_notselected);
		select(elements, R.id.sp_max_age, 1);
		alertOn(elements, R.id.btn_send, R.string.limited_mobility_missing);
		type(elements, R.id.edit_limited_mobility, "0");
		alertOn(elements, R.id.btn_send, R.string.elderly_missing);
	}

	@Test
	public void damagesReportsSendTheirFieldsThenTheRenamedPhoto() throws Exception {
		String email = signIn(true);
		DamagesActivity damages = report(R.id.btn_damages, DamagesActivity.class);
		select(damages, R.id.sp_view, 1);
		// Position 8 of the damage types opens a free-text dialog, and its text is sent in place
		// of a spinner label.
		select(damages, R.id.sp_damage_type, 8);
		Dialog other = ShadowDialog.getLatestDialog();
		((EditText) other.findViewById(R.id.edit_other)).setText("Collapsed wall");
		other.findViewById(R.id.btn_ok).performClick();
		select(damages, R.id.sp_people, 2);
		File picked = galleryPhoto(damages, true);
		// The EXIF tag written by jpeg turns the preview by 90 degrees.
		assertEquals(90f, damages.findViewById(R.id.img_placeholder).getRotation(), 0f);
		imageSize(damages, R.id.action_medium);
		AlertDialog done = alertOn(damages, R.id.txt_send, R.string.damage_upload_successful);
		JSONObject sent = lastUpload("crowddamages.php", email);
		// Spinner positions are sent as their labels: view 1 as Inside a building, people 2 as 1
		// to 5.
		assertEquals("Inside a building", sent.getString("typeofview"));
		assertEquals("Collapsed wall", sent.getString("typeofdamage"));
		assertEquals("1 to 5", sent.getString("peopleinvolved"));
		assertEquals("yes", sent.getString("uploadimage"));
		// The 640 by 480 pixels tagged as turned arrive no wider than high, so the turn was
		// applied before sending.
		String first = renamedAndSent(picked, "damages");
		assertFalse(landscape(first));

		// Second report: view 3, damage type 3 and people 1 are sent as From above, Damaged road
		// and None.
		select(damages, R.id.sp_view, 3);
		select(damages, R.id.sp_damage_type, 3);
		select(damages, R.id.sp_people, 1);
		// The landscape pick replacing a portrait shot is sent unturned
		File shot = cameraPhoto(damages, true);
		picked = galleryPhoto(damages, false);
		imageSize(damages, R.id.action_small);
		click(damages, R.id.txt_send);
		assertEquals(damages.getString(R.string.damage_upload_successful), title(awaitAlert(done)));
		sent = lastUpload("crowddamages.php", email);
		assertEquals("From above", sent.getString("typeofview"));
		assertEquals("Damaged road", sent.getString("typeofdamage"));
		assertEquals("None", sent.getString("peopleinvolved"));
		// Both earlier names are left out, so exactly one new file must remain in Mappers; the
		// untagged gallery pick stays wider than high.
		assertTrue(landscape(renamedAndSent(picked, "damages", first, shot.getName())));
	}

	@Test
	public void damagesAlertsForEachMissingField() throws Exception {
		signIn(true);
		DamagesActivity damages = report(R.id.btn_damages, DamagesActivity.class);
		// Fields are checked in screen order: view, damage type, people, then photo.
		alertOn(damages, R.id.txt_send, R.string.view_missing);
		select(damages, R.id.sp_view, 1);
		alertOn(damages, R.id.txt_send, R.string.damage_type_missing);
		select(damages, R.id.sp_damage_type, 8);
		Dialog other = ShadowDialog.getLatestDialog();
		// OK with the free-text box empty is refused with a toast; Cancel then closes the dialog
		// and sets the spinner back to position 0, so the type counts as missing again.
		other.findViewById(R.id.btn_ok).performClick();
		assertEquals(damages.getString(R.string.enter_damage_type_value), ShadowToast.getTextOfLatestToast());
		other.findViewById(R.id.btn_cancel).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(other.isShowing());
		assertEquals(0, ((Spinner) damages.findViewById(R.id.sp_damage_type)).getSelectedItemPosition());
		alertOn(damages, R.id.txt_send, R.string.damage_type_missing);
		select(damages, R.id.sp_damage_type, 1);
		alertOn(damages, R.id.txt_send, R.string.people_missing);
		select(damages, R.id.sp_people, 1);
		alertOn(damages, R.id.txt_send, R.string.photo_missing);
		// A cancelled camera leaves no photo, so the photo alert stays.
		cancelledShot(damages);
		alertOn(damages, R.id.txt_send, R.string.photo_missing);
		cameraPhoto(damages, false);
		// With a photo but no size chosen, sending gives a toast instead of an alert.
		assertEquals(damages.getString(R.string.toast_select_image_size), toastOf(damages, R.id.txt_send));
	}

	@Test
	public void damagesSendARebuiltShotLargeThenAFarPhoto() throws Exception {
		signIn(true);
		report(R.id.btn_damages, DamagesActivity.class);
		// Built through its own controller because rebuiltShot needs it to recreate the screen
		// mid-capture.
		ActivityController<DamagesActivity> screen = Robolectric.buildActivity(DamagesActivity.class).setup();
		File shot = rebuiltShot(screen);
		DamagesActivity damages = screen.get();
		// The gallery left without a pick keeps the shot
		shadowOf(damages).receiveResult(addPhoto(damages, AlertDialog.BUTTON_POSITIVE).intent, Activity.RESULT_CANCELED, null);
		select(damages, R.id.sp_view, 1);
		select(damages, R.id.sp_damage_type, 1);
		select(damages, R.id.sp_people, 1);
		imageSize(damages, R.id.action_large);
		alertOn(damages, R.id.txt_send, R.string.damage_upload_successful);
		// The shot was tagged portrait, so the backend holds it upright even though the screen was
		// rebuilt while the camera was out.
		assertFalse(landscape(renamedAndSent(shot, "damages")));

		// A photo on another volume stays there
		photos = new File("/dev/shm");
		File far = galleryPhoto(damages, false);
		select(damages, R.id.sp_view, 1);
		select(damages, R.id.sp_damage_type, 1);
		select(damages, R.id.sp_people, 1);
		imageSize(damages, R.id.action_small);
		alertOn(damages, R.id.txt_send, R.string.damage_upload_successful);
		// delete succeeds only if the picked file is still where it was written, so the photo was
		// sent without being moved.
		assertTrue(far.delete());
	}

	@Test
	public void waterLevelReportSendsTheHeightThenThePhotoAndResets() throws Exception {
		String email = signIn(true);
		WaterLevelActivity water = report(R.id.btn_water_level, WaterLevelActivity.class);
		type(water, R.id.edit_waterheight, "35");
		File picked = galleryPhoto(water, true);
		imageSize(water, R.id.action_medium);
		click(water, R.id.btn_send);
		// The height field is emptied after a send; the test waits on that as the sign the send
		// completed.
		await(() -> text(water, R.id.edit_waterheight).isEmpty());
		JSONObject sent = lastUpload("waterlevel.php", email);
		assertEquals("35", sent.getString("waterheight"));
		assertEquals("yes", sent.getString("uploadimage"));
		// The portrait-tagged pick is held upright, as in the damages report.
		String first = renamedAndSent(picked, "waterlevel");
		assertFalse(landscape(first));
		type(water, R.id.edit_waterheight, "20");
		// The sent photo is not reused: a second send with no new photo is refused.
		alertOn(water, R.id.btn_send, R.string.photo_missing);
		File shot = cameraPhoto(water, false);
		imageSize(water, R.id.action_small);
		click(water, R.id.btn_send);
		await(() -> text(water, R.id.edit_waterheight).isEmpty());
		// An untagged shot stays landscape; the first upload's name is left out of the folder
		// listing.
		assertTrue(landscape(renamedAndSent(shot, "waterlevel", first)));
	}

	@Test
	public void waterLevelSendsARebuiltShotLargeThenAFarPhoto() throws Exception {
		signIn(true);
		report(R.id.btn_water_level, WaterLevelActivity.class);
		ActivityController<WaterLevelActivity> screen = Robolectric.buildActivity(WaterLevelActivity.class).setup();
		// Same rebuilt-shot path as the damages screen, here with a height instead of spinners.
		File shot = rebuiltShot(screen);
		WaterLevelActivity water = screen.get();
		// The gallery left without a pick keeps the shot
		shadowOf(water).receiveResult(addPhoto(water, AlertDialog.BUTTON_POSITIVE).intent, Activity.RESULT_CANCELED, null);
		type(water, R.id.edit_waterheight, "35");
		imageSize(water, R.id.action_large);
		click(water, R.id.btn_send);
		await(() -> text(water, R.id.edit_waterheight).isEmpty());
		assertFalse(landscape(renamedAndSent(shot, "waterlevel")));

		photos = new File("/dev/shm");
		File far = galleryPhoto(water, false);
		type(water, R.id.edit_waterheight, "20");
		imageSize(water, R.id.action_small);
		click(water, R.id.btn_send);
		await(() -> text(water, R.id.edit_waterheight).isEmpty());
		// The far pick is sent yet stays in place, so deleting it succeeds.
		assertTrue(far.delete());
	}

	@Test
	public void waterLevelAlertsForEachMissingField() throws Exception {
		signIn(true);
		WaterLevelActivity water = report(R.id.btn_water_level, WaterLevelActivity.class);
		// Height is checked before the photo.
		alertOn(water, R.id.btn_send, R.string.water_missing);
		type(water, R.id.edit_waterheight, "35");
		alertOn(water, R.id.btn_send, R.string.photo_missing);
		// No folder for a shot
		File mappers = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Mappers");
		mappers.delete();
		// A symbolic link pointing at itself holds the folder's path, so no directory can be
		// resolved or made there and the camera option must fail with a toast.
		Files.createSymbolicLink(mappers.toPath(), mappers.toPath());
		addPhoto(water, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(water.getString(R.string.failed_capture_image), ShadowToast.getTextOfLatestToast());
		// Removing the link lets the next shot create the folder again.
		mappers.delete();
		cancelledShot(water);
		alertOn(water, R.id.btn_send, R.string.photo_missing);
		cameraPhoto(water, false);
		assertEquals(water.getString(R.string.toast_select_image_size), toastOf(water, R.id.btn_send));
	}

	@Test
	public void toolkitAlarmLightsAndPlan() throws Exception {
		// Declares a camera flash; without it both light switches only toast, as
		// toolkitLightsWithoutFlash shows.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		AssetFileDescriptor alarm = RuntimeEnvironment.getApplication().getAssets().openFd("alarm.wav");
		// Turns the asset's file descriptor into a key built from its offset, so the player's
		// source matches the MediaInfo registered for alarm.wav: 1000 ms long, prepared with no
		// delay.
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk at " + offset);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("apk at " + alarm.getStartOffset()),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Collects every player the app creates, in order; the first alarm start fills index 0 and
		// the later one index 1.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ActivityController<ToolkitActivity> screen = Robolectric.buildActivity(ToolkitActivity.class).setup();
		ToolkitActivity toolkit = screen.get();

		// Switching the alarm on starts a looping player; switching it off ends and releases it.
		click(toolkit, R.id.sw_alarm);
		MediaPlayer player = players.get(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertTrue(player.isLooping());
		click(toolkit, R.id.sw_alarm);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

		CompoundButton strobe = toolkit.findViewById(R.id.sw_strobe);
		CompoundButton flashlight = toolkit.findViewById(R.id.sw_flashlight);
		// Flashlight and strobe exclude each other: while one is on, the other's switch toasts and
		// stays unchecked.
		click(toolkit, R.id.sw_flashlight);
		assertEquals(toolkit.getString(R.string.turn_off_flash), toastOf(toolkit, R.id.sw_strobe));
		assertFalse(strobe.isChecked());
		click(toolkit, R.id.sw_flashlight);
		assertNull(toastOf(toolkit, R.id.sw_strobe));
		assertTrue(strobe.isChecked());
		assertEquals(toolkit.getString(R.string.turn_off_strobe), toastOf(toolkit, R.id.sw_flashlight));
		assertFalse(flashlight.isChecked());
		click(toolkit, R.id.sw_strobe);
		// Waits for any progress dialog shown by switching the strobe off to close before the
		// flashlight is tried.
		await(() -> !blocked());
		assertNull(toastOf(toolkit, R.id.sw_flashlight));
		assertTrue(flashlight.isChecked());

		// The alarm is left on; leaving for the flood plan finishes the toolkit, and destroying it
		// must release the camera and end the second player.
		click(toolkit, R.id.sw_alarm);
		click(toolkit, R.id.btn_plan);
		follow(toolkit, FloodPlanActivity.class);
		assertTrue(toolkit.isFinishing());
		screen.destroy();
		assertTrue(shadowOf(ReflectionHelpers.<Camera>getField(toolkit, "cam")).isReleased());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());

		// A thread counts as strobing while any frame of its stack names strobeLighting;
		// destroying the screen must end that thread.
		BooleanSupplier strobing = () -> Thread.getAllStackTraces().values().stream()
				.anyMatch(s -> Arrays.toString(s).contains("strobeLighting"));
		screen = Robolectric.buildActivity(ToolkitActivity.class).setup();
		click(screen.get(), R.id.sw_strobe);
		await(strobing);
		screen.destroy();
		await(() -> !strobing.getAsBoolean());
	}

	@Test
	public void toolkitLightsWithoutFlash() {
		ToolkitActivity toolkit = open(ToolkitActivity.class);
		// No flash feature is declared in this test, so both light switches only toast no_flash.
		assertEquals(toolkit.getString(R.string.no_flash), toastOf(toolkit, R.id.sw_strobe));
		assertEquals(toolkit.getString(R.string.no_flash), toastOf(toolkit, R.id.sw_flashlight));
	}

	/** The media store: an image's row gives its file in the DATA column; the scanner adds files. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Maps each Uri handed out to its file; entries are only added, never removed.
		 */
		private final Map<Uri, File> images = new HashMap<>();

		Uri add(File image) {
			// Ids come from the map's size plus one, so images get ids 1, 2, 3 in order of adding,
			// and since nothing is removed they never repeat, even for the same file added twice.
			Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images.size() + 1);
			images.put(uri, image);
			return uri;
		}

		File file(Uri uri) {
			// Null for a Uri this provider never handed out.
			return images.get(uri);
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// scan_file is the only method handled: it registers the file at the path in arg and
			// returns the new Uri under EXTRA_STREAM; any other method gets an empty Bundle.
			if (method.equals("scan_file")) {
				out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
			}
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			// One row with one DATA column holding the absolute path; the Uri must have been
			// added, or the lookup gives null and getAbsolutePath throws.
			cursor.addRow(new Object[] { images.get(uri).getAbsolutePath() });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opened read-only whatever mode is asked for.
			return ParcelFileDescriptor.open(images.get(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			// Every Uri is reported as a JPEG.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The citizen LoginActivity signs in, who has taken part or not as ParticipationActivity records it. */
	private static String signIn(boolean tookPart) {
		String email = signedIn();
		// Mode 0 is MODE_PRIVATE; commit writes the flag synchronously, before any screen is
		// opened.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).edit()
				.putBoolean("ParticipationState", tookPart).commit();
		return email;
	}

	/**
	 * Opens the crowdsourcing hub, clicks the given button, and returns the screen that click
	 * started.
	 */
	private static <T extends Activity> T report(int button, Class<T> screen) {
		CrowdsourcingActivity crowd = open(CrowdsourcingActivity.class);
		click(crowd, button);
		return follow(crowd, screen);
	}


	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}


	/** The toast the click showed, or null if it showed none. */
	private static String toastOf(Activity screen, int id) {
		int shown = ShadowToast.shownToastCount();
		click(screen, id);
		// Comparing counts, not the latest text, tells a new toast from one left by an earlier
		// click.
		return ShadowToast.shownToastCount() > shown ? ShadowToast.getTextOfLatestToast() : null;
	}


	/**
	 * True while a ProgressDialog is the newest dialog and still showing.
	 */
	private static boolean blocked() {
		Dialog latest = ShadowDialog.getLatestDialog();
		return latest instanceof ProgressDialog && latest.isShowing();
	}

	/**
	 * Chooses the upload size by menu item id from the settings popup.
	 */
	private static void imageSize(Activity screen, int item) {
		click(screen, R.id.btn_settings);
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
	}

	/** A landscape photo; one taken upright holds the same pixels, marked turned by 90 degrees. */
	private static void jpeg(File photo, boolean portrait) throws IOException {
		try (OutputStream out = new FileOutputStream(photo)) {
			// ImageIO.write returns false when no JPEG writer is found, which would leave an empty
			// file.
			assertTrue(ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", out));
		}
		if (portrait) {
			// Only the EXIF orientation changes; the pixels stay 640 wide and 480 high, so a
			// portrait photo reads as landscape until turned.
			ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
			exif.saveAttributes();
		}
	}

	/**
	 * The positive button picks from the gallery and the negative one takes a shot, as the actions
	 * checked in galleryPhoto and cameraPhoto show; returns the activity the app then started for
	 * a result.
	 */
	private static IntentForResult addPhoto(Activity screen, int button) {
		click(screen, R.id.btn_add_photo);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	/** Picks a photo in the gallery, which returns its media store Uri. */
	private File galleryPhoto(Activity screen, boolean portrait) throws IOException {
		// Every pick reuses this name; a send renames the file away, so the name is free again.
		File photo = new File(photos, "IMG_0001.jpg");
		photo.getParentFile().mkdirs();
		jpeg(photo, portrait);
		IntentForResult pick = addPhoto(screen, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// A new media store Uri is registered on every pick, even for the same path.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(mediaStore.add(photo)));
		return photo;
	}

	/** Takes a photo with the camera, which writes the file behind EXTRA_OUTPUT (the media store Uri Android put there). */
	private File cameraPhoto(Activity screen, boolean portrait) throws IOException {
		IntentForResult capture = addPhoto(screen, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The Uri must have come from this provider, through scan_file or add, or the lookup is
		// null and writing fails.
		File photo = mediaStore.file(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		jpeg(photo, portrait);
		// The camera returns no data Intent, so the app must rely on the Uri it put in
		// EXTRA_OUTPUT.
		shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
		return photo;
	}

	private static void cancelledShot(Activity screen) {
		shadowOf(screen).receiveResult(addPhoto(screen, AlertDialog.BUTTON_NEGATIVE).intent, Activity.RESULT_CANCELED, null);
	}

	/** A portrait camera shot, taken while the screen is rebuilt. */
	private File rebuiltShot(ActivityController<? extends Activity> screen) throws IOException {
		IntentForResult capture = addPhoto(screen.get(), AlertDialog.BUTTON_NEGATIVE);
		File photo = mediaStore.file(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		jpeg(photo, true);
		// The result is delivered to the recreated screen, so the app must keep its capture target
		// across the rebuild.
		shadowOf(screen.recreate().get()).receiveResult(capture.intent, Activity.RESULT_OK, null);
		return photo;
	}

	/** The photo was renamed in the Mappers folder to the name the backend gave, and the backend holds it as a JPEG. */
	private static String renamedAndSent(File photo, String type, String... earlier) throws IOException {
		// The original path must be empty after the rename.
		assertFalse(photo.exists());
		File mappers = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Mappers");
		List<String> names = new ArrayList<>(Arrays.asList(mappers.list()));
		// earlier holds files from previous sends; with them removed exactly one file must remain.
		names.removeAll(Arrays.asList(earlier));
		assertEquals(names.toString(), 1, names.size());
		String name = names.get(0);
		assertTrue(name, name.startsWith(type + "_") && name.endsWith(".jpg"));
		byte[] image = Files.readAllBytes(new File(Backend.imageDir(), name).toPath());
		// 0xFF 0xD8 is the JPEG start-of-image marker.
		assertEquals(0xFF, image[0] & 0xFF);
		assertEquals(0xD8, image[1] & 0xFF);
		return name;
	}

	/** Whether the backend holds the named photo wider than high. */
	private static boolean landscape(String name) throws IOException {
		BufferedImage image = ImageIO.read(new File(Backend.imageDir(), name));
		// A 640 by 480 photo turned by 90 degrees is 480 by 640, so false here means the turn was
		// applied.
		return image.getWidth() > image.getHeight();
	}
}
