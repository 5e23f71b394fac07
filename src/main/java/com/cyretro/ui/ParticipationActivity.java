/*
 * Collects a participant's first name, surname and mobile number, checks them against a required
 * privacy checkbox, and posts them as JSON to a participation endpoint. On creation the form is
 * prefilled from the "UserInfo" shared preferences. Tapping participate validates the form, shows
 * a non-cancelable spinner, and passes the JSON to RegisterUserInServer, which runs the POST on a
 * background thread. A "successful" reply copies the values into the application-wide
 * MappersConfig, saves them and closes the screen; "failed" or an exception shows an alert. The
 * system back key does nothing unless the on-screen back image has set its flag first.
 */
package com.cyretro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyretro.R;
import com.cyretro.util.MappersConfig;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ParticipationActivity extends Activity {

	/**
	 * Application-wide object; it receives the participant values and participationState once the
	 * server accepts a registration.
	 */
	private MappersConfig objMappers;
	/**
	 * Set by validateInput from the text fields and read later by the worker thread when the
	 * server replies "successful".
	 */
	private String firstName;
	private String lastName;
	private String mobileNumber;

	
	/**
	 * Spinner shown from the click until a runnable posted back to the UI thread dismisses it.
	 */
	private ProgressDialog pd;
	/**
	 * Last "dataupload" value parsed from a server reply.
	 */
	private String responseFromServer;
	/**
	 * Kept in a field so the UI-thread runnable that builds the failure alert can read it.
	 */
	private String reason;


	private EditText edit_name;
	private EditText edit_surname;
	private EditText edit_mobile;
	private CheckBox chk_privacy;

	private ImageView btn_participate;
	private ImageView btn_crowdsourcing;


	private ImageView btn_back;
	
	/**
	 * While false, the hardware back key is ignored; only the back image sets it to true.
	 */
	private boolean isBackPressed = false;

	@Override
	public void onBackPressed()
	{
		// With the flag false the press is swallowed. The screen then closes only through the back
		// image or through finish() after a successful registration.
		if(isBackPressed == true)
			super.onBackPressed();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_participation);

		// This cast assumes the manifest declares MappersConfig as the application class; any
		// other class throws ClassCastException here.
		objMappers = (MappersConfig) getApplicationContext();

		btn_participate = (ImageView) findViewById(R.id.btn_participate);
		btn_crowdsourcing = (ImageView) findViewById(R.id.btn_crowdsourcing_question);

		edit_name = (EditText) findViewById(R.id.edit_name);
		edit_surname = (EditText) findViewById(R.id.edit_surname);
		edit_mobile = (EditText) findViewById(R.id.edit_mobile);
		chk_privacy = (CheckBox) findViewById(R.id.chk_privacy);

		btn_back = (ImageView) findViewById(R.id.img_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The flag is set before the call so the override passes the press to the default
				// handling, which closes the activity.
				isBackPressed = true;
				onBackPressed();
				
			}
		});

		pd = new ProgressDialog(this);
		pd.setTitle(getResources().getString(R.string.participation_progress));
		pd.setMessage(getResources().getString(R.string.participation_progress_msg));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// The user cannot dismiss the spinner while a request thread is running; only the result
		// callbacks close it.
		pd.setCancelable(false);

		((TextView) findViewById(R.id.txt_tab_bar)).setText(getResources().getString(R.string.txt_cfloodkit));

		// This must run after the views above are found, because it writes into them.
		LoadUserInfoFromPrefs();
		
		btn_participate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// validateInput also refreshes firstName, lastName and mobileNumber, which the
				// payload below uses.
				if(validateInput() == true)
				{
					try 
					{

						pd.show();

						SharedPreferences sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
						// When no email is stored, the default is the four-letter text "null", so
						// loginemail is sent as that string rather than as JSON null.
						String email = sp.getString("EmailAddress", "null");


						JSONObject holder = new JSONObject();
						JSONObject jsonParticipation = new JSONObject();

						jsonParticipation.put("loginemail", email);
						jsonParticipation.put("name", firstName);
						jsonParticipation.put("surname", lastName);
						jsonParticipation.put("mobile", mobileNumber);

						// Resulting shape:
						// {"mappers":{"loginemail":…,"name":…,"surname":…,"mobile":…}}.
						holder.put("mappers", jsonParticipation);

						// Returns at once; the spinner stays up until the thread posts its result.
						RegisterUserInServer(holder.toString());

					} 
					catch (Exception e) 
					{

					}
				}

			}
		});
		
		btn_crowdsourcing.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				startActivity(new Intent(ParticipationActivity.this, AboutActivity.class)
				.putExtra("ABOUT", getResources().getString(R.string.about_participation)));
				
			}
		});
	}

	/**
	 * Checks run in a fixed order and only the first problem is shown. For example, an empty
	 * surname with the box unchecked shows only the last-name alert. Returns true only when all
	 * three fields are non-empty and the box is checked. Whitespace-only text counts as filled in.
	 */
	private boolean validateInput()
	{

		boolean validInputs = false;

		try
		{
			firstName = edit_name.getText().toString();
			lastName = edit_surname.getText().toString();
			mobileNumber = edit_mobile.getText().toString();


			if(firstName.equalsIgnoreCase(""))
			{
				showAlertDialog(getResources().getString(R.string.first_name_missing), getResources().getString(R.string.first_name_missing_msg));
			}
			else if(lastName.equalsIgnoreCase(""))
			{
				showAlertDialog(getResources().getString(R.string.last_name_missing), getResources().getString(R.string.last_name_missing_msg));
			}
			else if(mobileNumber.equalsIgnoreCase(""))
			{
				showAlertDialog(getResources().getString(R.string.mobile_missing), getResources().getString(R.string.mobile_missing_msg));
			}
			else if(chk_privacy.isChecked() == false)
			{
				showAlertDialog(getResources().getString(R.string.privacy_settings), getResources().getString(R.string.privacy_settings_msg));
			}
			else
			{
				validInputs = true;
			}
		}
		catch(Exception ex)
		{
			Log.v("Mappers", "Exception in validation: " + ex.toString());
		}

		return validInputs;

	}
	
	private void showAlertDialog(String title, String msg)
	{
		AlertDialog.Builder builder1 = new AlertDialog.Builder(ParticipationActivity.this);
		builder1.setTitle(title);
		builder1.setMessage(msg);
		// The alert closes only through its OK button.
		builder1.setCancelable(false);
		builder1.setNegativeButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertBox = builder1.create();
		alertBox.show();
	}
	
	/**
	 * Reads the names from objMappers, so callers must set them there first, as
	 * RegisterUserInServer does. Each commit writes synchronously. Afterwards ParticipationState
	 * is stored as true and the in-memory flag matches it.
	 */
	private void SaveUserInfoToPrefs()
	{
		SharedPreferences sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("FirstName", objMappers.getFirstName());
		edit.commit();
		edit.putString("LastName", objMappers.getLastName());
		edit.commit();
		edit.putString("MobileNumber", objMappers.getMobileNumber());
		edit.commit();
		edit.putBoolean("PrivacySettings", chk_privacy.isChecked());
		edit.commit();
		edit.putBoolean("ParticipationState", true);
		edit.commit();
		
		objMappers.participationState = true;
	}

	private void LoadUserInfoFromPrefs()
	{

		// Load values from Prefs
		SharedPreferences sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
		edit_name.setText(sp.getString("FirstName", ""));
		edit_surname.setText(sp.getString("LastName", ""));
		edit_mobile.setText(sp.getString("MobileNumber", ""));
		chk_privacy.setChecked(sp.getBoolean("PrivacySettings", false));
		objMappers.participationState = sp.getBoolean("PrivacySettings", false);
	}

	/******************************************************************/
	/******************** Send JSON to Server *************************/
	/******************************************************************/
	public void SendExposedElementsToServer(final String JSON)
	{

		// Posts any JSON string to the same endpoint on a new thread and reports the outcome in
		// alerts titled for exposed elements. Unlike registration, it saves nothing and leaves the
		// activity open.
		Log.v("MAPPERS", "JSON: " + JSON);

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				try
				{

					StringEntity se = new StringEntity(JSON);

					// Send data to the server
					HttpParams httpParameters = new BasicHttpParams();
					// Socket read timeout in milliseconds
					int timeoutSocket = 10000;
					// Only the socket read timeout is set. A reply that stalls for 10000 ms throws
					// and ends in the catch with its no-internet alert.
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);

					HttpPost httppost = new HttpPost("https://crowdapp.example/mappersc/crowdparticipation.php");
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json");
					httppost.setEntity(se);

					HttpResponse response = httpclient.execute(httppost);

					//get the server response
					String responseBody = EntityUtils.toString(response.getEntity());
					Log.v("MAPPERS", "RESPONSE: " + responseBody);

					JSONObject responseObj = new JSONObject(responseBody);
					// Expects {"mappers":{"dataupload":…}}. A missing key or a body that is not
					// JSON throws, which is also reported as no internet.
					responseFromServer = responseObj.getJSONObject("mappers").getString("dataupload");
					Log.v("MAPPERS", "RESPONSE: " + responseFromServer);

					if(responseFromServer.equalsIgnoreCase("successful"))
					{
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								pd.dismiss();

								showAlertDialog(getResources().getString(R.string.txt_exposed_elements), 
										getResources().getString(R.string.elements_successful));
							}
						});
					}
					else if(responseFromServer.equalsIgnoreCase("failed"))
					{
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								pd.dismiss();
								
								showAlertDialog(getResources().getString(R.string.txt_exposed_elements), 
										getResources().getString(R.string.elements_failed));
							}
						});
					}



				}
				catch(Exception ex)
				{	
					// Network, timeout and parse failures all end here. The alert is posted to the
					// UI thread because this code runs on the worker thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							pd.dismiss();

							showAlertDialog(getResources().getString(R.string.no_internet), 
									getResources().getString(R.string.no_internet_msg));

						}
					});
				}
			}
		});

		t.start();
	}

	/******************************************************************/
	/******************* Send Participation Request *******************/
	/******************************************************************/
	public void RegisterUserInServer(final String JSON)
	{

		// Same request flow as SendExposedElementsToServer. The reply decides whether the
		// participant data is kept and the screen closed, or a failure reason is shown.
		Log.v("MAPPERS", "Login JSON: " + JSON);

		// Cleared so a value from an earlier request cannot be mistaken for this one.
		responseFromServer = null;

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				try
				{

					StringEntity se = new StringEntity(JSON);

					// Send data to the server
					HttpParams httpParameters = new BasicHttpParams();
					// Socket read timeout in milliseconds
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);

					HttpPost httppost = new HttpPost("https://crowdapp.example/mappersc/crowdparticipation.php");
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json");
					httppost.setEntity(se);

					HttpResponse response = httpclient.execute(httppost);

					//get the server response
					String responseBody = EntityUtils.toString(response.getEntity());
					Log.v("MAPPERS", "Participation RESPONSE: " + responseBody);

					JSONObject responseObj = new JSONObject(responseBody);
					responseFromServer = responseObj.getJSONObject("mappers").getString("dataupload");
					Log.v("MAPPERS", "RESPONSE: " + responseFromServer);

					if(responseFromServer.equalsIgnoreCase("successful"))
					{	
						// These fields were filled by validateInput on the UI thread before this
						// thread started.
						objMappers.setFirstName(firstName);
						objMappers.setLastName(lastName);
						objMappers.setMobileNumber(mobileNumber);

						// Runs on the worker thread and writes the preferences, including the
						// checkbox state, before the activity finishes.
						SaveUserInfoToPrefs();

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								
								pd.dismiss();
								
								// finish() closes the activity directly, so the onBackPressed gate
								// does not apply here.
								finish();

							}
						});

					}
					else if(responseFromServer.equalsIgnoreCase("failed"))
					{
						// A failed reply must also carry "reason". Without it, getString throws
						// and the user sees the no-internet alert instead.
						reason = responseObj.getJSONObject("mappers").getString("reason");

						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								pd.dismiss();

								// The reason is appended after a space: a reason "X" gives the
								// localized failure message followed by " X".
								showAlertDialog(
										getResources().getString(R.string.participation_failed),
										getResources().getString(R.string.participation_failed_msg) + " " + reason);

							}
						});

					}

				}
				catch(Exception ex)
				{
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							pd.dismiss();

							showAlertDialog(getResources().getString(R.string.no_internet), 
									getResources().getString(R.string.no_internet_msg));

						}
					});
				}
			}
		});

		t.start();
	}
}
