/*
 * Shows other users' reported positions as coloured markers on a map and keeps them current. On
 * creation it reads the user's stored email, starts a background HTTP fetch of the full list, and
 * registers a local broadcast receiver for single-user updates. Both paths fill the shared locMap
 * (volunteer number to position) and locArray (the points used to fit the camera). The worker
 * thread never touches these directly; it posts every change to the UI thread. Status 1 gets a red
 * marker and status 2 a green one; other statuses are stored but not drawn.
 */
package com.cyretro.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyretro.R;
import com.cyretro.util.GPSTracker;
import com.cyretro.util.LocationMap;
import com.cyretro.util.MappersConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PriorityMapsActivity extends FragmentActivity {
	
	private ImageView 			btn_back;
	private GoogleMap 			mMap;
	/**
	 * The hardware back key is ignored; leaving the screen only works through the on-screen back
	 * image, which sets this flag first.
	 */
	private	boolean				isBackPressed = false;
	private	MappersConfig		objMappers;
	private	String				emailFromPrefs;
	
	/**
	 * Holds one point per stored entry whatever its status, so undrawn entries still widen the
	 * camera bounds.
	 */
	ArrayList<LatLng> locArray = new ArrayList<LatLng>();
	
	private Handler 			handler = new Handler();
	/**
	 * Keyed by volunteer number string, so a later update for the same number replaces the earlier
	 * position instead of adding a second one.
	 */
	Map 						locMap = new HashMap();
	/**
	 * Set once the map has finished loading; the receiver waits for it before fitting the camera,
	 * because a bounds-with-padding camera update needs the map to have been laid out.
	 */
	boolean						hasMapLoaded = false;
	
	@Override
    public void onBackPressed() {
		if(isBackPressed){
			// Unregistering before finishing stops further broadcasts from reaching this activity
			// while it closes.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
			super.onBackPressed();
		}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_warning_maps);
		
		TextView txtVu = (TextView)findViewById(R.id.txt_tab_bar);
		txtVu.setText("Priority Map");
		
		btn_back = (ImageView)findViewById(R.id.img_back);
		
		objMappers = (MappersConfig)getApplicationContext();
		SharedPreferences	prefs = getSharedPreferences("UserInfo",MODE_PRIVATE);
		emailFromPrefs =	prefs.getString("EmailAddress", "");
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isBackPressed = true;
				onBackPressed();
			}
		});
		
		// The fetch starts before mMap is assigned. This works because its UI-thread runnables
		// cannot run until onCreate returns, and each one checks mMap for null when it runs.
		getActiveUsers();
		
		final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		// Only warns: the map still loads with GPS off, and the dialog offers a shortcut to the
		// location settings.
		if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) { 
		    buildAlertMessageNoGps();
		}
		
		setUpMapIfNeeded();
		
		// Only broadcasts with the action "mappersv" reach the receiver; each carries one user's
		// update.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("mappersv"));
		
		// Without a map no load callback is set, so hasMapLoaded stays false and the camera is
		// never fitted.
		if(mMap == null)
			return;
		mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			
			@Override
			public void onMapLoaded() {
				// Fits the camera around every point known so far with 120 px padding; for
				// example, two points give the smallest box holding both. If the fetch hasn't
				// finished the list may be empty, and then only later broadcasts move the camera.
				hasMapLoaded = true;
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				
				for (int i = 0; i < locArray.size(); i++) {
		            builder.include(locArray.get(i));
		        }
				
				if(locArray.size()>0){
					LatLngBounds bounds = builder.build();
					mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
							bounds, 120));
				}
			}
		});
	}
	
	private	void	getActiveUsers(){
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					HttpParams httpParameters = new BasicHttpParams();
					
					// Read timeout of 10000 ms; no connect timeout is set.
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					HttpGet	httpget = new HttpGet();

					URI website = new URI("http://mapservice.example/mappersv/volunteerprofile.php");
					httpget.setURI(website);
					
					HttpResponse response = httpclient.execute(httpget);
					
					String responseBody = EntityUtils.toString(response.getEntity());
					Log.v("Tarlow","Active RESPONSE: "+responseBody);
					
					try{
						JSONObject reader = new JSONObject(responseBody);
						// Expects
						// {"mappers":[{"volunteerno","loginemail","latitude","longitude","isActive"},...]}.
						// A missing key or unparsable number ends the loop at that entry, but
						// entries already posted stay.
						JSONArray temp = reader.getJSONArray("mappers");
						Log.v("Tarlow","Temp: "+temp.length());
						
						for(int i=0;i<temp.length();i++){
							JSONObject c = temp.getJSONObject(i);
							 
				            // Storing each json item in variable
				            final String volunteerNo = c.getString("volunteerno");	            	
				            String username = c.getString("loginemail");
				            final String latitude = c.getString("latitude");
				            final String longitude = c.getString("longitude");	
				            String isActive = c.getString("isActive");
				            
				            // Skips the signed-in user's own entry by comparing emails
				            // case-insensitively.
				            if(!emailFromPrefs.equalsIgnoreCase(username)){
				            	Log.v("Tarlow","Loc Names: "+username);
					            final LocationMap location = new LocationMap(Double.valueOf(latitude),Double.valueOf(longitude),Integer.valueOf(isActive));
					            // The list changes are posted to the UI thread so they are
					            // serialised with the receiver and the load callback, which also
					            // run there.
					            runOnUiThread(new Runnable() {
									@Override
									public void run() {
										locMap.put(volunteerNo, location);
										locArray.add(new LatLng(location.getLatitude(), location.getLongitude()));
									}
								});
					            
					            // isActive picks the colour: for example, "1" gives a red marker
					            // and "2" a green one. Any other value is still added to locMap
					            // and locArray above.
					            if(Integer.valueOf(isActive)==1){
					            	runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if(mMap == null)
												return;
											mMap.addMarker(new MarkerOptions()
									        	.position(new LatLng(Double.valueOf(latitude),Double.valueOf(longitude)))
										        .title(volunteerNo).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
										}
									});
					            	
					            }else if(Integer.valueOf(isActive)==2){
					            	runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if(mMap == null)
												return;
											mMap.addMarker(new MarkerOptions()
									        	.position(new LatLng(Double.valueOf(latitude),Double.valueOf(longitude)))
										        .title(volunteerNo).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
										}
									});
					            }
				            }
						}
					}catch(Exception ex){
						Log.v("Tarlow","Exception: "+ex.toString());
					}

				}catch(Exception ex){
					// Network or URI errors are only logged; the map then shows only entries that
					// arrive by broadcast.
					Log.v("Tarlow","GCM Exception: "+ex.toString());
				}
			}
		});
		t.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
	
	private void buildAlertMessageNoGps() {
        // The dialog can't be dismissed by touching outside it; Enable opens the system location
        // settings and Cancel just closes it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.gps_disabled))
               .setCancelable(false)
               .setPositiveButton(getResources().getString(R.string.enable), new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                       startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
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
	
	private void checkIfGPSIsOn(){
		final LocationManager manager = (LocationManager)this.getBaseContext().getSystemService( Context.LOCATION_SERVICE );
		boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Log.v("Tarlow","Enabled: "+enabled);
		if(!enabled)
		{
			Toast.makeText(PriorityMapsActivity.this, getResources().getString(R.string.turn_on_gps), Toast.LENGTH_LONG).show();
			Intent myIntent =	new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(myIntent);
		}
	}
	
	/**
	 * getMap can return null, in which case setUpMap is skipped and mMap stays null, which the
	 * later null checks allow for.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}
	
	private void setUpMap() {
		// Turns on the map's own my-location layer.
		mMap.setMyLocationEnabled(true);
		
		final GPSTracker gps = new GPSTracker(this);
		
		if(gps.canGetLocation()){
			LatLng latLng = new LatLng(gps.getLatitude(), gps.getLongitude());
		}
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	    	try{
	    		String message = intent.getStringExtra("message");
	            Log.v("Tarlow","Got message: " + message);
	            
	            if(message!= null){
	            	String[] messages =	message.split(":");
	            	final String volunteerNo = messages[0];
	            	final String name = messages[1];
	            	
	            	Log.v("Tarlow","Name: " + name);
	            	
	            	final double getlatitude =	Double.valueOf(messages[2]);
	            	final double getlongitude =	Double.valueOf(messages[3]);
	            	final int getActive =	Integer.valueOf(messages[4]);
	            	
	            	try{
	            		// Removing first means an update naming the signed-in user deletes that
	            		// volunteer number's entry without adding it back.
	            		locMap.remove(volunteerNo);
		            }catch(Exception ex){ }
	            	
	            	if(!emailFromPrefs.equalsIgnoreCase(name)){
	            		locMap.put(volunteerNo, new LocationMap(getlatitude, getlongitude, getActive));
	            	}
	            	
	            	// Both the bounds list and every marker are cleared, so the loop below
	            	// rebuilds them in full from locMap.
	            	locArray.clear();
	            	mMap.clear();
            		for(final Object variableName : locMap.keySet() )
	            	{
	            		Log.v("Tarlow","Variable Name: " + variableName);
	            		
	            		final LocationMap	locationMap =	(LocationMap) locMap.get(variableName);
	            		locArray.add(new LatLng(locationMap.getLatitude(),locationMap.getLongitude()));
	            		
	            		if(locationMap.getActive()==1){
	            			// onReceive already runs on the main thread, so runOnUiThread runs
	            			// each marker addition at once, inside the loop.
	            			runOnUiThread(new Runnable() {
		            			@Override
		        				public void run() {
		            				mMap.addMarker(new MarkerOptions()
	            		    		.position(new LatLng(locationMap.getLatitude(),locationMap.getLongitude()))
		            			    .title((String)variableName).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
		        				}
		        			});
	            			
	            		}else if(locationMap.getActive()==2){
	            			runOnUiThread(new Runnable() {
		            			@Override
		        				public void run() {
		            				mMap.addMarker(new MarkerOptions()
	            		    		.position(new LatLng(locationMap.getLatitude(),locationMap.getLongitude()))
		            			    .title((String)variableName).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
		        				}
		        			});
	            		}
	            	}
            		
            		// The camera is re-fitted after every update, but only once the load callback
            		// has marked the map laid out.
            		if(hasMapLoaded){
            			LatLngBounds.Builder builder = new LatLngBounds.Builder();
    	        		
    	                for (int i = 0; i < locArray.size(); i++) {
    	                    builder.include(locArray.get(i));
    	                }
    	                
    	                if(locArray.size() > 0){
    	                	LatLngBounds bounds = builder.build();
    	                	mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 120));
    	                }
            		}
	            }
	    	}catch(Exception ex){
	    		
	    	}
	    }
	};
	
}
