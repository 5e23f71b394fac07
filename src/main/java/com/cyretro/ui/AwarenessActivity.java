/*
 * Presents three expandable flood-awareness groups (before, during and after a flood), each with
 * one descriptive child, and lets the user go back to the warning screen or upload a flood plan.
 * The Next button shows a blocking spinner, builds JSON from the application object and posts it
 * on a worker thread. That thread reports back through runOnUiThread, dismissing the spinner and
 * showing an alert. A success sets a shared flag that the alert's OK button reads to move on to
 * the insurance screen. The hardware back key does nothing unless the on-screen back image set
 * isBackPressed first.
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
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyretro.R;
import com.cyretro.util.MappersConfig;

import java.util.ArrayList;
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

public class AwarenessActivity extends Activity{
	
	/**
	 * Names of three SharedPreferences files read by PopulateUI, which checks only whether each
	 * holds any entries.
	 */
	private static final String PREFS_FILE_NAME_BEFORE_FLOOD_CHECKS="BeforeFloodChecks";
	private static final String PREFS_FILE_NAME_DURING_FLOOD_RULES="DuringFloodRules";
	private static final String PREFS_FILE_NAME_AFTER_FLOODING_RULES="AfterFloodingRules";
	
	private static final String KEY_PREPARE_DRINKING_BOTTLES="DrinkingBottles";
	private static final String KEY_PREPARE_PLASTIC_BOTTLES_SINKS="PlasticBottles";
	private static final String KEY_PREPAREDNESS_KIT="PreparednessKit";
	private static final String KEY_STAY_CONNECTED="StayConnected";
	private static final String KEY_UNSTABLE_EQUIPMENT="UnstableEquipment";
	private static final String KEY_CAR_FULL_TANK="FullTankCar";
	private static final String KEY_HIGHER_GROUNDS="HigherGrounds";
	private static final String KEY_TURN_OFF_POWER="TurnPowerOff";
	
	private ExpandableListView ExpandListAwareness;
	private ArrayList<GroupListItem> ExpListAwarenessItems;
	private AwarenessExpandableListAdapter ExpAwarenessAdapter;
	private ImageView btn_next, btn_previous, btn_back;
	/**
	 * The sublist flags are set per group by PopulateUI. isBackPressed gates onBackPressed so that
	 * only the on-screen back image can leave.
	 */
	private boolean sublist1 = false,sublist2 = false,sublist3 = false, isBackPressed = false;
	
	/**
	 * Position of the currently expanded group, or -1 when none is expanded. It drives the
	 * one-group-open rule.
	 */
	private int preparednessListLastSelected = -1;
	
	private CheckBox chk_beforefloodchk1, chk_beforefloodchk2, chk_beforefloodchk3, chk_beforefloodchk4, chk_beforefloodchk5, chk_beforefloodchk6;
	private CheckBox chk_beforefloodchk7, chk_beforefloodchk8;

	private MappersConfig objMappers;
	/**
	 * Written and read only on the upload thread. It holds the mappers.dataupload value from the
	 * server reply.
	 */
	private String responseFromServer;
	private ProgressDialog pd ;
	/**
	 * Set on the UI thread when the server reports success. It is consumed by the alert's OK
	 * handler, which resets it and opens InsuranceActivity.
	 */
	private boolean success = false;
	
	@Override
	public void onBackPressed() {
		if(isBackPressed)
			super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_awareness);
		
		// The application object must be a MappersConfig, or this cast throws. It supplies the
		// JSON for upload.
		objMappers = (MappersConfig) getApplicationContext();
		// One dialog is reused for every upload attempt. It is configured and shown again on each
		// Next click.
		pd = new ProgressDialog(this);
		
		ExpandListAwareness = (ExpandableListView) findViewById(R.id.exp_list_awareness);
		
		btn_next = (ImageView) findViewById(R.id.btn_next);
		btn_previous = (ImageView) findViewById(R.id.btn_previous);
		btn_back = (ImageView) findViewById(R.id.img_back);

		((TextView) findViewById(R.id.txt_tab_bar)).setText(getResources().getString(R.string.txt_cfloodkit));
		
		btn_back.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				isBackPressed = true;
				onBackPressed();
			}
		});
		
		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pd.setTitle(getResources().getString(R.string.upload_flood_plan));
				pd.setMessage(getResources().getString(R.string.please_wait_while_data));
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Non-cancelable, so the user waits until the worker thread dismisses it.
				pd.setCancelable(false);
				pd.show();
				
				try {
					// Only errors thrown while building the JSON or starting the thread land in
					// this catch. Network and parsing errors are handled inside the thread.
					UploadDamagesToServer(objMappers.generateJSON().toString());
				}
				catch (Exception e) {
					pd.dismiss();
					showAlertDialog(getResources().getString(R.string.flood_plan_upload_failed), getResources().getString(R.string.please_try_later));
				}
			}
		});
		
		btn_previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing after the start keeps this screen off the back stack, so Previous
				// swaps screens rather than stacking them.
				startActivity(new Intent(AwarenessActivity.this, WarningActivity.class));
				finish();
			}
		});
		
		ExpListAwarenessItems = SetAwarenessList();	
		ExpAwarenessAdapter = new AwarenessExpandableListAdapter(this, ExpListAwarenessItems);
		ExpandListAwareness.setAdapter(ExpAwarenessAdapter);
		
		ExpandListAwareness.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id) {
				// Returning false lets the list perform its default expand or collapse on a group
				// tap.
				return false;
			}
		});
		
		// Keep only one group expanded at a time
		ExpandListAwareness.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				// Example: with group 0 open, expanding group 2 collapses group 0. The collapse
				// listener resets the tracker to -1, and the assignment below then sets it to 2.
				if(preparednessListLastSelected != -1){
					if(groupPosition != preparednessListLastSelected){
						ExpandListAwareness.collapseGroup(preparednessListLastSelected);
					}
				}	    	
		    	preparednessListLastSelected = groupPosition;				
			}
		});
		
		ExpandListAwareness.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			
			@Override
			public void onGroupCollapse(int groupPosition) {
				// Clearing the tracker means the next expand has no open group to collapse.
				preparednessListLastSelected = -1;
				
			}
		});
		
		
	}
	
	/**
	 * Marks the given group as visited. For group 0 it ticks the first checkbox when the
	 * before-flood preferences file holds any entry, while groups 1 and 2 only set their flag.
	 * Positions outside 0 to 2 change nothing.
	 */
	private void PopulateUI(int groupPosition) {
		SharedPreferences sp1 = getSharedPreferences(PREFS_FILE_NAME_BEFORE_FLOOD_CHECKS, MODE_PRIVATE);
		Map<String,?> items1 = sp1.getAll();
		
		SharedPreferences sp2 = getSharedPreferences(PREFS_FILE_NAME_DURING_FLOOD_RULES, MODE_PRIVATE);
		Map<String,?> items2 = sp2.getAll();
		
		SharedPreferences sp3 = getSharedPreferences(PREFS_FILE_NAME_AFTER_FLOODING_RULES, MODE_PRIVATE);
		Map<String,?> items3 = sp3.getAll();
		
		switch (groupPosition) {
		case 0:			
			sublist1 = true;
			if(items1.size()>0){
				chk_beforefloodchk1.setChecked(true);
			}
			
			break;
		case 1:
			sublist2 = true;
			if(items2.size()>0){
				
			}
			
			break;
			
		case 2:			
			sublist3 = true;	
			if(items3.size() > 0){
				
			}
			
			break;
		}
	}

	/**
	 * Builds the groups with one child each. The inner loop's j carries over between groups while
	 * size grows by one, so each pass adds exactly one child and group i gets description i.
	 * Trace: for i=0, j runs 0 to 1 with size 1; for i=1, j runs 1 to 2 with size 2; for i=2, j
	 * runs 2 to 3 with size 3.
	 */
	public ArrayList<GroupListItem> SetAwarenessList() {

		// The names, descriptions and Images arrays are parallel and indexed by group, so they
		// must stay the same length or indexing goes out of bounds.
		String[] group_names = {getResources().getString(R.string.txt_beforeflood),getResources().getString(R.string.txt_duringflood),getResources().getString(R.string.txt_afterflood)};
		
		String[] country_names = {getResources().getString(R.string.txt_floodwarningdesc1),getResources().getString(R.string.txt_duringflooddesc),getResources().getString(R.string.txt_afterflooddesc)};
					
		int[] Images = {R.drawable.beforefloodicon,R.drawable.duringfloodicon,R.drawable.afterfloodicon};
		
		ArrayList<GroupListItem> list = new ArrayList<GroupListItem>();
		ArrayList<ListChildItems> ch_list;
		int size=1,j=0;		
		for (int i = 0; i < group_names.length; i++) {
			GroupListItem gru = new GroupListItem();
			gru.setName(group_names[i]);
			gru.setImage(Images[i]);
			ch_list = new ArrayList<ListChildItems>();
			for (; j < size; j++) {
				ListChildItems ch = new ListChildItems();
				ch.setName(country_names[j]);
				ch_list.add(ch);
			}
			gru.setItems(ch_list);
			list.add(gru);
			size++;
		}

		return list;
	}

	/**
	 * Posts the JSON on a new thread because Android forbids network I/O on the UI thread. Every
	 * dialog update returns to the UI thread via runOnUiThread.
	 */
	private void UploadDamagesToServer(final String JSON) {
		Log.v("MAPPERS", "JSON: "+JSON);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Encodes the body as UTF-8, and the Content-type header below declares it as
					// JSON.
					StringEntity se = new StringEntity(JSON, "UTF-8");
					
					HttpParams httpParameters = new BasicHttpParams();
					// Only the socket read timeout is set here, at 10000 ms.
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					HttpPost httppost = new HttpPost("https://api.example/mappersc/floodplansave.php");
					
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json");					
					httppost.setEntity(se);
					
					HttpResponse response = httpclient.execute(httppost);
					String responseBody = EntityUtils.toString(response.getEntity());
					// The connection manager is shut down only after EntityUtils has read the body
					// into a string.
					httpclient.getConnectionManager().shutdown();
					
					Log.v("MAPPERS", "RESPONSE: "+responseBody);
					
					JSONObject responseObj = new JSONObject(responseBody);
					
					// Expects a reply shaped like {"mappers":{"dataupload":"successful"}}. A
					// missing key or a non-JSON body throws and falls to the catch branch.
					responseFromServer = responseObj.getJSONObject("mappers").getString("dataupload");
					Log.v("MAPPERS", "RESPONSE: "+responseFromServer);
					
					// The comparison ignores case. Any other value shows the failure alert and
					// leaves success false.
					if(responseFromServer.equalsIgnoreCase("successful")){	
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pd.dismiss();
								success = true;
								showAlertDialog(getResources().getString(R.string.flood_plan_upload),getResources().getString(R.string.flood_plan_uploaded_successful));
								
							}
						});			
						
					}else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pd.dismiss();
								showAlertDialog(getResources().getString(R.string.flood_plan_upload_failed),getResources().getString(R.string.please_try_later));
								
							}
						});
					}
						
				}catch (Exception e) {
					// Any exception in the thread, whether a timeout, a connection error or bad
					// JSON, is reported to the user as no internet.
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
	 * Shows a non-cancelable alert with a single OK button. Its handler is the only place a
	 * successful upload moves on to the next screen.
	 */
	private void showAlertDialog(String title,String msg){
		AlertDialog.Builder builder1 = new AlertDialog.Builder(AwarenessActivity.this);
		builder1.setTitle(title);
		builder1.setMessage(msg);
		builder1.setCancelable(false);
		builder1.setNegativeButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// success is cleared before navigating, so a later alert on this screen
						// cannot navigate again.
						if(success){
							success = false;
							startActivity(new Intent(AwarenessActivity.this, InsuranceActivity.class));
							finish();
						}
					}
				});

		AlertDialog alertBox = builder1.create();
		alertBox.show();
		
	}

}
