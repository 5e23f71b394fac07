/*
 * A screen where the user marks themselves as under threat or not, and switches an "active" status
 * on or off; the status is sent to a server together with the device location. onCreate restores
 * two string flags from SharedPreferences: "isThreat" in the "threat" file and "isActive" in the
 * "checkActive" file. On first run it seeds both with "false", then sets the radio buttons and the
 * switch image from them. Tapping the switch reads a location through getLocation, then starts two
 * background requests: a GET notification from gcmPush and a JSON POST from ActivateUser. Only a
 * reply to the POST whose dataupload is "successful" flips the stored active flag and the switch
 * image, through runOnUiThread. The isActive field mirrors the stored flag and decides the code
 * sent: "0" when already active, otherwise "1" for threat or "2" for not threat.
 */
package com.cyretro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cyretro.R;
import com.cyretro.util.MappersConfig;

import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Implementing LocationListener lets getLocation register this activity with
 * requestLocationUpdates. Its callbacks at the end are empty, so coordinates only ever come from
 * getLastKnownLocation.
 */
public class ThreatActivity extends Activity implements LocationListener{

	/**
	 * Non-cancelable spinner shown while a status update is in flight. It is cancelled by
	 * ActivateUser on every outcome, or by the click handler when no location is found.
	 */
	private ProgressDialog pd;
	private ImageView btn_activate,btn_back,btn_help;
	private RadioButton rd_isthreat,rd_isnotthreat;	
	private MappersConfig objMappers;
	/**
	 * In-memory copy of the "checkActive"/"isActive" preference. It is set in onCreate and re-read
	 * from the preference after each successful server update.
	 */
	private	boolean isActive = false;
	/**
	 * Stays false until the on-screen back image is tapped, and gates onBackPressed.
	 */
	private boolean isBackPressed = false;
	/**
	 * The latitude and longitude fields are written by getLocation only when it finds a cached
	 * fix. The click handler sends these fields rather than reading the returned Location.
	 */
	double longitude;
	double latitude;
	String email;

