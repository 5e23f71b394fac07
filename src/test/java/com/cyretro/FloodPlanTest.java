/*
 * Robolectric tests for the flood plan's six screens: basic info with family members and picked
 * contacts, useful numbers, equipment kit, warning checklist, awareness checks and insurance
 * cover. Each test signs in as a citizen, fills a screen through the helpers, presses Next through
 * next, which accepts the upload alert, and reads the JSON sent to floodplansave.php with
 * lastUpload; it then reopens the screen to check that the entries come back. PhoneContacts stands
 * in for the phone's contacts when a test registers it. The last test walks every screen in order
 * and checks that each save carries the whole plan.
 */
package com.cyretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;


import com.cyretro.ui.AwarenessActivity;
import com.cyretro.ui.BasicInfoActivity;
import com.cyretro.ui.EquipmentActivity;
import com.cyretro.ui.FloodPlanActivity;
import com.cyretro.ui.InsuranceActivity;
import com.cyretro.ui.NumbersActivity;
import com.cyretro.ui.WarningActivity;
import com.cyretro.util.MappersConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class FloodPlanTest extends AppTest {

	/** The phone's contacts: Anna has one number, Bert two, Cleo none. */
	public static class PhoneContacts extends ContentProvider {

		/**
		 * Last cursor handed out for the contacts list, kept so a test can assert the app closed
		 * it.
		 */
		static Cursor contacts;
		/**
		 * Rows of id, display name and has-number flag; Cleo's flag is 0 and she has no phone
		 * rows.
		 */
		private static final Object[][] CONTACTS = { { 1L, "Anna Berg", 1 }, { 2L, "Bert Lund", 1 }, { 3L, "Cleo Moss", 0 } };
		/**
		 * Rows of contact id, number and type; Bert has a mobile and a home number.
		 */
		private static final Object[][] PHONES = { { 1L, "5550101", Phone.TYPE_MOBILE }, { 2L, "5550202", Phone.TYPE_MOBILE },
				{ 2L, "5550303", Phone.TYPE_HOME } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The contacts Uri gets every contact; any other Uri is answered with phone rows.
			if (uri.equals(Contacts.CONTENT_URI)) {
				MatrixCursor cursor = new MatrixCursor(new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER });
				for (Object[] row : CONTACTS) {
					cursor.addRow(row);
				}
				return contacts = cursor;
			}
			MatrixCursor cursor = new MatrixCursor(new String[] { Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE });
			for (Object[] row : PHONES) {
				// Only the phone Uri yields rows, filtered by the contact id in args[0] compared
				// as text, e.g. 2 gives Bert's two numbers; the Uri is checked first, so args is
				// not read for other Uris.
				if (uri.equals(Phone.CONTENT_URI) && row[0].toString().equals(args[0])) {
					cursor.addRow(row);
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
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

	@Test
	public void basicInfoKeepsFamilyAndPickedContacts() throws Exception {
		String email = signIn();
		// Registered under the contacts authority so the picker's queries reach PhoneContacts.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		BasicInfoActivity screen = open(BasicInfoActivity.class);
		addMember(screen, "Ann", "Teacher");
		addMember(screen, "Bo-Jo", "Pupil");
		addMember(screen, "Dr. Cid", "Nurse");
		addMember(screen, "Dan", "Cook");
		// Rows are edited by position: row 1 (Bo-Jo) is renamed Bea, then row 0 (Ann) is deleted.
		Dialog edit = longClick(screen, R.id.list_family, 1);
		((TextView) edit.findViewById(R.id.edit_name)).setText("Bea");
		tap(edit.findViewById(R.id.btn_ok));
		tap(longClick(screen, R.id.list_family, 0).findViewById(R.id.btn_delete));
		// Picker rows 0 and 2 are Anna's number and Bert's home number, as the reloaded list
		// shows.
		pickContacts(screen, 0, 2);
		assertTrue(PhoneContacts.contacts.isClosed());
		// The negative button on a contact's long press keeps it: both contacts are listed after
		// reopening.
		tap(((AlertDialog) longClick(screen, R.id.list_contacts, 0)).getButton(AlertDialog.BUTTON_NEGATIVE));

		next(screen);
		follow(screen, NumbersActivity.class);
		// Members are sent as name - job, comma and space between, in list order after the edit
		// and the delete.
		assertEquals("Bea - Pupil, Dr. Cid - Nurse, Dan - Cook", lastUpload("floodplansave.php", email).getString("familymembers"));

		screen = open(BasicInfoActivity.class);
		// Reloaded rows are numbered from 1.
		assertEquals(Arrays.asList("1. Bea - Pupil", "2. Dr. Cid - Nurse", "3. Dan - Cook"), rows(screen, R.id.list_family));
		assertEquals(Arrays.asList("1. Anna Berg - 5550101", "2. Bert Lund - 5550303"), rows(screen, R.id.list_contacts));
	}

	@Test
	public void basicInfoRefusesIncompleteEntries() {
		signIn();
		BasicInfoActivity screen = open(BasicInfoActivity.class);
		// Name is checked before job, and each refused add leaves the list empty.
		alertOn(screen, R.id.img_addfamily, R.string.family_name_missing);
		type(screen, R.id.edit_fullName, "Ann");
		alertOn(screen, R.id.img_addfamily, R.string.family_job_missing);
		assertTrue(rows(screen, R.id.list_family).isEmpty());

		addMember(screen, "Ann", "Teacher");
		Dialog edit = longClick(screen, R.id.list_family, 0);
		((TextView) edit.findViewById(R.id.edit_profession)).setText("");
		tap(edit.findViewById(R.id.btn_ok));
		assertEquals(screen.getString(R.string.fill_name_job), ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isShowing());
		assertEquals(Arrays.asList("1. Ann - Teacher"), rows(screen, R.id.list_family));
	}

	@Test
	public void usefulNumbersAreSavedAndReloaded() throws Exception {
		String email = signIn();
		NumbersActivity screen = open(NumbersActivity.class);
		String[] labels = screen.getResources().getStringArray(R.array.numbers);
		// One row per entry of the numbers array; each row holds its label as child 0 and its
		// field as child 1.
		assertEquals(labels.length, ((ViewGroup) screen.findViewById(R.id.rl_contacts)).getChildCount());
		assertEquals(labels[12], ((TextView) numberRow(screen, 12).getChildAt(0)).getText().toString());
		numberField(screen, 0).setText("112");
		numberField(screen, 1).setText("115");
		numberField(screen, 12).setText("5550999");

		next(screen);
		follow(screen, EquipmentActivity.class);
		// Only filled fields are sent, comma and space between, so the empty rows between 115 and
		// row 12 leave no gaps.
		assertEquals("112, 115, 5550999", lastUpload("floodplansave.php", email).getString("usefulnumbers"));

		screen = open(NumbersActivity.class);
		// Reloaded values go back to their own rows, and unfilled rows stay empty.
		assertEquals("112", numberField(screen, 0).getText().toString());
		assertEquals("115", numberField(screen, 1).getText().toString());
		assertEquals("", numberField(screen, 2).getText().toString());
		assertEquals("5550999", numberField(screen, 12).getText().toString());
	}

	@Test
	public void equipmentListsTickedKitOncePerGroup() throws Exception {
		String email = signIn();
		EquipmentActivity screen = open(EquipmentActivity.class);
		View protection = expand(screen, R.id.exp_list_protection, 0);
		assertEquals(screen.getString(R.string.txt_floodboarddesc), ((TextView) protection.findViewById(R.id.txt_desc)).getText().toString());

		// Nothing in the kit list is expanded yet, so adding kit is refused with a toast.
		click(screen, R.id.sp_addpreparednesskit);
		assertEquals(screen.getString(R.string.expand_kit), ShadowToast.getTextOfLatestToast());
		tickKit(screen, 1, R.id.chk_foodwater1, R.id.chk_foodwater2);
		tickKit(screen, 2, R.id.chk_energykit1, R.id.chk_energykit2);
		// A kit group shows all its ticked items in one row, the form kit builds.
		assertEquals(kit(screen, R.string.txt_foodwater1, R.string.txt_foodwater2), children(screen, 1));

		next(screen);
		follow(screen, WarningActivity.class);
		// The upload lists ticked items group by group, comma and space between.
		assertEquals(labels(screen, R.string.txt_foodwater1, R.string.txt_foodwater2, R.string.txt_enegrykit1, R.string.txt_enegrykit2),
				lastUpload("floodplansave.php", email).getString("floodequipment"));

		screen = open(EquipmentActivity.class);
		// Group 0, never ticked, shows one row: the not-selected text, a space and the medicines
		// label.
		assertEquals(Arrays.asList(screen.getString(R.string.not_selected_item) + " " + screen.getString(R.string.txt_medicines)), children(screen, 0));
		assertEquals(kit(screen, R.string.txt_foodwater1, R.string.txt_foodwater2), children(screen, 1));
		assertEquals(kit(screen, R.string.txt_enegrykit1, R.string.txt_enegrykit2), children(screen, 2));
	}

	@Test
	public void warningSavesTheFloodAlertChecklist() throws Exception {
		String email = signIn();
		WarningActivity screen = open(WarningActivity.class);
		ExpandableListView levels = (ExpandableListView) screen.findViewById(R.id.exp_list_warning);
		// Three alert levels; only the first is expanded and ticked.
		assertEquals(3, levels.getExpandableListAdapter().getGroupCount());
		View checklist = expand(screen, R.id.exp_list_warning, 0);
		tap(checklist.findViewById(R.id.chk_floodplan));
		tap(checklist.findViewById(R.id.chk_supplies));

		next(screen);
		follow(screen, AwarenessActivity.class);
		// Ticking chk_floodplan and chk_supplies sends these two labels in this order.
		assertEquals(labels(screen, R.string.txt_floodalertdesc3, R.string.txt_beforefloodchk12), lastUpload("floodplansave.php", email).getString("warningcodes"));

		checklist = expand(open(WarningActivity.class), R.id.exp_list_warning, 0);
		// After reopening, the ticked boxes of the group are checked and the others are not.
		assertChecked(checklist, R.id.chk_floodplan, R.id.chk_supplies);
		assertUnchecked(checklist, R.id.chk_primaryneed, R.id.chk_floodequipment, R.id.chk_prepkit, R.id.chk_floodprotection);
	}

	@Test
	public void awarenessSavesTheBeforeFloodChecks() throws Exception {
		String email = signIn();
		AwarenessActivity screen = open(AwarenessActivity.class);
		View checks = expand(screen, R.id.exp_list_awareness, 0);
		tap(checks.findViewById(R.id.chk_beforefloodchk1));
		tap(checks.findViewById(R.id.chk_beforefloodchk12));

		next(screen);
		follow(screen, InsuranceActivity.class);
		assertEquals(labels(screen, R.string.txt_beforefloodchk1, R.string.txt_beforefloodchk12), lastUpload("floodplansave.php", email).getString("awareness"));

		// Signing in again runs checkForPref once more; the saved checks must still show after it.
		signIn();
		checks = expand(open(AwarenessActivity.class), R.id.exp_list_awareness, 0);
		assertChecked(checks, R.id.chk_beforefloodchk1, R.id.chk_beforefloodchk12);
		assertUnchecked(checks, R.id.chk_beforefloodchk2, R.id.chk_beforefloodchk3, R.id.chk_beforefloodchk4, R.id.chk_beforefloodchk5,
				R.id.chk_beforefloodchk6, R.id.chk_beforefloodchk7, R.id.chk_beforefloodchk8, R.id.chk_beforefloodchk9,
				R.id.chk_beforefloodchk10, R.id.chk_beforefloodchk11);
	}

	@Test
	public void insuranceSavesSixChecksAndLeaves() throws Exception {
		String email = signIn();
		InsuranceActivity screen = open(InsuranceActivity.class);
		click(screen, R.id.chk_insurance2);
		click(screen, R.id.chk_insurance6);

		next(screen);
		// Insurance is the last screen, so Next finishes it instead of starting another.
		assertTrue(screen.isFinishing());
		assertEquals(labels(screen, R.string.txt_insurance2, R.string.txt_insurance6), lastUpload("floodplansave.php", email).getString("insurancecover"));

		View reopened = open(InsuranceActivity.class).getWindow().getDecorView();
		assertChecked(reopened, R.id.chk_insurance2, R.id.chk_insurance6);
		assertUnchecked(reopened, R.id.chk_insurance1, R.id.chk_insurance3, R.id.chk_insurance4, R.id.chk_insurance5);
	}

	@Test
	public void theWholePlanIsUploadedOnceUnderItsFields() throws Exception {
		String email = signIn();
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		FloodPlanActivity plan = open(FloodPlanActivity.class);
		click(plan, R.id.btn_basicinfo);
		BasicInfoActivity basic = follow(plan, BasicInfoActivity.class);
		addMember(basic, "Ann", "Teacher");
		addMember(basic, "Bob", "Pupil");
		// The non-ASCII name must reach every upload unchanged.
		addMember(basic, "Ćid", "Nurse");
		pickContacts(basic, 0, 1);
		next(basic);

		NumbersActivity numbers = follow(basic, NumbersActivity.class);
		numberField(numbers, 0).setText("112");
		numberField(numbers, 1).setText("115");
		numberField(numbers, 2).setText("118");
		next(numbers);

		EquipmentActivity equipment = follow(numbers, EquipmentActivity.class);
		tickKit(equipment, 0, R.id.chk_medication, R.id.chk_firstaid);
		tickKit(equipment, 6, R.id.chk_general1, R.id.chk_general2);
		next(equipment);

		WarningActivity warning = follow(equipment, WarningActivity.class);
		View alert = expand(warning, R.id.exp_list_warning, 0);
		tap(alert.findViewById(R.id.chk_primaryneed));
		tap(alert.findViewById(R.id.chk_prepkit));
		next(warning);

		AwarenessActivity awareness = follow(warning, AwarenessActivity.class);
		View before = expand(awareness, R.id.exp_list_awareness, 0);
		tap(before.findViewById(R.id.chk_beforefloodchk4));
		tap(before.findViewById(R.id.chk_beforefloodchk6));
		tap(before.findViewById(R.id.chk_beforefloodchk10));
		next(awareness);

		InsuranceActivity insurance = follow(awareness, InsuranceActivity.class);
		click(insurance, R.id.chk_insurance1);
		click(insurance, R.id.chk_insurance5);
		next(insurance);

		// One upload per screen, six in all, and every one carries the family members, so each
		// save sends the whole plan so far.
		assertEquals(6, uploads("floodplansave.php", email).size());
		for (JSONObject sent : uploads("floodplansave.php", email)) {
			assertEquals("Ann - Teacher, Bob - Pupil, Ćid - Nurse", sent.getString("familymembers"));
		}
		JSONObject stored = lastUpload("floodplansave.php", email);
		// The contacts are sent with a comma followed by two spaces between them, and the test
		// expects exactly that.
		assertEquals("Anna Berg - 5550101,  Bert Lund - 5550202", stored.getString("externalcontacts"));
		assertEquals("112, 115, 118", stored.getString("usefulnumbers"));
		assertEquals(labels(insurance, R.string.txt_medication, R.string.txt_firstaid, R.string.txt_general1, R.string.txt_general2),
				stored.getString("floodequipment"));
		// Alert checks primaryneed and prepkit are sent as these two labels.
		assertEquals(labels(insurance, R.string.txt_floodalertdesc4, R.string.txt_beforefloodchk10), stored.getString("warningcodes"));
		assertEquals(labels(insurance, R.string.txt_beforefloodchk4, R.string.txt_beforefloodchk6, R.string.txt_beforefloodchk10), stored.getString("awareness"));
		// turnoffsupplier is sent as the label of awareness check 6, which was ticked.
		assertEquals(insurance.getString(R.string.txt_beforefloodchk6), stored.getString("turnoffsupplier"));
		assertEquals(labels(insurance, R.string.txt_insurance1, R.string.txt_insurance5), stored.getString("insurancecover"));
	}

	/** What LoginActivity keeps of a citizen's sign-in; its checkForPref seeds the before-flood checks. */
	private static String signIn() {
		String email = signedIn();
		MappersConfig app = (MappersConfig) RuntimeEnvironment.getApplication();
		// Email and user type go onto the application object before checkForPref runs.
		app.setEmail(email);
		app.setUsertype(app.getString(R.string.mappersc));
		app.checkForPref();
		return email;
	}

	/**
	 * Types a name and a job into the form and presses add, without checking the result.
	 */
	private static void addMember(Activity screen, String name, String job) {
		type(screen, R.id.edit_fullName, name);
		type(screen, R.id.edit_job, job);
		click(screen, R.id.img_addfamily);
	}

	/** A long press on a row, as the list reports it to its listener. */
	private static Dialog longClick(Activity screen, int id, int position) {
		ListView list = (ListView) screen.findViewById(id);
		// The listener is called directly, with the position also passed as the row id.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
		ShadowLooper.idleMainLooper();
		// Returns whatever dialog the long press opened, once the looper has run.
		return ShadowDialog.getLatestDialog();
	}

	private static void pickContacts(Activity screen, int... rows) {
		click(screen, R.id.btn_addContact);
		// The picker dialog shows once its list exists, so the wait needs a showing dialog that
		// holds the list.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog picker = ShadowDialog.getLatestDialog();
		ListView list = (ListView) picker.findViewById(R.id.list);
		ShadowLooper.idleMainLooper();
		// Three rows, one per phone number: Cleo has none and Bert has two.
		assertEquals(3, list.getAdapter().getCount());
		for (int row : rows) {
			// Rows are ticked through their checkbox, which tap requires to be visible.
			tap(list.getChildAt(row).findViewById(R.id.chk_contact_name));
		}
		tap(picker.findViewById(R.id.btn_ok));
		assertFalse(picker.isShowing());
	}

	/**
	 * Collects each adapter item's text, rows scrolled out of view included.
	 */
	private static List<String> rows(Activity screen, int id) {
		ListView list = (ListView) screen.findViewById(id);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getItem(i).toString());
		}
		return rows;
	}

	private static ViewGroup numberRow(Activity screen, int row) {
		return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.rl_contacts)).getChildAt(row);
	}

	private static TextView numberField(Activity screen, int row) {
		// A number row's field is its second child.
		return (TextView) numberRow(screen, row).getChildAt(1);
	}

	/** Expands a group by a tap on its row and returns its first child row. */
	private static View expand(Activity screen, int id, int group) {
		ExpandableListView list = (ExpandableListView) screen.findViewById(id);
		// The looper runs first so the list has laid out its rows.
		ShadowLooper.idleMainLooper();
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		// A tap toggles the group, so the group must be collapsed before the call, or the
		// assertion below fails.
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
		ShadowLooper.idleMainLooper();
		assertTrue(list.isGroupExpanded(group));
		// The first child sits right after its group in flat order; flat positions are made
		// relative to the first visible row.
		return list.getChildAt(flat + 1 - list.getFirstVisiblePosition());
	}

	private static void tickKit(Activity screen, int group, int... boxes) {
		// The group is expanded first; with none expanded, add is refused with a toast.
		expand(screen, R.id.exp_list_preparednesskit, group);
		click(screen, R.id.sp_addpreparednesskit);
		Dialog kit = ShadowDialog.getLatestDialog();
		for (int box : boxes) {
			tap(kit.findViewById(box));
		}
		tap(kit.findViewById(R.id.btn_done));
		assertFalse(kit.isShowing());
	}

	/** The rows a kit group lists once expanded. */
	private static List<String> children(Activity screen, int group) {
		expand(screen, R.id.exp_list_preparednesskit, group);
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.exp_list_preparednesskit);
		List<String> children = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each visible row's flat position becomes a packed one; only child rows of the asked
			// group count, so rows out of view are missed.
			long packed = list.getExpandableListPosition(list.getFirstVisiblePosition() + i);
			if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
					&& ExpandableListView.getPackedPositionGroup(packed) == group) {
				children.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_desc)).getText().toString());
			}
		}
		return children;
	}

	private static List<String> kit(Activity screen, int... items) {
		String listed = "";
		for (int item : items) {
			// Each item becomes bullet, space, label and a newline in one string; e.g. two items
			// give two lines inside a single row, hence the one-element list.
			listed += screen.getString(R.string.bullet_point) + " " + screen.getString(item) + "\n";
		}
		return Arrays.asList(listed);
	}

	private static String labels(Activity screen, int... ids) {
		String text = "";
		for (int id : ids) {
			// Comma and space go between labels and none before the first: A and B give A, B.
			text += (text.isEmpty() ? "" : ", ") + screen.getString(id);
		}
		return text;
	}

	/** Sends the plan with Next and confirms the upload-successful alert. */
	private static void next(Activity screen) {
		// Next must raise the upload alert titled flood_plan_upload, with the success text as its
		// message.
		AlertDialog alert = alertOn(screen, R.id.btn_next, R.string.flood_plan_upload);
		assertEquals(screen.getString(R.string.flood_plan_uploaded_successful), message(alert));
		// The negative button closes the alert; the looper then runs whatever the dismissal posts.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
	}



	private static void tap(View view) {
		// Fails when the view is absent or hidden, e.g. a checkbox inside a collapsed group.
		assertTrue("not shown", view != null && view.isShown());
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void assertChecked(View root, int... ids) {
		for (int id : ids) {
			// Each id must name a CheckBox under root, or the cast fails.
			assertTrue(((CheckBox) root.findViewById(id)).isChecked());
		}
	}

	private static void assertUnchecked(View root, int... ids) {
		for (int id : ids) {
			assertFalse(((CheckBox) root.findViewById(id)).isChecked());
		}
	}
}
