/*
 * Collects a facility report from five spinners and posts it as JSON to a server. When one of four
 * spinners shows the "other" entry, the user can type a free-text value instead. Choosing "other"
 * on the typology, building, ground or vehicle spinner opens AlertDialogOther, which stores the
 * typed text in the matching string field or resets the spinner. The save button validates the
 * form, builds the JSON from spinner text or those fields, and hands it to
 * UploadFacilitiesToServer. That method posts on a new thread and reports the outcome through
 * showAlertDialog on the UI thread; on success it also clears the typed fields.
 */
package com.cyretro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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

public class FacilityActivity extends Activity {
	private Spinner sp_typology, sp_building, sp_ground, sp_number, sp_vehicle;
	private ImageView btn_save, btn_help, btn_back;
	private MappersConfig objMappers;
	private ProgressDialog pd;
	/**
	 * Free-text values typed in the "other" dialog. Each is sent in place of its spinner's text
	 * only while that spinner still shows "other". sp_number has no "other" handling, so its text
	 * is always sent as is.
	 */
	private String typology, buildingType, groundType, vehicleType, number;
	/**
	 * Set only by the on-screen back image; until then the hardware back key does nothing.
	 */
	private boolean isBackPressed = false;
	/**
	 * Written on the upload thread. reason is also filled there before the UI-thread runnable
	 * reads it.
	 */
	private String responseFromServer = "";
	private String reason = "";
	
	@Override
	public void onBackPressed() {
			// Swallows the hardware back key, so the screen closes only through btn_back, which
			// sets the flag first.
			if(isBackPressed == true)
				super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facility);
		
		// The application object must be a MappersConfig, or this cast throws ClassCastException
		// when the screen is created.
		objMappers = (MappersConfig)getApplicationContext();
		
		btn_save = (ImageView)findViewById(R.id.btn_save);
		btn_help = (ImageView)findViewById(R.id.btn_facility_help);
		btn_back = (ImageView)findViewById(R.id.img_back);
		sp_typology = (Spinner)findViewById(R.id.sp_facility1);
		sp_number = (Spinner)findViewById(R.id.sp_facility2);
		sp_building = (Spinner)findViewById(R.id.sp_facility3);
		sp_ground = (Spinner)findViewById(R.id.sp_facility4);
		sp_vehicle = (Spinner)findViewById(R.id.sp_facility5);
		
