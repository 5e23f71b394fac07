/*
 * Shows six insurance checkboxes, keeps their state in a private preferences file, and on "next"
 * uploads the JSON built by the application-wide MappersConfig to a server. onCreate restores the
 * boxes from preferences. Each of the three buttons saves the boxes before acting. The next button
 * shows a blocking spinner, builds the JSON and hands it to a background thread that posts it and
 * reports the outcome in an alert on the UI thread. Two flags tie this together: success is set
 * only by a successful upload and is read when that alert is closed, and isBackPressed lets a back
 * press go through only when the code itself asks for one.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.cyretro.R;
import com.cyretro.util.MappersConfig;

import java.util.Map;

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

public class InsuranceActivity extends Activity {
	/**
	 * The fields map to layout ids in order: chk_flooddamage is chk_insurance1,
	 * chk_insurancedetails is chk_insurance2, chk_claimdocuments is chk_insurance3.
	 */
	private CheckBox chk_flooddamage, chk_insurancedetails, chk_claimdocuments, chk_insurance4, chk_insurance5, chk_insurance6;
	private ImageView btn_next, btn_previous, btn_back;
	private MappersConfig objMappers;
	private String responseFromServer;
	/**
	 * isBackPressed is set only just before a deliberate onBackPressed call; success is set on the
	 * UI thread after a "successful" reply and cleared when its alert is closed.
	 */
	private boolean isBackPressed = false, success = false;
	private ProgressDialog pd;

	/**
	 * Preference keys for the six booleans, one per checkbox in the same order as the fields.
	 */
	private static final String KEY_DAMAGE_RECORDS = "DamageRecords";
	private static final String KEY_COMPANY_DETAILS = "CompanyDetails";
	private static final String KEY_CLAIM_DOCUMENTS = "ClaimDocuments";
	private static final String KEY_INSURANCE4 = "Insurance4";
	private static final String KEY_INSURANCE5 = "Insurance5";
	private static final String KEY_INSURANCE6 = "Insurance6";
	private static final String PREFS_FILE_NAME_INSURANCE = "InsuranceCover";

	@Override
	public void onBackPressed() {
		// The hardware back key is ignored; only the in-app back paths set this flag
		if(isBackPressed)
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insurance);
		// The application object must be a MappersConfig, or this cast throws when the screen
		// opens.
		objMappers = (MappersConfig) getApplicationContext();
		pd = new ProgressDialog(InsuranceActivity.this);

		btn_next = (ImageView) findViewById(R.id.btn_next);
		btn_previous = (ImageView) findViewById(R.id.btn_previous);

		chk_flooddamage = (CheckBox) findViewById(R.id.chk_insurance1);
		chk_insurancedetails = (CheckBox) findViewById(R.id.chk_insurance2);
		chk_claimdocuments = (CheckBox) findViewById(R.id.chk_insurance3);

		chk_insurance4 = (CheckBox) findViewById(R.id.chk_insurance4);
		chk_insurance5 = (CheckBox) findViewById(R.id.chk_insurance5);
		chk_insurance6 = (CheckBox) findViewById(R.id.chk_insurance6);

		btn_back = (ImageView) findViewById(R.id.img_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saving first lets the boxes be restored the next time the screen opens.
				SaveInsuranceData(chk_flooddamage.isChecked(), chk_insurancedetails.isChecked(), chk_claimdocuments.isChecked(), chk_insurance4.isChecked(), chk_insurance5.isChecked(), chk_insurance6.isChecked());
				// The flag must be set before the call so the guard in onBackPressed lets it
				// through.
				isBackPressed = true;
				onBackPressed();
			}
		});

		// Runs after all six checkboxes are looked up, because it sets their state.
		LoadInsuranceData();
		String TabbarText = getResources().getString(R.string.txt_cfloodkit);
		((TextView)findViewById(R.id.txt_tab_bar)).setText(TabbarText);
		btn_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saved before the upload starts, so the stored choices persist whether or not the
				// upload succeeds.
				SaveInsuranceData(chk_flooddamage.isChecked(), chk_insurancedetails.isChecked(), chk_claimdocuments.isChecked(), chk_insurance4.isChecked(), chk_insurance5.isChecked(), chk_insurance6.isChecked());
				pd.setTitle(getResources().getString(R.string.upload_flood_plan));
				pd.setMessage(getResources().getString(R.string.please_wait_while_data));
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// The spinner cannot be dismissed by the user; only the result paths close it.
				pd.setCancelable(false);
				pd.show();
				// Only JSON building or starting the thread can throw here; network and reply
				// errors are caught inside the worker thread.
				try{
					JSONObject JSON = objMappers.generateJSON();
					UploadDamagesToServer(JSON.toString());
				}
				catch(Exception e){
					pd.dismiss();
					showAlertDialog(getResources().getString(R.string.flood_plan_upload_failed), getResources().getString(R.string.please_try_later));
				}
			}
		});
		btn_previous.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SaveInsuranceData(chk_flooddamage.isChecked(), chk_insurancedetails.isChecked(), chk_claimdocuments.isChecked(), chk_insurance4.isChecked(), chk_insurance5.isChecked(), chk_insurance6.isChecked());
				// Finishing after the start keeps this screen off the back stack when moving to
				// AwarenessActivity.
				startActivity(new Intent(InsuranceActivity.this, AwarenessActivity.class));
				finish();
			}
		});

	}

	/**
	 * Parameters carry the checkbox values, not the views they share names with. All six keys are
	 * always written together, and each put is followed by a synchronous commit.
	 */
	private void SaveInsuranceData(boolean chk_flooddamage, boolean chk_insurancedetails, boolean chk_claimdocuments, boolean chk_insurance4, 
			boolean chk_insurance5, boolean chk_insurance6){
		SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_INSURANCE, MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();

		edit.putBoolean(KEY_DAMAGE_RECORDS, chk_flooddamage);
		edit.commit();
		edit.putBoolean(KEY_COMPANY_DETAILS, chk_insurancedetails);
		edit.commit();
		edit.putBoolean(KEY_CLAIM_DOCUMENTS, chk_claimdocuments);
		edit.commit();
		edit.putBoolean(KEY_INSURANCE4, chk_insurance4);
		edit.commit();
		edit.putBoolean(KEY_INSURANCE5, chk_insurance5);
		edit.commit();
		edit.putBoolean(KEY_INSURANCE6, chk_insurance6);
		edit.commit();
	}

	private void LoadInsuranceData(){
		SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_INSURANCE, MODE_PRIVATE);
		Map<String, ?> items = sp.getAll();

		// An empty file, as on first launch, leaves the layout defaults. Otherwise all six keys
		// are read, since SaveInsuranceData always writes all six; each stored Boolean goes
		// through toString, e.g. true → "true" → true.
		if (items.size() > 0) {
			chk_flooddamage.setChecked(Boolean.valueOf(items.get(KEY_DAMAGE_RECORDS).toString()));
			chk_insurancedetails.setChecked(Boolean.valueOf(items.get(KEY_COMPANY_DETAILS).toString()));
			chk_claimdocuments.setChecked(Boolean.valueOf(items.get(KEY_CLAIM_DOCUMENTS).toString()));

			chk_insurance4.setChecked(Boolean.valueOf(items.get(KEY_INSURANCE4).toString()));
			chk_insurance5.setChecked(Boolean.valueOf(items.get(KEY_INSURANCE5).toString()));
			chk_insurance6.setChecked(Boolean.valueOf(items.get(KEY_INSURANCE6).toString()));
		}
	}

	private void UploadDamagesToServer(String JSON) {
		Log.v("MAPPERS", "JSON: "+JSON);
		final String DATA = JSON;
		// The POST runs off the main thread; every UI change goes back through runOnUiThread.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					StringEntity se = new StringEntity(DATA, "UTF-8");
					HttpParams httpParameters = new BasicHttpParams();
					// Sets only the socket read timeout, 10 s; the connection timeout is left at
					// the client default.
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					HttpPost httppost = new HttpPost("https://floodplan-server.example/mappersc/floodplansave.php");
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json");
					httppost.setEntity(se);
					HttpResponse response = httpclient.execute(httppost);
					String responseBody = EntityUtils.toString(response.getEntity());
					// The connection manager is shut down once the body has been read into a
					// string.
					httpclient.getConnectionManager().shutdown();
					Log.v("MAPPERS", "RESPONSE: "+responseBody);
					// Expects a reply shaped like {"mappers":{"dataupload":"successful"}}; any
					// other dataupload value takes the failure branch, case ignored.
					JSONObject jsonRootObject = new JSONObject(responseBody);
					JSONObject jsonRoot = jsonRootObject.getJSONObject("mappers");
					responseFromServer = jsonRoot.getString("dataupload");
					Log.v("MAPPERS", "RESPONSE: "+responseFromServer);
					if (responseFromServer.equalsIgnoreCase("successful")) {
						runOnUiThread(new Runnable() {
							public void run() {
								pd.dismiss();
								// Set before the alert is shown so that its OK button leaves the
								// screen.
								success = true;
								showAlertDialog(getResources().getString(R.string.flood_plan_upload), getResources().getString(R.string.flood_plan_uploaded_successful));
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								pd.dismiss();
								showAlertDialog(getResources().getString(R.string.flood_plan_upload_failed), getResources().getString(R.string.please_try_later));
							}
						});
					}
				} catch (Exception e) {
					// Any exception, including a timeout, non-JSON reply or missing key, ends here
					// with the no-internet message.
					runOnUiThread(new Runnable() {
						public void run() {
							pd.cancel();
							showAlertDialog(getResources().getString(R.string.no_internet), getResources().getString(R.string.no_internet_msg));
						}
					});
				}
			}
		});
		t.start();
	}

	/**
	 * Builds a non-cancelable alert whose OK button is the only way to close it. After a
	 * successful upload, OK clears success and leaves through the in-app back path.
	 */
	private void showAlertDialog(String title, String msg) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(InsuranceActivity.this);
		builder1.setTitle(title);
		builder1.setMessage(msg);
		builder1.setCancelable(false);

		builder1.setNegativeButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						if (success) {
							success = false;
							isBackPressed = true;
							onBackPressed();
						}
					}
				});

		AlertDialog alertBox = builder1.create();
		alertBox.show();
	}
}
