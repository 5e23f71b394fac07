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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyretro.R;
import com.cyretro.util.MappersConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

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

/**
 * LoginActivity class is used for performing login. This activity functions same
 * for both Surveyor and Citizen. We have stored the User type as Global variable
 * so that other activity can access it according to user type.
 */
public class LoginActivity extends Activity {

	private TextView txt_forgot_password;
	private ImageView btn_signIn, btn_back;
	private EditText edit_email, edit_pass;
	private String responseFromServer = null;
	private String userType = null;
	private MappersConfig objMappers;
	private String reason = null;
	private String emailFromPrefs;
	private HttpURLConnection urlConn;
	private ProgressDialog pd;
	private String email, password;
	private boolean isBackPressed = false;

	/*
	 * Handling Back Key press event
	 */
	@Override
	public void onBackPressed() {

		// The device BACK key is ignored; only the on-screen back button
		// enables it
		if (isBackPressed)
			super.onBackPressed();

	}

	/*
	 * On Create event of Activity lifecycle initialize the components
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		objMappers = (MappersConfig) getApplicationContext();

		btn_signIn = (ImageView) findViewById(R.id.btn_signIn);
		edit_email = (EditText) findViewById(R.id.edit_email);
		edit_pass = (EditText) findViewById(R.id.edit_pass);

		txt_forgot_password = (TextView) findViewById(R.id.txt_forgot_password);

		btn_back = (ImageView) findViewById(R.id.img_back);

		// Setting title for current activity
		TextView txt_tab_bar = (TextView) findViewById(R.id.txt_tab_bar);
		txt_tab_bar.setText(getResources().getString(R.string.txt_signIn));

		/*
		 * On click of forgot password a password reset is requested from the
		 * server for the entered email Id
		 */
		txt_forgot_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				email = edit_email.getText().toString();
				if (!email.equalsIgnoreCase("")) {
					// email Id is present
					pd.setTitle(getResources().getString(R.string.forgot_pass));// set
																				// Title
					pd.setMessage(getResources().getString(
							R.string.forgot_pass_msg));// set Message
					pd.show();

					try {
						JSONObject holder = new JSONObject();
						JSONObject jsonRegister = new JSONObject();
						jsonRegister.put("email", email);

						holder.put("mappers", jsonRegister);

						ForgotPassword(holder.toString());
					} catch (Exception ex) {

					}
				}
			}
		});
		
		/*
		 * On click of button back pressed will perform and bring the Back
		 * functionality of Android device
		 */
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isBackPressed = true;
				onBackPressed();
			}
		});

		// Initializing progress dialog box
		pd = new ProgressDialog(LoginActivity.this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);

		// Listener for login button to perform basic validation and login by
		// calling webservices
		btn_signIn.setOnClickListener(new View.OnClickListener() {

			/*
			 * Performing validation for input text and login functionality by
			 * calling webservice
			 */
			@Override
			public void onClick(View v) {

				if (validateInput()) {
					// All input are right/valid

					// Logging in to server on a background thread
					pd.setTitle(getResources()
							.getString(R.string.login_progress));// set Title
					pd.setMessage(getResources().getString(
							R.string.login_progress_msg));// set Message
					pd.show();

					try {
						// Creating JSON list to send to server
						// for login info
						email = edit_email.getText().toString();
						password = edit_pass.getText().toString();

						JSONObject holder = new JSONObject();
						JSONObject jsonRegister = new JSONObject();
						jsonRegister.put("email", email);
						jsonRegister.put("password", password);

						holder.put("mappers", jsonRegister);

						RegisterUserInServer(holder.toString());

					} catch (Exception e) {

					}
				}
			}
		});
	}

	/*
	 * Updating UI with saved info in Shared Preference
	 */
	@Override
	protected void onResume() {
		super.onResume();

		UpdateUiWithEmail();
	}

	/*
	 * Method for Updating UI with saved info in Shared Preference
	 */
	private void UpdateUiWithEmail() {

		SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

		String item = settings.getString("EmailAddress", "");

		emailFromPrefs = item;
		edit_email.setText(item);

	}

	/*
	 * Method for Saving info to Shared Preference
	 */
	private void SaveEmailToPrefs(String strEmail) {

		SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("EmailAddress", strEmail);

		// Commit the edits!
		editor.commit();
	}

	/*
	 * Method for Validating User Entered Inputs
	 */
	private boolean validateInput() {
		try {
			email = edit_email.getText().toString();
			password = edit_pass.getText().toString();
			if (email.equalsIgnoreCase("")) {
				// email Id is missing
				showAlertDialog(
						getResources().getString(R.string.email_missing),
						getResources().getString(R.string.email_missing_msg));
				return false;
			} else if (password.equalsIgnoreCase("")) {
				// password is missing
				showAlertDialog(
						getResources().getString(R.string.password_missing),
						getResources().getString(R.string.password_missing_msg));
				return false;
			} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				// Invalid email ID
				showAlertDialog(
						getResources().getString(R.string.invalid_email),
						getResources().getString(R.string.invalid_email_msg));
				return false;
			}

			return true;
		} catch (Exception ex) {
		}
		return true;
	}

	/*
	 * Method for Downloading user profile from server
	 */
	private void DownloadUserProfile(final String eMail) {

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URL mUrl = new URL(
							"https://api.example/mappersc/downloadprofile.php"
									+ "?loginemail=" + eMail);
					urlConn = (HttpURLConnection) mUrl.openConnection();

					// set request method and content type
					urlConn.setRequestMethod("GET");
					urlConn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");

					// receive JSON response
					InputStream in = urlConn.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in, "iso-8859-1"), 8);
					StringBuilder str = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						str.append(line);
					}
					Log.d("StringBuilder", "Input Stream Recieved: " + str);
					in.close();
					reader.close();
					String webData = str.toString();
					Log.v("MAPPERS", "Profile: " + webData);

				} catch (Exception e) {
					e.getMessage();
				} finally {
					urlConn.disconnect();
				}

			}
		});
		t.start();
	}

	/*
	 * Method for ForgotPassword at server
	 */
	private void ForgotPassword(final String JSON) {
		Log.v("MAPPERS", "Login JSON: " + JSON);
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					StringEntity se = new StringEntity(JSON);

					// Setting up httpPost object
					HttpParams httpParameters = new BasicHttpParams();
					int timeoutSocket = 10000; // 10 seconds for socket timeout
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);

					@SuppressWarnings("deprecation")
					HttpPost httppost = new HttpPost(
							"https://api.example/mappersc/forgotpassword.php");

					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json");
					httppost.setEntity(se);

					HttpResponse response = httpclient.execute(httppost);
					String serverResponse = EntityUtils.toString(response
							.getEntity());
					Log.v("MAPPERS", "Login RESPONSE: " + serverResponse);
					JSONObject obj = new JSONObject(serverResponse);

					responseFromServer = obj.getJSONObject("mappers").getString(
							"forgotpassword");

					Log.v("MAPPERS", "RESPONSE: " + responseFromServer);

					if (responseFromServer.equalsIgnoreCase("successful")) {
						// Password reset accepted by server
						runOnUiThread(new Runnable() {
							public void run() {
								pd.dismiss();// hiding progressbar

								// Showing alert for successful password reset
								showAlertDialog(
										getResources().getString(
												R.string.password_successful),
										getResources().getString(
												R.string.password_successful_msg));
							}
						});

					} else if (responseFromServer.equalsIgnoreCase("failed")) {
						reason = obj.getJSONObject("mappers").getString(
								"reason");
						runOnUiThread(new Runnable() {
							public void run() {
								pd.dismiss();// hiding progressbar

								// showing alert for failed password reset
								showAlertDialog(
										getResources().getString(
												R.string.password_failed),
										getResources().getString(
												R.string.password_failed_msg)
												+ " " + reason);
							}
						});
					}

				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							pd.cancel();
							showAlertDialog(
									getResources().getString(
											R.string.no_internet),
									getResources().getString(
											R.string.no_internet_msg));
						}
					});
				}

			}
		});
		t.start();
	}

	/*
	 * Method for registering User at server
	 */
	private void RegisterUserInServer(final String JSON) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					StringEntity se = new StringEntity(JSON);

					// Setting up httpPost object
					HttpParams httpParameters = new BasicHttpParams();
					int timeoutSocket = 10000; // 10 seconds for socket timeout
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);

					@SuppressWarnings("deprecation")
					HttpPost httppost = new HttpPost(
							"https://api.example/mappersc/login.php");

					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json");
					httppost.setEntity(se);

					HttpResponse response = httpclient.execute(httppost);
					String serverResponse = EntityUtils.toString(response
							.getEntity());
					Log.v("MAPPERS", "Login RESPONSE: " + serverResponse);
					JSONObject obj = new JSONObject(serverResponse);

					responseFromServer = obj.getJSONObject("mappers").getString(
							"login");

					Log.v("MAPPERS", "RESPONSE: " + responseFromServer);

					if (responseFromServer.equalsIgnoreCase("successful")) {
						userType = obj.getJSONObject("mappers").getString(
								"user");

						Log.v("ARK", userType);

						// Saving User Type to Global
						objMappers.setUsertype(userType);
						// Saving EmailID to Global
						objMappers.setEmail(email);

						// checking whether emailId differs from the one saved
						// in preferences
						if (!emailFromPrefs.equalsIgnoreCase(objMappers
								.getEmail())) {
							// save the new Email Id to preferences
							SaveEmailToPrefs(objMappers.getEmail());
						}

						// Checking stored preferences for this user
						objMappers.checkForPref();
						if (userType.equalsIgnoreCase(getResources().getString(
								R.string.mappersc))) {
							// Citizen
							// Starting Citizen Home Screen
							runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();// hiding progressbar
									edit_pass.setText("");

									// Redirecting to citizen home page
									startActivity(new Intent(LoginActivity.this,
											CitizenHomeActivity.class));
								}
							});

						} else if (userType.equalsIgnoreCase(getResources()
								.getString(R.string.mappersv))) {
							// Surveyor
							// Starting Surveyor Home Screen
							runOnUiThread(new Runnable() {
								public void run() {
								    // Storing Preference
				                      SharedPreferences settings = LoginActivity.this.getApplicationContext().getSharedPreferences("UserInfo", MODE_PRIVATE);
				                      SharedPreferences.Editor editor = settings.edit();
				                      editor.putString("loggedin", "true");
				                      editor.commit();
				                      
				                      String loging = LoginActivity.this.getApplicationContext().getSharedPreferences("UserInfo", MODE_PRIVATE).getString("loggedin", null);
				                      Log.v("DevLog", "LoginActivity Logged In: "+loging);
									pd.dismiss();// hiding progressbar
									edit_pass.setText("");

									// Redirecting to Surveyor Home page
									startActivity(new Intent(LoginActivity.this,
											DangerSurveyActivity.class));
								}
							});

						} else if (userType.equalsIgnoreCase("Admin")) {
							runOnUiThread(new Runnable() {
								public void run() {
									AlertDialog.Builder adminAlert = new AlertDialog.Builder(
											LoginActivity.this);

									adminAlert.setTitle(getResources()
											.getString(R.string.mappers_type));
									// Only a choice dismisses the progress dialog behind it
									adminAlert.setCancelable(false);

									String[] userTypes = {
											getResources().getString(
													R.string.mappersc),
											getResources().getString(
													R.string.mappersv) };
									adminAlert.setItems(userTypes,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// The 'which' argument
													// contains the index
													// position
													// of the selected item
													dialog.dismiss();
													switch (which) {
													case 0:
														// Citizen
														runOnUiThread(new Runnable() {
														

															@Override
															public void run() {
																pd.dismiss();// hiding
																																// progressbar

																// Redirecting
																// to citizen
																// home page
																startActivity(new Intent(
																		LoginActivity.this,
																		CitizenHomeActivity.class));
															}
														});

														break;
													case 1:
														// Surveyor
														runOnUiThread(new Runnable() {
													

															@Override
															public void run() {
															    // Storing Preference
											                      SharedPreferences settings = LoginActivity.this.getApplicationContext().getSharedPreferences("UserInfo", MODE_PRIVATE);
											                      SharedPreferences.Editor editor = settings.edit();
											                      editor.putString("loggedin", "true");
											                      editor.commit();
											                      
											                      String loging = LoginActivity.this.getApplicationContext().getSharedPreferences("UserInfo", MODE_PRIVATE).getString("loggedin", null);
											                      Log.v("DevLog", "LoginActivity Logged In: "+loging);
																pd.dismiss();
																startActivity(new Intent(
																		LoginActivity.this,
																		DangerSurveyActivity.class));
															}
														});

														break;
													}
												}
											});

									adminAlert.show();
								}
							});
						}
					} else if (responseFromServer.equalsIgnoreCase("failed")) {
						reason = obj.getJSONObject("mappers").getString(
								"reason");
						runOnUiThread(new Runnable() {
							public void run() {
								pd.dismiss();// hiding progressbar

								// showing alert for failed login
								showAlertDialog(
										getResources().getString(
												R.string.login_failed),
										getResources().getString(
												R.string.login_failed_msg)
												+ " " + reason);
							}
						});
					}

				} catch (Exception e) {
					pd.cancel();
					runOnUiThread(new Runnable() {
						public void run() {
							// showing alert for missing connection
							showAlertDialog(
									getResources().getString(
											R.string.no_internet),
									getResources().getString(
											R.string.no_internet_msg));
						}
					});
				}

			}
		});
		t.start();
	}

	/*
	 * Method for showing Alert Dialog
	 */
	private void showAlertDialog(String title, String msg) {

		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setTitle(title);
		builder1.setMessage(msg);
		builder1.setCancelable(false);

		builder1.setNegativeButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertBox = builder1.create();
		alertBox.show();
	}

}
