/*
 * Shows the three flood warning levels as an expandable list and lets the user send the flood
 * plan. Next turns the plan JSON built by the application's MappersConfig into a POST on a worker
 * thread. That thread posts its result back to the UI thread, which closes the progress dialog and
 * shows an alert. A success flag set before that alert makes its OK button move on to the
 * awareness screen. Previous returns to the equipment screen. The list keeps at most one group
 * open by collapsing the last one on each expand.
 */
package com.cyretro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyretro.R;
import com.cyretro.util.MappersConfig;

import java.util.ArrayList;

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

public class WarningActivity extends Activity {
	
	/*OBJECT*/
	private MappersConfig objMappers;
	/**
	 * Set only by the on-screen back image, so the hardware back key is ignored until that image
	 * is tapped.
	 */
	private boolean isBackPressed = false;

	/*CONTROLS*/
	private ImageView btn_previous;
	private ImageView btn_next;
	private ImageView btn_back;
	
	/*EXPANDABLE LIST COMPONENTS*/
	private ExpandableListView ExpandListWarning;
	/**
	 * Index of the open group, or -1 when none is open.
	 */
	private int preparednessListLastSelected = -1;
	private WarningExpandableListAdapter ExpWarningAdapter;
	private ArrayList<GroupListItem>ExpListWarningItems;

	private ProgressDialog pd;
	/**
	 * Written by the upload thread and logged. The decision is made from the same thread.
	 */
	private String responseFromServer;
	/**
	 * Set on the UI thread only when the server reports success. The alert's OK button reads it
	 * and clears it.
	 */
	private boolean success = false;
	
