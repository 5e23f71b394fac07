/*
 * Checks that the launcher activity named in the manifest opens the sign-in and register screens,
 * and that after a successful registration it opens sign-in when it resumes, and only once. The
 * ActivityController is kept so the test can pause, stop, restart and resume the launcher around
 * the registration.
 */
package com.cyretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;

import com.cyretro.ui.LoginActivity;
import com.cyretro.ui.RegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class StartTest extends AppTest {

	@SuppressWarnings("unchecked")
	private static ActivityController<? extends Activity> launch() throws Exception {
		// The launcher class is taken from getLaunchIntentForPackage, so these tests follow
		// whichever activity the manifest marks as the launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.cyretro");
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		return Robolectric.buildActivity(launcher, launch).setup();
	}

	@Test
	public void launcherOpensSignInAndRegister() throws Exception {
		Activity launcher = launch().get();
		click(launcher, R.id.btn_signIn);
		follow(launcher, LoginActivity.class);
		click(launcher, R.id.btn_register);
		follow(launcher, RegisterActivity.class);
	}

	@Test
	public void afterRegistrationLauncherOpensSignIn() throws Exception {
		ActivityController<? extends Activity> controller = launch();
		Activity launcher = controller.get();
		click(launcher, R.id.btn_register);
		RegisterActivity register = follow(launcher, RegisterActivity.class);
		// Stops the launcher while register is in front, as if it had moved to the background.
		controller.pause().stop();

		type(register, R.id.edit_email, newEmail());
		type(register, R.id.edit_pass, "secret1");
		type(register, R.id.edit_confirm_pass, "secret1");
		((Spinner) register.findViewById(R.id.sp_mapper_type)).setSelection(1);
		// Idling lets the work posted by the spinner selection run before the form is sent.
		ShadowLooper.idleMainLooper();
		AlertDialog done = alertOn(register, R.id.btn_signIn, R.string.registration_successful);
		// The negative button of the success dialog must finish the register screen.
		done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(register.isFinishing());

		// Back in front after registration, the launcher must start LoginActivity.
		controller.restart().resume();
		follow(launcher, LoginActivity.class);
		// A second pause and resume must start nothing more, as the assertion below checks.
		controller.pause().resume();
		assertTrue("opened Sign in twice", shadowOf(launcher).getNextStartedActivity() == null);
	}
}