		// Non-cancelable, so the user cannot dismiss it during an upload. The upload thread closes
		// it with pd.cancel() on every path that follows a reply or an exception.
		pd = new ProgressDialog(this);
		pd.setTitle(getResources().getString(R.string.facility_upload_progress));
		pd.setMessage(getResources().getString(R.string.facility_upload_progress_msg));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);
		
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isBackPressed = true;
				onBackPressed();
			}
		});
		
		((TextView)findViewById(R.id.txt_tab_bar)).setText(getResources().getString(R.string.txt_facilities));
		
		btn_help.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FacilityActivity.this, AboutActivity.class).putExtra("ABOUT", getResources().getString(R.string.about_facilities)));
			}
		});
		
		sp_typology.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					// Compares case-insensitively against the localized "other" label. The title
					// passed here is matched again in AlertDialogOther to pick which field to
					// fill, so the two strings must stay the same.
					if(parent.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.other)))
						AlertDialogOther(getResources().getString(R.string.typology_hazard), getResources().getString(R.string.enter_typology_value));
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
		});
		
		sp_building.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if(parent.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.other)))
						AlertDialogOther(getResources().getString(R.string.building_type), getResources().getString(R.string.enter_building_type));
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
		});
		
		sp_ground.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if(parent.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.other)))
						AlertDialogOther(getResources().getString(R.string.ground_type), getResources().getString(R.string.enter_ground_type));
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
		});
		
		sp_vehicle.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if(parent.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.other)))
						AlertDialogOther(getResources().getString(R.string.vehicle_type), getResources().getString(R.string.enter_vehicle_type));
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
		});
		
		btn_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// validateInput may show its own alert. On false nothing is sent and the progress
				// dialog stays hidden.
				boolean isValidInput = validateInput();
				try{
					if(isValidInput) {
						pd.show();
						
						// If no email was stored, the literal text "null" is sent as loginemail.
						SharedPreferences prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
						String email = prefs.getString("EmailAddress", "null");
						JSONObject holder = new JSONObject();
						JSONObject jsonFacility = new JSONObject();
						
						jsonFacility.put("loginemail", email);
						
						// For each typed spinner, "other" means the text from AlertDialogOther is
						// sent. If the user cancelled that dialog, the spinner was moved to
						// position 0, so its own text goes instead.
						if(sp_typology.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.other)))
							jsonFacility.put("Typology", typology);
						else
							jsonFacility.put("Typology", sp_typology.getSelectedItem().toString());
						jsonFacility.put("Number", sp_number.getSelectedItem().toString());
						
						if(sp_building.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.other)))
							jsonFacility.put("TypeOfBuilding", buildingType);
						else
							jsonFacility.put("TypeOfBuilding", sp_building.getSelectedItem().toString());
						
						if(sp_ground.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.other)))
							jsonFacility.put("GroundType", groundType);
						else
							jsonFacility.put("GroundType", sp_ground.getSelectedItem().toString());
						
						
						if(sp_vehicle.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.other)))
							jsonFacility.put("VehicleType", vehicleType);
						else
							jsonFacility.put("VehicleType", sp_vehicle.getSelectedItem().toString());
						
						// All fields are nested under one key, e.g.
						// {"mappers":{"loginemail":...,"Typology":...,"Number":...,"TypeOfBuilding":...,"GroundType":...,"VehicleType":...}}.
						holder.put("mappers", jsonFacility);
						
						UploadFacilitiesToServer(holder.toString());
					}
				}
				catch(Exception ex) {
					// A JSONException or a null selection is only logged; the user sees no
					// message.
					Log.v("Corvin", "Exception: " + ex.toString());
				}
			}

			
		});
	}
	
	/**
	 * Rejects the form only when the typology spinner still shows the typology_hazard label, which
	 * acts as its prompt entry. Any exception during the check is ignored, and the input then
	 * counts as valid.
	 */
	private boolean validateInput() {
		boolean isvalid = true;
		
		try {
			if(sp_typology.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.typology_hazard))) {
				showAlertDialog(getResources().getString(R.string.typology_missing), getResources().getString(R.string.typology_missing_msg));
				return false;
			}
		} catch(Exception ex) {
			
		}
		return isvalid;
	}
	
	/**
	 * Runs the HTTP post on a new background thread so the network call stays off the UI thread;
	 * this method returns at once after start().
	 */
	public void UploadFacilitiesToServer(final String JSON) {
		Log.v("MAPPERS", "JSON: " + JSON);
		Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						StringEntity se = new StringEntity(JSON);
						// socket timeout in milliseconds
						HttpParams httpParameters = new BasicHttpParams();
						// 10000 ms limits how long the client waits for data on the socket. No
						// connection timeout is set here.
						int timeoutSocket = 10000;
						HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
						HttpClient httpClient = new DefaultHttpClient(httpParameters);
						HttpPost httpPost = new HttpPost("https://facilities-server.example/mappersv/facilities.php");
						httpPost.setHeader("Accept", "application/json");
						httpPost.setHeader("Content-type", "application/json");
						httpPost.setEntity(se);
					    HttpResponse response = httpClient.execute(httpPost);
					    String responseBody = EntityUtils.toString(response.getEntity());
					    Log.v("MAPPERS", "RESPONSE: " + responseBody);
					    
					    JSONObject responseObj = new JSONObject(responseBody);
					    // The reply must hold mappers.dataupload. A missing key or a non-JSON body
					    // throws and lands in the catch below, which shows the no-internet alert.
					    responseFromServer = responseObj.getJSONObject("mappers").getString("dataupload");
					    
					    Log.v("MAPPERS", "RESPONSE: " + responseFromServer);
					    pd.cancel();
					    // A dataupload value other than "successful" or "failed" closes the
					    // progress dialog and shows no message.
					    if(responseFromServer.equalsIgnoreCase("successful")) {
					    	runOnUiThread(new Runnable() {
					    		public void run() {
					    			showAlertDialog(getResources().getString(R.string.facility_upload_successful), getResources().getString(R.string.facility_upload_successful_msg));
					    			// Clears the typed values so a later save does not reuse them;
					    			// the spinner selections are left as they are.
					    			typology = "";
					    			buildingType = "";
					    			groundType = "";
					    			vehicleType = "";
					    		}
					    	});
					    } else if(responseFromServer.equalsIgnoreCase("failed")) {
					    	// optString returns "" when reason is absent, so the message then ends
					    	// with a bare trailing space.
					    	reason = responseObj.getJSONObject("mappers").optString("reason");
					    	runOnUiThread(new Runnable() {
					    		public void run() {
					    			showAlertDialog(getResources().getString(R.string.facility_upload_failed), getResources().getString(R.string.facility_upload_failed_msg) + " " + reason);
					    		}
					    	});
					    }
					}
					catch(Exception ex) {
						// Every exception, including timeouts, HTTP errors and unreadable JSON, is
						// reported with the same no-internet message.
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
	 * Shows a single-button modal alert that the back key cannot dismiss; only the OK button
	 * closes it.
	 */
	private void showAlertDialog(String title, String msg) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setTitle(title);
		builder1.setMessage(msg);
		builder1.setCancelable(false);
		builder1.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { 
				dialog.cancel();
			}
		});
		AlertDialog alertBox = builder1.create();
		alertBox.show();
	}
	
	/**
	 * Builds a full-width text-input dialog. The title string decides which of the four fields OK
	 * fills or Cancel clears. A title matching none of the four leaves every field untouched, and
	 * OK then does nothing.
	 */
	private void AlertDialogOther(final String title, String alertMessage) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_other);
		dialog.setTitle(title);
		TextView tv = (TextView) dialog.findViewById(R.id.txt_msg);
		tv.setText(alertMessage);
		final EditText et = (EditText)dialog.findViewById(R.id.edit_other);
		Button btnOk = (Button)dialog.findViewById(R.id.btn_ok);
		Button btnCancel = (Button)dialog.findViewById(R.id.btn_cancel);
		
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(title.equalsIgnoreCase(getResources().getString(R.string.typology_hazard))) {
					// Empty input keeps the dialog open and shows a toast instead of saving.
					if(!et.getText().toString().equalsIgnoreCase("")) {
						typology = et.getText().toString();
						dialog.cancel();
					}
					else
						Toast.makeText(FacilityActivity.this, getResources().getString(R.string.enter_typology_value), Toast.LENGTH_SHORT).show();
				}
				else if(title.equalsIgnoreCase(getResources().getString(R.string.building_type))) {
					if(!et.getText().toString().equalsIgnoreCase("")) {
						buildingType = et.getText().toString();
						dialog.cancel();
					}
					else
						Toast.makeText(FacilityActivity.this, getResources().getString(R.string.enter_building_type), Toast.LENGTH_SHORT).show();
				}
				else if(title.equalsIgnoreCase(getResources().getString(R.string.ground_type))) {
					if(!et.getText().toString().equalsIgnoreCase("")) {
						groundType = et.getText().toString();
						dialog.cancel();
					}
					else
						Toast.makeText(FacilityActivity.this, getResources().getString(R.string.enter_ground_type), Toast.LENGTH_SHORT).show();
				}
				else if(title.equalsIgnoreCase(getResources().getString(R.string.vehicle_type))) {
					if(!et.getText().toString().equalsIgnoreCase("")) {
						vehicleType = et.getText().toString();
						dialog.cancel();
					}
					else
						Toast.makeText(FacilityActivity.this, getResources().getString(R.string.enter_vehicle_type), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(title.equalsIgnoreCase(getResources().getString(R.string.typology_hazard))) {
					// Moving the spinner to position 0 takes it off "other", so the save path
					// sends that entry's text instead of a typed value.
					sp_typology.setSelection(0, false);
					typology = "";
				}
				else if(title.equalsIgnoreCase(getResources().getString(R.string.building_type))) {
					sp_building.setSelection(0, false);
					buildingType = "";
				}
				else if(title.equalsIgnoreCase(getResources().getString(R.string.ground_type))) {
					sp_ground.setSelection(0, false);
					groundType = "";
				}
				else if(title.equalsIgnoreCase(getResources().getString(R.string.vehicle_type))) {
					sp_vehicle.setSelection(0, false);
					vehicleType = "";
				}
				dialog.cancel();
			}
		});
		
		// Copies the dialog window's current attributes, then widens them to the full screen width
		// while keeping the height fitted to the content.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	    lp.copyFrom(dialog.getWindow().getAttributes());
	    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    dialog.show();
	    dialog.getWindow().setAttributes(lp);
	}
}
