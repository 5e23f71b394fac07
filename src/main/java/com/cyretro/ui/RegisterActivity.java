/*
 * Registration screen that validates an email, a matching password pair and a user type chosen
 * from a spinner. It then posts them as JSON to the server on a background thread. The worker
 * writes the reply into responseFromServer, and the shared dialog helper reads it to decide
 * whether closing the dialog also closes the screen. On success the email is stored in the
 * application object and in the "UserInfo" preferences under "EmailAddress", the key the map
 * screen reads to hide the user's own position.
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
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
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

public class RegisterActivity extends Activity {
	
	private MappersConfig 	objMappers;
	private TextView 		txt_tab_bar;
	private ImageView 		btn_about;
	private ImageView 		btn_signIn;
	private ImageView 		btn_back;
	private EditText 		edit_email;
	private EditText 		edit_pass;
	private EditText 		edit_confirm_pass;
	private Spinner 		mappersType;
	private ProgressDialog 	pd;
	private String			email;
	private String 			password;
	private String 			confirmPassword;
	/**
	 * Starts empty so that dialogs shown before any registration, or after a failed one, never
	 * finish the activity.
	 */
	private String 			responseFromServer = "";
	/**
	 * Stays null until the spinner selects one of the three accepted types, which makes validation
	 * reject the form.
	 */
	private	String			strMappersType	=	null;
	private boolean			isBackPressed = false;
	
	@Override
    public void onBackPressed() {
		// The hardware back key is ignored; only the on-screen back image, which sets the flag
		// first, closes the screen.
		if(isBackPressed)
			super.onBackPressed();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_register);
		objMappers = (MappersConfig)getApplicationContext();
		txt_tab_bar = (TextView) findViewById(R.id.txt_tab_bar);
		btn_about = (ImageView) findViewById(R.id.btn_about);
		btn_signIn = (ImageView) findViewById(R.id.btn_signIn);
		edit_email = (EditText) findViewById(R.id.edit_email);
		edit_pass = (EditText) findViewById(R.id.edit_pass);
		edit_confirm_pass = (EditText) findViewById(R.id.edit_confirm_pass);
		mappersType = (Spinner) findViewById(R.id.sp_mapper_type);
		btn_back = (ImageView)findViewById(R.id.img_back);
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isBackPressed = true;
				onBackPressed();
			}
		});
		
		txt_tab_bar.setText(getResources().getString(R.string.txt_home));
		
		pd = new ProgressDialog(this);
		pd.setTitle(getResources().getString(R.string.registration_progress));
		pd.setMessage(getResources().getString(R.string.registration_progress_msg));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The progress dialog can't be dismissed by the user; the worker thread cancels it on both
		// the success and error paths.
		pd.setCancelable(false);
		
		mappersType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				Log.v("ARK",parent.getSelectedItem().toString());
				// The selected text is compared case-insensitively with three string resources.
				// Any other item, such as a prompt entry, resets the type to null.
				if(parent.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.mappersc)) || 
						parent.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.mappersv)) || 
						parent.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.admin))){
					strMappersType = parent.getSelectedItem().toString();
				} else {
					strMappersType =	null;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		btn_signIn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(validateInput())
				{	
					try{
					    // The progress dialog is shown on the UI thread before the worker starts,
					    // so it covers the whole request.
					    pd.show();
				 		
				 		JSONObject holder = new JSONObject();
				 		JSONObject jsonRegister = new JSONObject();

						jsonRegister.put("email", email);
						jsonRegister.put("password", password);
						// Sends the spinner's display text as the user type. The body looks like
						// {"mappers":{"email":...,"password":...,"user":...}}.
						jsonRegister.put("user", strMappersType);
						
						holder.put("mappers", jsonRegister);
						
						RegisterUserInServer(holder.toString());
					}catch(Exception ex){
						Log.v("Tarlow","Exception: "+ex.toString());
					}
				}
			}
		});
		
		btn_about.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RegisterActivity.this,AboutActivity.class));
			}
		});
		
	}
	
	/**
	 * Checks run in a fixed order, and only the first failure shows its dialog. For example, an
	 * empty email with mismatched passwords reports only the missing email. The fields are copied
	 * into members here, so the request and the success path use the values that were validated.
	 */
	private boolean validateInput(){
		boolean	valid	=	false;
		try{
			email = edit_email.getText().toString();
			password = edit_pass.getText().toString();
			confirmPassword = edit_confirm_pass.getText().toString();
			
			if(email.equalsIgnoreCase("")){
				showAlertDialog(getResources().getString(R.string.email_missing),
						getResources().getString(R.string.email_missing_msg));
			} else if(password.equalsIgnoreCase("")){
				showAlertDialog(getResources().getString(R.string.password_missing),
						getResources().getString(R.string.password_missing_msg));
			} else if(confirmPassword.equalsIgnoreCase("")){
				showAlertDialog(getResources().getString(R.string.confirm_password_missing),
						getResources().getString(R.string.confirm_password_missing_msg));
			} else if(strMappersType == null){
				showAlertDialog(getResources().getString(R.string.type_not_selected),
						getResources().getString(R.string.select_type));
			} else if(!password.equals(confirmPassword)){
				showAlertDialog(getResources().getString(R.string.password_dont_match),
						getResources().getString(R.string.password_dont_match_msg));
			} else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
				showAlertDialog(getResources().getString(R.string.invalid_email),
						getResources().getString(R.string.invalid_email_msg));
			} else{
				valid	=	true;
			}
			
			return valid;
		} catch(Exception ex) {
			return true;
		}
	}
	
	public void RegisterUserInServer(final String JSON) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					StringEntity se = new StringEntity(JSON);
					HttpParams httpParameters = new BasicHttpParams();
					
					int timeoutSocket = 10000;
					// Read timeout of 10000 ms; no connect timeout is set.
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					HttpPost httppost = new HttpPost("https://mapservice.example/mappersc/register.php");
			  		httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json");
					httppost.setEntity(se);

					HttpResponse response = httpclient.execute(httppost);
					
					String responseBody = EntityUtils.toString(response.getEntity());
					Log.v("MAPPERS","RESPONSE: "+responseBody);
		
					JSONObject responseObj = new JSONObject(responseBody);
					
					// Expects {"mappers":{"register":...}}. A reply that isn't JSON or lacks these
					// keys goes to the catch and shows the no-internet dialog.
					responseFromServer = responseObj.getJSONObject("mappers").getString("register");
					Log.v("MAPPERS","RESPONSE: "+responseFromServer);
					
					pd.cancel();
					
					// Only "successful" (any case) counts; any other value shows the failure
					// dialog and leaves responseFromServer set, so OK does not close the screen.
					if(responseFromServer.equalsIgnoreCase("successful")){
						objMappers.setEmail(email);
						SharedPreferences 			prefs = getSharedPreferences("UserInfo",MODE_PRIVATE);
						SharedPreferences.Editor 	edit = prefs.edit();
						edit.putString("EmailAddress", objMappers.getEmail());
						// commit writes synchronously, which is acceptable here because this runs
						// on the worker thread.
						edit.commit();
						
						runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								showAlertDialog(getResources().getString(R.string.registration_successful),
										getResources().getString(R.string.registration_successful_msg));
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								showAlertDialog(getResources().getString(R.string.registration_failed),
										getResources().getString(R.string.registration_failed_msg));
							}
						});
					}
					
				} catch (Exception e) {
					// Every exception, including a bad server reply, is reported as a connection
					// problem after the progress dialog is closed.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pd.cancel();
							showAlertDialog(getResources().getString(R.string.no_internet),
									getResources().getString(R.string.no_internet_msg));
						}
					});
				}
			}
		});
		t.start();
	}
	
	/**
	 * Every alert on this screen goes through here. Its OK button closes only the dialog unless
	 * the last server reply was "successful", and in that case it also finishes the activity.
	 */
	private void showAlertDialog(String title, final String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setNegativeButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
						if(responseFromServer.equalsIgnoreCase("successful"))
						{
							// Sets a flag on the shared application object before the screen
							// closes.
							objMappers.backFromRegistration = true;
							finish();
						}
					}
				});

		AlertDialog alertBox = builder.create();
		alertBox.show();
	}
}
