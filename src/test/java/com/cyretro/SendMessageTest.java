/*
 * Drives SendMessageActivity, opened from the citizen home screen, and checks which texts are sent
 * to which saved contacts, the refusals for missing contacts or blank text, and whether tapping a
 * stored message opens a map. Before each test a recording shadow replaces the SmsManager's own
 * shadow. Each test saves contacts and a location before opening the screen, or between sends.
 */
package com.cyretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.widget.ListView;

import com.cyretro.ui.CitizenHomeActivity;
import com.cyretro.ui.ListViewActivity;
import com.cyretro.ui.SendMessageActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

public class SendMessageTest extends AppTest {

	/** The phone's SMS service, keeping every text sent where Robolectric's keeps the last. */
	static class SentSms extends ShadowSmsManager {
		/**
		 * Each entry reads "number: text" and entries keep call order; the first test sorts them
		 * before comparing.
		 */
		final List<String> sent = new ArrayList<>();

		@Override
		protected void sendTextMessage(String to, String center, String text, PendingIntent sentIntent,
				PendingIntent deliveryIntent) {
			// The base shadow still records the last message, so its own getters keep working
			// alongside this list.
			super.sendTextMessage(to, center, text, sentIntent, deliveryIntent);
			sent.add(to + ": " + text);
		}
	}

	/**
	 * JUnit makes a new test instance for each method, so every test starts with an empty list.
	 */
	private final SentSms sms = new SentSms();

	/**
	 * Puts it in place of the shadow of the SmsManager the app gets: a @Config shadow would not
	 * reach it, since Robolectric binds that shadow once in a sandbox that other tests share.
	 */
	@Before
	public void recordSms() {
		ReflectionHelpers.setField(SmsManager.getDefault(), "__robo_data__", sms);
	}

	private static SendMessageActivity openFromHome() {
		CitizenHomeActivity home = open(CitizenHomeActivity.class);
		click(home, R.id.btn_message);
		return follow(home, SendMessageActivity.class);
	}

	/**
	 * Types the text, taps send and expects an alert with the given title string, which it
	 * returns.
	 */
	private static AlertDialog send(SendMessageActivity screen, String text, int title) {
		type(screen, R.id.edit_message, text);
		return alertOn(screen, R.id.btn_send, title);
	}

	@Test
	public void messageWithLocationReachesBothContactsAndOpensTheMap() {
		Context app = RuntimeEnvironment.getApplication();
		// As BasicInfoActivity saves two picked contacts
		app.getSharedPreferences("ExternalContactsInfo", Context.MODE_PRIVATE).edit()
				.putString("ExternalContact-1", "1. Anna Rossi - 5551234")
				.putString("ExternalContact-2", "2. Ben Hill - 5555678").commit();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5074);
		here.setLongitude(-0.1278);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).simulateLocation(here);

		SendMessageActivity screen = openFromHome();
		send(screen, "Our Location: school gym", R.string.sms_sent);
		// Worked example: the typed text "Our Location: school gym", then " Location ", the
		// latitude 51.5074, a space, and the longitude -0.1278.
		String text = "Our Location: school gym Location 51.5074 -0.1278";
		// Sorting in natural order puts "5551234" before "5555678", because the fourth characters
		// are '1' and '5'.
		sms.sent.sort(null);
		assertEquals(Arrays.asList("5551234: " + text, "5555678: " + text), sms.sent);

		click(screen, R.id.btn_messages);
		ListViewActivity list = follow(screen, ListViewActivity.class);
		ListView messages = list.findViewById(R.id.listView);
		assertEquals(1, messages.getCount());
		// Only one entry is stored, even though the text went to two contacts.
		assertEquals(text, messages.getItemAtPosition(0));
		shadowOf(messages).performItemClick(0);
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// Only the prefix is checked, since the geo URI continues after the '?'.
		assertTrue(map.getDataString(), map.getDataString().startsWith("geo:51.5074,-0.1278?"));
	}

	@Test
	public void emptyTextAndNoContactsAreRefusedAndAMessageWithoutCoordinatesOpensNoMap() {
		SendMessageActivity screen = openFromHome();
		// Order matters: with no contacts saved the first refusal is sms_no_contacts. commit()
		// writes at once, so the next send already sees one contact.
		send(screen, "Help", R.string.sms_no_contacts);
		screen.getSharedPreferences("ExternalContactsInfo", Context.MODE_PRIVATE).edit()
				.putString("ExternalContact-1", "1. Anna Rossi - 5551234").commit();
		send(screen, " ", R.string.sms_message_missing);
		assertTrue(sms.sent.isEmpty());

		// This text has "Location" followed by a single number rather than a latitude and
		// longitude pair, and tapping it must start no activity.
		send(screen, "Meet at Location 5", R.string.sms_sent);
		click(screen, R.id.btn_messages);
		ListViewActivity list = follow(screen, ListViewActivity.class);
		shadowOf((ListView) list.findViewById(R.id.listView)).performItemClick(0);
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}
