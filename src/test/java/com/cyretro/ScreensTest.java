/*
 * Checks, under Robolectric, that each activity in the app's manifest starts and shows its
 * expected tab-bar title, that the dialog and kit layouts inflate with the views the screens look
 * up, that help buttons open AboutActivity with the right text and a version toast, and that the
 * citizen home screen opens each of its screens and asks before logging out. The tests share no
 * state beyond the application, so each one builds the screens it needs and can run alone.
 */
package com.cyretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyretro.ui.AboutActivity;
import com.cyretro.ui.AwarenessActivity;
import com.cyretro.ui.BasicInfoActivity;
import com.cyretro.ui.CitizenHomeActivity;
import com.cyretro.ui.CrowdsourcingActivity;
import com.cyretro.ui.DamagesActivity;
import com.cyretro.ui.DangerActivity;
import com.cyretro.ui.DangerSurveyActivity;
import com.cyretro.ui.ElementsActivity;
import com.cyretro.ui.EquipmentActivity;
import com.cyretro.ui.FacilityActivity;
import com.cyretro.ui.FloodPlanActivity;
import com.cyretro.ui.HazardActivity;
import com.cyretro.ui.InsuranceActivity;
import com.cyretro.ui.ListViewActivity;
import com.cyretro.ui.LoginActivity;
import com.cyretro.ui.MainActivity;
import com.cyretro.ui.NumbersActivity;
import com.cyretro.ui.ParticipationActivity;
import com.cyretro.ui.PriorityMapsActivity;
import com.cyretro.ui.RegisterActivity;
import com.cyretro.ui.SendMessageActivity;
import com.cyretro.ui.ThreatActivity;
import com.cyretro.ui.ToolkitActivity;
import com.cyretro.ui.WarningActivity;
import com.cyretro.ui.WaterLevelActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {

	@Test
	@SuppressWarnings("unchecked")
	public void everyActivityOpensWithItsTitle() throws Exception {
		// Holds the expected title for each screen as an Object. An Integer is a string resource
		// id resolved through the opened activity, a String is literal text, and null means the
		// screen must have no tab bar at all.
		Map<Class<?>, Object> titles = new HashMap<>();
		titles.put(MainActivity.class, R.string.app_name);
		titles.put(LoginActivity.class, R.string.txt_signIn);
		titles.put(RegisterActivity.class, R.string.txt_home);
		titles.put(AboutActivity.class, R.string.txt_about);
		titles.put(CitizenHomeActivity.class, R.string.txt_home);
		titles.put(DangerSurveyActivity.class, R.string.txt_surveyor_home);
		titles.put(SendMessageActivity.class, R.string.sms_title);
		titles.put(ListViewActivity.class, null);
		titles.put(ToolkitActivity.class, R.string.txt_toolkit);
		titles.put(CrowdsourcingActivity.class, R.string.txt_cfloodkit);
		titles.put(ParticipationActivity.class, R.string.txt_cfloodkit);
		titles.put(ElementsActivity.class, R.string.txt_exposed_elements);
		titles.put(DamagesActivity.class, R.string.txt_damages);
		titles.put(WaterLevelActivity.class, R.string.txt_water_level);
		titles.put(FloodPlanActivity.class, R.string.txt_cfloodkit);
		titles.put(BasicInfoActivity.class, R.string.txt_cfloodkit);
		titles.put(NumbersActivity.class, R.string.txt_cfloodkit);
		titles.put(EquipmentActivity.class, R.string.txt_cfloodkit);
		titles.put(WarningActivity.class, R.string.txt_cfloodkit);
		titles.put(AwarenessActivity.class, R.string.txt_cfloodkit);
		titles.put(InsuranceActivity.class, R.string.txt_cfloodkit);
		titles.put(PriorityMapsActivity.class, "Priority Map");
		titles.put(DangerActivity.class, R.string.txt_danger);
		titles.put(HazardActivity.class, R.string.txt_hazards);
		titles.put(FacilityActivity.class, R.string.txt_facilities);
		titles.put(ThreatActivity.class, R.string.txt_threat);

		// The screen list comes from the installed package's manifest, not from this map. An
		// activity added to the manifest without a map entry therefore fails either the count
		// check or the containsKey check.
		ActivityInfo[] manifest = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.cyretro", PackageManager.GET_ACTIVITIES).activities;
		// Equal sizes plus a containsKey check for each manifest entry make the map and the
		// manifest match one to one. The map is keyed by class, so a repeated put would shrink it
		// and fail here.
		assertEquals(titles.size(), manifest.length);
		for (ActivityInfo info : manifest) {
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(info.name);
			assertTrue(info.name, titles.containsKey(screen));
			// The empty string-list extra under the key test means that
			// getStringArrayListExtra("test") returns an empty list rather than null for every
			// screen.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
					.putStringArrayListExtra("test", new ArrayList<String>());
			// setup() drives create, start, postCreate, resume and visible, so views are attached
			// and isShown() can be true.
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			Object title = titles.get(screen);
			// For the null entry (ListViewActivity), the test only checks that no tab bar exists
			// and then skips the text comparison.
			if (title == null) {
				assertNull(info.name, activity.findViewById(R.id.txt_tab_bar));
				continue;
			}
			// For example, R.string.txt_home is resolved with the activity's getString, while
			// PriorityMapsActivity is compared against the literal "Priority Map".
			String expected = title instanceof Integer ? activity.getString((Integer) title) : (String) title;
			TextView tabBar = activity.findViewById(R.id.txt_tab_bar);
			// isShown() is true only when the view and all its ancestors are visible and attached
			// to a window, so a hidden tab bar fails even if its text matches.
			assertTrue(info.name, tabBar.isShown());
			assertEquals(info.name, expected, tabBar.getText().toString());
		}
	}

	@Test
	public void everyDialogLayoutInflates() {
		// Each row starts with a layout id, followed by the view ids that must exist inside that
		// layout once it is inflated.
		int[][] dialogs = {
				{ R.layout.dialog_other, R.id.txt_msg, R.id.edit_other, R.id.btn_ok, R.id.btn_cancel },
				{ R.layout.layout_edit, R.id.edit_name, R.id.edit_profession, R.id.btn_ok, R.id.btn_delete },
				{ R.layout.list_contacts, R.id.list, R.id.btn_ok, R.id.btn_cancel },
				{ R.layout.list_preparednessmedicinekit, R.id.chk_medicalstaff, R.id.chk_medication, R.id.chk_firstaid,
						R.id.chk_hygiene, R.id.chk_baby, R.id.chk_insect, R.id.btn_done },
				{ R.layout.list_preparednessfoodwaterkit, R.id.chk_foodwater1, R.id.chk_foodwater2, R.id.btn_done },
				{ R.layout.list_preparednessenergykit, R.id.chk_energykit1, R.id.chk_energykit2, R.id.chk_energykit3,
						R.id.chk_energykit4, R.id.btn_done },
				{ R.layout.list_preparednesspetkit, R.id.chk_petkit1, R.id.chk_petkit2, R.id.btn_done },
				{ R.layout.list_preparednessdocskit, R.id.chk_docs1, R.id.chk_docs2, R.id.chk_docs3, R.id.btn_done },
				{ R.layout.list_preparednessdresskit, R.id.chk_dress1, R.id.chk_dress2, R.id.chk_dress3, R.id.btn_done },
				{ R.layout.list_preparednessgeneralkit, R.id.chk_general1, R.id.chk_general2, R.id.btn_done } };
		LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (int[] dialog : dialogs) {
			// The layout is inflated with a null parent, so only lookups work on the result. Root
			// layout params are not applied, and they do not matter for these checks.
			View layout = inflater.inflate(dialog[0], null);
			for (int i = 1; i < dialog.length; i++) {
				// Builds names such as "dialog_other/btn_ok". They serve as the failure message
				// and pick the type check: ids with /btn_ must be a Button and ids with /chk_ must
				// be a CheckBox, while other ids only need to exist.
				String id = res.getResourceEntryName(dialog[0]) + "/" + res.getResourceEntryName(dialog[i]);
				View view = layout.findViewById(dialog[i]);
				assertTrue(id, view != null);
				assertTrue(id, !id.contains("/btn_") || view instanceof Button);
				assertTrue(id, !id.contains("/chk_") || view instanceof CheckBox);
			}
		}
	}

	@Test
	public void everyHelpButtonShowsItsTextAndTheVersion() {
		// Each row holds a screen class, the id of its help button and the string resource that
		// AboutActivity must then display.
		Object[][] helps = {
				{ CitizenHomeActivity.class, R.id.btn_about, R.string.about_crowdsourcing_home },
				{ CrowdsourcingActivity.class, R.id.btn_crowdsourcing_question, R.string.about_citizen_fk },
				{ ParticipationActivity.class, R.id.btn_crowdsourcing_question, R.string.about_participation },
				{ ElementsActivity.class, R.id.btn_elements_help, R.string.about_exposed_elements },
				{ DamagesActivity.class, R.id.btn_damage_help, R.string.about_damages },
				{ WaterLevelActivity.class, R.id.btn_waterlevel_help, R.string.about_water_level },
				{ FloodPlanActivity.class, R.id.btn_about, R.string.about_personal_floodplan },
				{ DangerActivity.class, R.id.btn_danger_help, R.string.about_is_there_danger },
				{ HazardActivity.class, R.id.btn_hazard_help, R.string.about_hazards },
				{ FacilityActivity.class, R.id.btn_facility_help, R.string.about_facilities },
				{ ThreatActivity.class, R.id.btn_threat_help, R.string.about_threat_of_life } };
		for (Object[] help : helps) {
			// asSubclass throws ClassCastException if a row names a class that is not an Activity,
			// so a bad row fails at once.
			Activity screen = open(((Class<?>) help[0]).asSubclass(Activity.class));
			click(screen, (Integer) help[1]);
			AboutActivity about = follow(screen, AboutActivity.class);
			assertEquals(screen.getString((Integer) help[2]),
					((TextView) about.findViewById(R.id.txt_abouttext)).getText().toString());
			// The version text is matched exactly. Any change to the wording or number shown in
			// the toast fails every row.
			assertEquals("Version: 1.0", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void citizenHomeOpensEachScreenAndAsksBeforeLogout() {
		// Each click is checked with follow before the next click, so every button is tied to the
		// screen it must start, in this order.
		CitizenHomeActivity home = open(CitizenHomeActivity.class);
		click(home, R.id.btn_message);
		follow(home, SendMessageActivity.class);
		click(home, R.id.btn_toolkit);
		follow(home, ToolkitActivity.class);
		click(home, R.id.btn_about);
		follow(home, AboutActivity.class);
		click(home, R.id.btn_crowdsourcing);
		follow(home, CrowdsourcingActivity.class);
		click(home, R.id.btn_warning);
		follow(home, PriorityMapsActivity.class);
		click(home, R.id.btn_floodplan);
		follow(home, FloodPlanActivity.class);

		// The back image must raise a dialog titled R.string.logout. The negative button cancels,
		// and idleMainLooper then runs whatever the click posted.
		click(home, R.id.img_back);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.logout), title(ask));
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// After cancelling, a system back press must also leave home open.
		home.onBackPressed();
		assertFalse(home.isFinishing());
		// A second tap on the back image followed by the positive button confirms the logout,
		// which must finish the home screen.
		click(home, R.id.img_back);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(home.isFinishing());
	}
}
