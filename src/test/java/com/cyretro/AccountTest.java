/*
 * Drives the account screens end to end against the test backend: a test registers a new address
 * through RegisterActivity, signs in through LoginActivity and checks which home screen is started
 * or which alert appears. register, signIn and awaitHome run in that order, since signIn expects
 * the login form to show the stored address and awaitHome polls until login has started an
 * activity before opening it.
 */
package com.cyretro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyretro.ui.CitizenHomeActivity;
import com.cyretro.ui.DangerSurveyActivity;
import com.cyretro.ui.LoginActivity;
import com.cyretro.ui.RegisterActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class AccountTest extends AppTest {

	/**
	 * Every account is registered with this password, so signIn can type it without being told.
	 */
	private static final String PASSWORD = "secret1";

	/** Positions in the user-type spinner. */
	private static final int CITIZEN = 1, SURVEYOR = 2, ADMIN = 3;

	private static void fill(RegisterActivity register, String email, String password, String confirm, int type) {
		type(register, R.id.edit_email, email);
		type(register, R.id.edit_pass, password);
		type(register, R.id.edit_confirm_pass, confirm);
		((Spinner) register.findViewById(R.id.sp_mapper_type)).setSelection(type);
		// Idling the main looper lets the spinner deliver its selection before the form is read.
		ShadowLooper.idleMainLooper();
	}

	/** Registers through RegisterActivity and dismisses its success alert. */
	private static void register(String email, int type) {
		RegisterActivity register = open(RegisterActivity.class);
		fill(register, email, PASSWORD, PASSWORD, type);
		// Dismissing the success alert must leave RegisterActivity finishing, checked just below.
		alertOn(register, R.id.btn_signIn, R.string.registration_successful)
				.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(register.isFinishing());
	}

	/** Signs in through LoginActivity, which shows the email registration saved. */
	private static LoginActivity signIn(String email) {
		LoginActivity login = open(LoginActivity.class);
		assertEquals(email, ((TextView) login.findViewById(R.id.edit_email)).getText().toString());
		type(login, R.id.edit_pass, PASSWORD);
		click(login, R.id.btn_signIn);
		return login;
	}

	private static <T extends Activity> T awaitHome(Activity login, Class<T> home) {
		// peek leaves the started intent in place so that follow can take and open it.
		await(() -> shadowOf(login).peekNextStartedActivity() != null);
		return follow(login, home);
	}

	@Test
	public void citizenRegistersAndSignsInToCitizenHome() {
		String email = newEmail();
		register(email, CITIZEN);
		awaitHome(signIn(email), CitizenHomeActivity.class);
	}

	@Test
	public void surveyorSignsInToSurveyorHome() {
		String email = newEmail();
		register(email, SURVEYOR);
		awaitHome(signIn(email), DangerSurveyActivity.class);
	}

	@Test
	public void adminChoosesEitherHome() {
		String email = newEmail();
		register(email, ADMIN);
		// homes[i] and screens[i] pair up: choice 0 opens CitizenHomeActivity, choice 1
		// DangerSurveyActivity.
		String[] homes = { "Citizen", "Surveyor" };
		Class<?>[] screens = { CitizenHomeActivity.class, DangerSurveyActivity.class };
		for (int i = 0; i < 2; i++) {
			// Remembering the alert shown before sign-in makes awaitAlert return only the new
			// type-choice dialog.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			LoginActivity login = signIn(email);
			AlertDialog choice = awaitAlert(before);
			assertEquals(login.getString(R.string.mappers_type), title(choice));
			assertArrayEquals(homes, shadowOf(choice).getItems());
			// Back must not close the choice, so an admin cannot skip picking a home.
			choice.onBackPressed();
			assertTrue(choice.isShowing());
			shadowOf(choice).clickOnItem(i);
			awaitHome(login, screens[i].asSubclass(Activity.class));
		}
	}

	@Test
	public void forgotPasswordAnswersKnownAndUnknownEmails() {
		String email = newEmail();
		register(email, CITIZEN);
		LoginActivity login = open(LoginActivity.class);
		// No email is typed, so the field still holds the just-registered address that
		// LoginActivity prefilled and the reset succeeds.
		alertOn(login, R.id.txt_forgot_password, R.string.password_successful);

		type(login, R.id.edit_email, newEmail());
		AlertDialog failed = alertOn(login, R.id.txt_forgot_password, R.string.password_failed);
		// The failure message is the string resource followed by the backend's reason.
		assertEquals(login.getString(R.string.password_failed_msg) + " email not registered", message(failed));
	}

	@Test
	public void secondRegistrationAndWrongPasswordAreRefused() {
		String email = newEmail();
		register(email, CITIZEN);
		RegisterActivity again = open(RegisterActivity.class);
		// The same address with a different user type must still be refused.
		fill(again, email, PASSWORD, PASSWORD, SURVEYOR);
		alertOn(again, R.id.btn_signIn, R.string.registration_failed);

		LoginActivity login = open(LoginActivity.class);
		// The email field keeps the prefilled registered address, so only the password is wrong.
		type(login, R.id.edit_pass, "wrong");
		AlertDialog failed = alertOn(login, R.id.btn_signIn, R.string.login_failed);
		assertEquals(login.getString(R.string.login_failed_msg) + " wrong password", message(failed));
		assertTrue(shadowOf(login).getNextStartedActivity() == null);
	}

	@Test
	public void registerFormAlertsEachMissingOrWrongField() {
		RegisterActivity register = open(RegisterActivity.class);
		String email = newEmail();
		// Each fill leaves exactly one field wrong, so each alert names that field.
		fill(register, "", PASSWORD, PASSWORD, CITIZEN);
		alertOn(register, R.id.btn_signIn, R.string.email_missing);
		fill(register, email, "", PASSWORD, CITIZEN);
		alertOn(register, R.id.btn_signIn, R.string.password_missing);
		fill(register, email, PASSWORD, "", CITIZEN);
		alertOn(register, R.id.btn_signIn, R.string.confirm_password_missing);
		// Spinner position 0 is the unselected entry, which gives type_not_selected.
		fill(register, email, PASSWORD, PASSWORD, 0);
		alertOn(register, R.id.btn_signIn, R.string.type_not_selected);
		fill(register, email, PASSWORD, "other", CITIZEN);
		alertOn(register, R.id.btn_signIn, R.string.password_dont_match);
		fill(register, "user.mail.example", PASSWORD, PASSWORD, CITIZEN);
		alertOn(register, R.id.btn_signIn, R.string.invalid_email);
	}

	@Test
	public void loginFormAlertsEachMissingOrWrongField() {
		LoginActivity login = open(LoginActivity.class);
		// Only the password is typed, so the empty email field raises the first alert.
		type(login, R.id.edit_pass, PASSWORD);
		alertOn(login, R.id.btn_signIn, R.string.email_missing);
		type(login, R.id.edit_email, newEmail());
		type(login, R.id.edit_pass, "");
		alertOn(login, R.id.btn_signIn, R.string.password_missing);
		type(login, R.id.edit_email, "user.mail.example");
		type(login, R.id.edit_pass, PASSWORD);
		alertOn(login, R.id.btn_signIn, R.string.invalid_email);
	}
}
