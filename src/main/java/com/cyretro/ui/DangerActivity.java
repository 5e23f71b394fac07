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
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

/**
 * 
 * Gives information about any possible danger from floods
 *
 */
public class DangerActivity extends Activity {
	
	/** 
	 * Stores a reference to the Mappers application context */
	private MappersConfig objMappers;
	
	/** UI buttons and widgets for this activity */
	private ImageView btn_back;
	private ImageView btn_save;
	private ImageView btn_help;
	private RadioButton rd_isdangernear;
	private RadioButton rd_ongoingdanger;
	private RadioButton rd_dangervisible;
	private RadioButton rd_dangernotvisible;
	private RadioGroup rdg_visibledanger;
	private RadioGroup rdg_dangernear;	
	
	/** Progress dialog to show while the danger data upload is in progress */
	private ProgressDialog pd;
	
	/** Server response after data upload */
	private String responseFromServer;

	/** Signifies back button has been pressed */
	private boolean isBackPressed = false;
	
	/** State of possible danger from floods */
	private String danger = "near";
	
	/** State of flood visibility */
	private String visibility = "visible";
	
	
	@Override
	public void onBackPressed() {
		/** When system back button is pressed, check if the activity is allowed to go to home screen
		 *  If isBackPressed is true i.e. exit button is pressed, then exit activity
		 */
		if(isBackPressed)
			super.onBackPressed();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_danger);
		
		objMappers	= (MappersConfig)this.getApplicationContext();
		pd 			= new ProgressDialog(this);
		pd.setTitle("Danger Upload");
		pd.setMessage("Please wait while danger upload is in progress.");
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				
		pd.setCancelable(false);
		
		/** Get references to all the UI buttons and widgets */
		btn_save = (ImageView)findViewById(R.id.btn_save);
		btn_help = (ImageView)findViewById(R.id.btn_danger_help);
		rd_isdangernear = (RadioButton)findViewById(R.id.rd_isdangernear);
		rd_ongoingdanger = (RadioButton)findViewById(R.id.rd_ongoingdanger);
		rd_dangervisible = (RadioButton)findViewById(R.id.rd_dangervisible);
		rd_dangernotvisible = (RadioButton)findViewById(R.id.rd_dangernotvisible);
		rdg_visibledanger = (RadioGroup)findViewById(R.id.rdg_visibledanger);
		rdg_dangernear = (RadioGroup)findViewById(R.id.rdg_dangernear);
		
		btn_back = (ImageView)findViewById(R.id.img_back);
		
		/** Leave the activity when the exit button is pressed */
		btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isBackPressed = true;
				onBackPressed();
			}
		});
		
		/** Set title for this activity */
		TextView txtTabBar = (TextView)findViewById(R.id.txt_tab_bar);
		txtTabBar.setText(getResources().getString(R.string.txt_danger));
		
		/** Launch About activity */
		btn_help.setOnClickListener(new OnClickListener() {
						
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DangerActivity.this, AboutActivity.class).putExtra("ABOUT", getResources().getString(R.string.about_is_there_danger)));
						
			}
		});
		
		
		/** Save danger information and upload to server */
		btn_save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				/** Show progress dialog */
				pd.show();
				
				try {
					SharedPreferences sp = getSharedPreferences("UserInfo",MODE_PRIVATE);
					String email = sp.getString("EmailAddress","null");
					
					/** Create new JSON Object and save danger data */
					JSONObject holder 			= new JSONObject();
					JSONObject jsonDamages	 	= new JSONObject();
					jsonDamages.put("loginemail", email);
					jsonDamages.put("dangerstatus", danger);
					jsonDamages.put("dangervisibility", visibility);		
					holder.put("mappers", jsonDamages);
	
					/** Upload danger data to server */
					UploadDamagesToServer(holder.toString());
					
				} catch (Exception e) {}
				
			}
		});
		
		rd_isdangernear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(rd_isdangernear.isChecked()) {
					danger = "near";
				}
			}
		});
		
		rd_ongoingdanger.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(rd_ongoingdanger.isChecked()) {
					danger = "ongoing";
				}
				
			}
		});
		
		rd_dangervisible.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(rd_dangervisible.isChecked()) {
					visibility = "visible";
				}
				
			}
		});
		
		rd_dangernotvisible.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				visibility = "not visible";
				
			}
		});
	}
	
	
	/** Post the danger data as JSON to the server on a background thread */
	private void UploadDamagesToServer(final String JSON) {
		Log.v("MAPPERS","JSON: "+JSON);
		
		Thread t = new Thread(new Runnable() {
			
			public void run() {
				try {
					StringEntity se = new StringEntity(JSON);
					HttpParams httpParameters = new BasicHttpParams();
					int timeoutSocket = 10000; //milliseconds
					
		            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		            HttpClient httpclient = new DefaultHttpClient(httpParameters);
					HttpPost httppost = new HttpPost("https://upload.example/mappersv/danger.php");
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json");
					httppost.setEntity(se);
					HttpResponse response = httpclient.execute(httppost);
		            String responseBody = EntityUtils.toString(response.getEntity());
		            
		            Log.v("MAPPERS","RESPONSE: "+responseBody);
		            
		            JSONObject responseObj = new JSONObject(responseBody);
		            
		            responseFromServer = responseObj.getJSONObject("mappers").getString("dataupload");
		            Log.v("MAPPERS","RESPONSE: "+responseFromServer);
		            
		            pd.cancel();
		            if(responseFromServer.equalsIgnoreCase("successful")) {
		            	/** Dialogs have to be shown on the UI thread 
		            	 *  Report success */
		            	runOnUiThread(new Runnable() {
							
							public void run() {
								showAlertDialog(getResources().getString(R.string.danger_upload_successful), 
										getResources().getString(R.string.danger_upload_successful_msg));
								
							}
						});
		            	
		            }
		            else if(responseFromServer.equalsIgnoreCase("failed")) {
		            	String error_msg = responseObj.getJSONObject("mappers").getString("reason");
		            	if(error_msg.equalsIgnoreCase("already registered")) {
		            		runOnUiThread(new Runnable() {
								
								public void run() {
									showAlertDialog(getResources().getString(R.string.danger_upload_failed), 
											getResources().getString(R.string.danger_upload_failed_msg));
								}
						});
		            	}
		            }
					
				} catch (Exception e) {
					pd.cancel();
					runOnUiThread(new Runnable() {
						
						public void run() {
							showAlertDialog(getResources().getString(R.string.no_internet), getResources().getString(R.string.no_internet_msg));
						}
					});
				}
			}
		});
		t.start();
	}

	/**
	 * Shows an alert dialog with an OK button
	 * @param title 
	 * @param msg 
	 */
	private void showAlertDialog(String title, String msg) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setTitle(title);
		builder1.setMessage(msg);
		builder1.setCancelable(false);
		
		builder1.setNegativeButton(
				getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
	    });
		
		AlertDialog alertBox = builder1.create();
		alertBox.show();
	}
}