	/**
	 * The Enable button opens the system location settings; Cancel only closes the dialog and the
	 * screen stays usable. The dialog cannot be dismissed by tapping outside it or by pressing
	 * back.
	 */
	private void buildAlertMessageNoGps() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.gps_disabled))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.enable), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();

			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The hardware back key does nothing until btn_back has set isBackPressed. After that, both
	 * the key and the image close the screen normally.
	 */
	public void onBackPressed(){

		if(isBackPressed){
			super.onBackPressed();
		}
	}

	/**
	 * getLocation registers this activity for updates from one or both providers. Removing the
	 * updates here stops the LocationManager from calling it after it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_threat);

		//Initialize button and other view
		btn_activate = (ImageView) findViewById(R.id.btn_activate);
		btn_help = (ImageView) findViewById(R.id.btn_threat_help);
		btn_back = (ImageView) findViewById(R.id.img_back);
		rd_isthreat = (RadioButton) findViewById(R.id.rd_isthreat);
		rd_isnotthreat = (RadioButton) findViewById(R.id.rd_isnotthreat);		
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);
		objMappers = (MappersConfig) getApplicationContext();
		SharedPreferences sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
		// If no address was ever saved, email becomes an empty string. It is then sent as
		// loginemail and as the "from" parameter.
		email = sp.getString("EmailAddress", "");

		//Read saved threat state
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("threat", MODE_PRIVATE);
		// The flag is stored as the string "true" or "false", not as a boolean.
		String isThreat = prefs.getString("isThreat", null);

		//Check if GPS is enabled 
		final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
			buildAlertMessageNoGps();
		}
		
		//First time app installed 
		if(isThreat==null){
			SharedPreferences threatPref = getApplicationContext().getSharedPreferences("threat", MODE_PRIVATE);
			SharedPreferences.Editor editor = threatPref.edit();
			editor.putString("isThreat", "false"); 
			editor.commit();

			isThreat = prefs.getString("isThreat", null);
		}
		Log.v("Kestrel", "isThreat: "+isThreat);
		// Any stored value other than "false" (ignoring case) selects the threat button, so
		// exactly one button starts checked.
		if(isThreat.equalsIgnoreCase("false"))	{
			rd_isnotthreat.setChecked(true);			
		}
		else{	
			rd_isthreat.setChecked(true);			
		}	

		//Check isActive status from the SharedPreferences 	
		SharedPreferences prefs1 = getApplicationContext().getSharedPreferences("checkActive", MODE_PRIVATE);
		String isPrefActive = prefs1.getString("isActive", null);
		Log.v("Kestrel", "isPrefActive: "+isPrefActive);
		
		// Same first-run seeding as for isThreat, so that isPrefActive is non-null below.
		if(isPrefActive==null){
			SharedPreferences isActivePref = getApplicationContext().getSharedPreferences("checkActive", MODE_PRIVATE);
			SharedPreferences.Editor editor = isActivePref.edit();
			editor.putString("isActive", "false"); 
			editor.commit();

			isPrefActive = prefs1.getString("isActive", null);
		}
		
		//Update UI according to isActive status 
		if(isPrefActive.equalsIgnoreCase("false"))				
		{
			isActive = false;
			btn_activate.setImageDrawable(getResources().getDrawable(R.drawable.notactiveswitchstate));
		}			
		else		
		{
			isActive = true;
			btn_activate.setImageDrawable(getResources().getDrawable(R.drawable.activeswitchstate));
		}

		// Each radio button saves its choice as soon as it is tapped. The selection therefore
		// survives restarts even if no status is ever sent.
		rd_isnotthreat.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				rd_isnotthreat.setChecked(true);

				SharedPreferences threatPref = getApplicationContext().getSharedPreferences("threat", MODE_PRIVATE);
				SharedPreferences.Editor editor = threatPref.edit();
				editor.putString("isThreat", "false"); 
				editor.commit();
			}
		});

		rd_isthreat.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				rd_isthreat.setChecked(true);
				SharedPreferences threatPref = getApplicationContext().getSharedPreferences("threat", MODE_PRIVATE);

				SharedPreferences.Editor editor = threatPref.edit();
				editor.putString("isThreat", "true"); 
				editor.commit();
			}
		});


		//Override navigation bar back button
		btn_back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				isBackPressed = true;
				onBackPressed();
			}
		});

		//Update navigation bar title
		TextView txt_tab_bar = (TextView) findViewById(R.id.txt_tab_bar);
		txt_tab_bar.setText(getResources().getString(R.string.txt_threat));

		//OnClickListener for isActive button 
		btn_activate.setOnClickListener(new View.OnClickListener() {		    
			// Click flow: show the spinner, get a location, build the JSON, then fire gcmPush and
			// ActivateUser on separate threads. Neither request waits for the other.
			public void onClick(View v) {
				pd.setTitle(getResources().getString(R.string.updating_status));
				pd.setMessage(getResources().getString(R.string.updating_status_msg));
				pd.show();

				// Besides returning the fix, this call updates the latitude and longitude fields
				// used in the JSON below.
				Location location = getLocation(); 

				if(location!=null){
					Log.v("ARK", "Location: "+location.getLatitude()+" "+location.getLongitude());
					// When already active, the radio buttons are ignored and "0" is sent. A
					// successful reply then turns the stored flag to "false".
					if(isActive){
						try {
							JSONObject holder = new JSONObject();
							JSONObject jsonRegister = new JSONObject();
							jsonRegister.put("loginemail", email);							
							final String JSON;						
							// The body takes the shape
							// {"mappers":{"loginemail":…,"latitude":…,"longitude":…,"isactive":"0"}}.
							jsonRegister.put("latitude", latitude);		

							jsonRegister.put("longitude", longitude);						
							jsonRegister.put("isactive", "0");	

							holder.put("mappers", jsonRegister);
							JSON = holder.toString();						

							gcmPush(email,String.valueOf(latitude),String.valueOf(longitude),"0");						

							ActivateUser(JSON);
						} catch (Exception e) {}
					}
					else{
						try {
							JSONObject holder = new JSONObject();
							JSONObject jsonRegister = new JSONObject();
							jsonRegister.put("loginemail", email);							
							final String JSON;
							
							jsonRegister.put("latitude", latitude);		

							jsonRegister.put("longitude", longitude);		
							// onCreate always checks one of the two buttons, so exactly one of
							// these branches sets isactive. For example, threat checked gives
							// "isactive":"1" and push code "1".
							if(rd_isthreat.isChecked()){							
								jsonRegister.put("isactive", "1");		
							}						
							if(rd_isnotthreat.isChecked()){							
								jsonRegister.put("isactive", "2");		
							}					

							holder.put("mappers", jsonRegister);
							JSON = holder.toString();
							
							if(rd_isthreat.isChecked()){	
								gcmPush(email,String.valueOf(latitude),String.valueOf(longitude),"1");
							}
							if(rd_isnotthreat.isChecked()){	
								gcmPush(email,String.valueOf(latitude),String.valueOf(longitude),"2");
							}

							ActivateUser(JSON);
						} catch (Exception e) {}
					}
				}


				else{
					// With no fix, the spinner is hidden and a message shown. Nothing is sent, and
					// neither the stored flag nor the switch changes.
					pd.cancel();
					AlertDialog.Builder builder = new AlertDialog.Builder(ThreatActivity.this);
					builder.setMessage(getResources().getString(R.string.unable_gps))
					.setCancelable(false)					
					.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
					final AlertDialog alert = builder.create();
					alert.show();

				}
			}

		});

		//OnClickListener for help button
		btn_help.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {	
				Intent i = new Intent(ThreatActivity.this,AboutActivity.class);
				i.putExtra("ABOUT",getResources().getString(R.string.about_threat_of_life));
				startActivity(i);
			}
		});

	}

	/**
	 * Returns the network provider's last known location when the network provider is enabled and
	 * has one. Only otherwise does it query GPS. It returns null when both providers are disabled
	 * or neither has a cached fix. Example: network enabled with no cached fix, and GPS enabled
	 * with a cached fix, returns the GPS fix. Each provider it queries also gets this activity
	 * registered for updates every 30000 ms or 1 m.
	 */
	public Location getLocation() 
	{
		Location location = null;
		try 
		{
			LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			// getting GPS status
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// getting network status
			boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (!isGPSEnabled && !isNetworkEnabled) 
			{
			} 
			else 
			{
				if (isNetworkEnabled) 
				{
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 1, this);
					Log.d("Network", "Network Enabled");
					if (locationManager != null) 
					{
						location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if (location != null) 
						{
							latitude = location.getLatitude();
							longitude = location.getLongitude();
						}
					}
				}
				// If GPS enabled, get latitude/longitude using GPS Services
				if (isGPSEnabled) 
				{
					if (location == null) 
					{
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 1, this);
						Log.d("GPS", "GPS Enabled");
						if (locationManager != null) 
						{
							location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (location != null) 
							{
								latitude = location.getLatitude();
								longitude = location.getLongitude();
							}
						}
					}
				}
			}

		} 
		catch (Exception e) 
		{
			// Any exception is logged, and the location found before it (possibly null) is
			// returned.
			Log.v("ARK", "Exception in get location "+e.toString()); 
		}

		return location;
	}
	
	private void gcmPush(final String login,final String latitude,final String longitude, final String isActive){
		Thread t = new Thread(new Runnable() {
			@SuppressWarnings("deprecation")
			public void run() {
				try {
					HttpParams httpParameters = new BasicHttpParams();
					// Only the socket read timeout is set to 10 s. The response and any error are
					// only logged and never shown to the user.
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

					HttpClient httpclient = new DefaultHttpClient(httpParameters);

					HttpGet httpget = new HttpGet();
					URI website = new URI("https://appserver.example/notificationplatform/mappersgcm.php?push=1&from="+URLEncoder.encode(email, "UTF-8")+"&message="+URLEncoder.encode(login+":"+latitude+":"+longitude+":"+isActive, "UTF-8"));
					httpget.setURI(website);

					// Execute HTTP Get Request
					HttpResponse response = httpclient.execute(httpget);
					String responseBody = EntityUtils.toString(response.getEntity());
					Log.v("Kestrel", "GCM RESPONSE: "+responseBody);
				} 
				catch (Exception e) {
					Log.v("Kestrel", "GCM Exception: "+e.toString());
				}
			}
		});

		t.start();
	}

	/**
	 * Posts the JSON on a new thread and reads mappers.dataupload from the reply. A value of
	 * "successful" (any case) toggles the stored active flag; any other value leaves the state
	 * unchanged.
	 */
	private void ActivateUser(final String JSON){
		Log.v("Kestrel", "Activate JSON: "+ JSON);
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					StringEntity se = new StringEntity(JSON);
					//sets the post request as the resulting string
					HttpParams httpParameters = new BasicHttpParams();					
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

					HttpClient httpclient = new DefaultHttpClient(httpParameters);

					HttpPost httppost = new HttpPost("https://appserver.example/mappersv/activeuser.php");
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json");
					httppost.setEntity(se);

					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);

					String responseBody = EntityUtils.toString(response.getEntity());
					Log.v("Kestrel", "Threat RESPONSE: "+responseBody);

					// The spinner is closed as soon as the body arrives, before parsing, so it
					// also closes when parsing then fails.
					pd.cancel();					

					//Parse response
					JSONObject obj = new JSONObject(responseBody);
					JSONObject obj1 = obj.getJSONObject("mappers");
					final String responseFromServer = obj1.getString("dataupload");
					Log.v("Kestrel", "RESPONSE: "+responseFromServer);
					if(responseFromServer.equalsIgnoreCase("successful")){
						runOnUiThread(new Runnable() {
							public void run() {

								Toast.makeText(ThreatActivity.this, getResources().getString(R.string.status_updated), Toast.LENGTH_LONG).show();

								// The first branch changes only the preference, not the field.
								// isActive is therefore unchanged when the second check runs, and
								// exactly one of the two branches executes.
								if(!isActive){	
									SharedPreferences isActivePref = getApplicationContext().getSharedPreferences("checkActive", MODE_PRIVATE);
									SharedPreferences.Editor editor = isActivePref.edit();
									editor.putString("isActive", "true"); 
									editor.commit();

									btn_activate.setImageDrawable(getResources().getDrawable(R.drawable.activeswitchstate));
									Log.v("Kestrel", "isActive False");
								}
								if(isActive){
									SharedPreferences isActivePref = getApplicationContext().getSharedPreferences("checkActive", MODE_PRIVATE);
									SharedPreferences.Editor editor = isActivePref.edit();
									editor.putString("isActive", "false"); 
									editor.commit();
									btn_activate.setImageDrawable(getResources().getDrawable(R.drawable.notactiveswitchstate));
									Log.v("Kestrel", "isActive True");
								}

								// Checking isActive status from SharedPreferences to update activateFlag locally
								String isActivePref = getApplicationContext().getSharedPreferences("checkActive", MODE_PRIVATE).getString("isActive", null);
								if(isActivePref.equalsIgnoreCase("false")){
									isActive = false;
								}
								else{
									isActive = true;
								}
							}
						});
					}
					else{
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(ThreatActivity.this,getResources().getString(R.string.status_failed), Toast.LENGTH_LONG).show();

								// On failure the current state is kept, and the switch image is
								// reapplied to match it.
								if(!isActive){					
									isActive = false;
									btn_activate.setImageDrawable(getResources().getDrawable(R.drawable.notactiveswitchstate));
								}
								else{
									isActive = true;
									btn_activate.setImageDrawable(getResources().getDrawable(R.drawable.activeswitchstate));
								}
							}
						});
					}
				}

				catch (Exception e) {					

					// This handler catches network errors, a non-JSON reply and a reply missing
					// "mappers" or "dataupload". It closes the spinner and shows a connectivity
					// message, leaving both flag and switch as they were.
					pd.cancel();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(ThreatActivity.this,getResources().getString(R.string.connectivity_lost), Toast.LENGTH_LONG).show();
						}
					});

				}

			}
		});

		t.start();
	}

	/**
	 * If GPS is off, shows a toast and opens the location settings. Otherwise, registers a
	 * MyLocationListener on the network provider with a 5000 ms and 10 m interval.
	 */
	private void checkIfGPSIsOn() {				

		LocationManager mlocManager = (LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE );
		boolean enabled = mlocManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
		Log.v("Kestrel", "Enabled: "+enabled);
		if  (!enabled) { 						
			Toast.makeText(this, getResources().getString(R.string.turn_on_gps), Toast.LENGTH_LONG).show();
			Intent iGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(iGPS);
		}else{
			LocationListener mlocListener = new MyLocationListener();
			mlocManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 5000, 10, mlocListener);
		} 
	}

	/**
	 * Only logs each received fix; its other callbacks do nothing.
	 */
	private class MyLocationListener implements LocationListener{
		public void onLocationChanged(Location loc)
		{			

			String Longitude = "Longitude: " +loc.getLongitude();			
			String Latitude = "Latitude: " +loc.getLatitude();
			Log.v("Kestrel", "Lat: "+Latitude+" Lon: "+Longitude);
		}
		public void onProviderDisabled(String provider){

		}

		public void onProviderEnabled(String provider) {

		}
		public void onStatusChanged(String provider, int status, Bundle extras){

		}
	}

	/**
	 * Fixes delivered here are discarded; getLocation relies only on cached last-known locations.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}


}