	@Override
	public void onBackPressed() {
		if(isBackPressed){
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_warning);
		// The application object is cast to MappersConfig, so that class must be the app's
		// application class or this line throws.
		objMappers = (MappersConfig)getApplicationContext();
		pd = new ProgressDialog(this);
		
		/*CONTROLS*/
		ExpandListWarning = (ExpandableListView) findViewById(R.id.exp_list_warning);
		btn_next = (ImageView)findViewById(R.id.btn_next);
		btn_previous = (ImageView)findViewById(R.id.btn_previous);
		btn_back = (ImageView)findViewById(R.id.img_back);
		
		btn_back.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				isBackPressed = true;
				onBackPressed();
			}
		});
		
		TextView txt_header = ((TextView)findViewById(R.id.txt_tab_bar));
		txt_header.setText(getResources().getString(R.string.txt_cfloodkit));
		
		/*NEXT*/
		btn_next.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pd.setTitle(getResources().getString(R.string.upload_flood_plan));
				pd.setMessage(getResources().getString(R.string.please_wait_while_data));
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        // The dialog cannot be cancelled and is closed by the upload thread's callbacks. If
		        // building the JSON throws, no upload starts and the catch below closes it.
		        pd.setCancelable(false);		        
				pd.show();
				
				try{					
					// The JSON is built here on the UI thread. Only the network call runs on the
					// worker.
					UploadDamagesToServer(objMappers.generateJSON().toString());
				}catch(Exception e){
					pd.dismiss();
					// Shows the same title and message as a failure reported by the server.
					showAlertDialog(getResources().getString(R.string.flood_plan_upload_failed), getResources().getString(R.string.please_try_later));
				}
			}

		});
		
		/*PREVIOUS*/
		btn_previous.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				 startActivity(new Intent(WarningActivity.this, EquipmentActivity.class));
				 finish();
			}

		});
		
		/*PREPAREDNESS PART*/
		ExpListWarningItems = SetWarningList();
		ExpWarningAdapter = new WarningExpandableListAdapter(this, ExpListWarningItems);
		ExpandListWarning.setAdapter(ExpWarningAdapter);
		
		/*EXPANDABLE LIST COMPONENTS*/
		ExpandListWarning.setOnGroupExpandListener(new OnGroupExpandListener() {
			public void onGroupExpand(int groupPosition) {
				if (preparednessListLastSelected != -1 && groupPosition != preparednessListLastSelected) {
					// collapseGroup fires the collapse listener, which resets the index to -1. The
					// assignment below comes after it so the new group is kept. For example, with
					// group 0 open and group 2 tapped, the collapse sets -1 and then 2 is stored.
					ExpandListWarning.collapseGroup(preparednessListLastSelected);
				}
				preparednessListLastSelected = groupPosition;
			}
		});
		
		ExpandListWarning.setOnGroupCollapseListener(new OnGroupCollapseListener() {					
			@Override
			public void onGroupCollapse(int groupPosition) {
				preparednessListLastSelected = -1;
			}
		});		
	}
	
	/**
	 * Pairs each level name, icon and description by index, so the three arrays must be the same
	 * length. j carries over between groups while size grows by one. Group 0 takes child 0 (j<1),
	 * group 1 takes child 1 (j<2) and group 2 takes child 2 (j<3), so each group holds exactly its
	 * own description.
	 */
	public ArrayList<GroupListItem> SetWarningList() {
		String[] group_names = {
				getResources().getString(R.string.txt_floodalert),
				getResources().getString(R.string.txt_floodwarning),
				getResources().getString(R.string.txt_severeflood)
				};
		
		String[] country_names = {
				getResources().getString(R.string.txt_floodalertdesc1),
				getResources().getString(R.string.txt_floodwarningdesc1),
				getResources().getString(R.string.txt_severeflooddesc)
				};
		
		int[] Images = { R.drawable.floodalertsicon, 
						R.drawable.floodwarningicon, 
						R.drawable.severfloodwarning
						};


		ArrayList<GroupListItem> list = new ArrayList<GroupListItem>();
		ArrayList<ListChildItems> ch_list;

		int size = 1, j = 0;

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
			size = size + 1;
		}

		return list;
	}
	
	private void UploadDamagesToServer(final String JSON){ 
		  Thread t = new Thread(new Runnable() { 
	        @Override 
	        public void run() { 
	            try { 
	            	 StringEntity se = new StringEntity(JSON, "UTF-8"); 
	            	
	                HttpParams httpParameters = new BasicHttpParams();                
	                int timeoutSocket = 10000;
	                // Only the socket read timeout is set. Waiting 10000 ms, or 10 seconds,
	                // without data ends the request with an exception, which the catch reports as
	                // no internet.
	                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	                HttpClient httpclient = new DefaultHttpClient(httpParameters);                  
	                HttpPost httppost = new HttpPost("https://floodplan.example/mappersc/floodplansave.php");
	                httppost.setHeader("Accept", "application/json");
	                httppost.setHeader("Content-type", "application/json");
	                httppost.setEntity(se); 
	                
	                // execute blocks until the reply arrives, which is why this runs on a worker
	                // thread.
	                HttpResponse response = httpclient.execute(httppost); 
	                String responseBody = EntityUtils.toString(response.getEntity());	   
	                // The body is read in full before shutdown closes the connections.
	                httpclient.getConnectionManager().shutdown();
	                
	                // The reply must look like {"mappers":{"dataupload":...}}. "successful" is
	                // compared ignoring case, and any other status is shown as a failed upload.
	                JSONObject responseObj = new JSONObject(responseBody);
	                responseFromServer = responseObj.getJSONObject("mappers").getString("dataupload");
	                Log.v("MAPPERS", "RESPONSE: "+responseFromServer);	
	                
	                if(responseFromServer.equalsIgnoreCase("successful")){
	                	
	                	runOnUiThread(new Runnable(){
            				public void run(){            							    					
	                			pd.dismiss();
	                			// success is set before the alert so its OK handler sees it.
	                			success = true;
	                			showAlertDialog(getResources().getString(R.string.flood_plan_upload), getResources().getString(R.string.flood_plan_uploaded_successful));	                				
            			}
	                });
	                	
	                }else{
	                	runOnUiThread(new Runnable(){
            				public void run(){ 
            					pd.dismiss();
	                	showAlertDialog(getResources().getString(R.string.flood_plan_upload_failed), getResources().getString(R.string.please_try_later));
	              
            				}
	                });
	                }
	                
	            }catch(Exception e){	            	
	            	// Any exception comes here, whether a network failure, a timeout or a reply
	            	// that is not the expected JSON, and each is reported as no internet.
	            	runOnUiThread(new Runnable(){
        				public void run(){ 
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
	 * The dialog cannot be cancelled, so only OK closes it. OK clears success before starting the
	 * awareness screen, so one successful upload moves on once. After a failure, OK only closes
	 * the dialog.
	 */
	private void showAlertDialog(String title, String msg) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setTitle(title);
		builder1.setMessage(msg);
		builder1.setCancelable(false);

		builder1.setNegativeButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();		
					
					if(success){
						success = false;
						startActivity(new Intent(WarningActivity.this, AwarenessActivity.class));
						finish();
					}
				}
			});

		AlertDialog alertBox = builder1.create();
		alertBox.show();
	}
}
