/*
 * Shows one labelled numeric entry row per item of the numbers string array, keeps the typed
 * values in a private preferences file, and uploads the app-wide JSON from MappersConfig to a
 * server. onCreate must run populateListView before LoadNumbersFromPrefs and createUI, since both
 * size their work by the label list. Each of the three navigation buttons first saves the fields
 * to preferences. The next button then posts the JSON on a worker thread, which reports back
 * through runOnUiThread and showAlertDialog. The success flag links the upload result to the
 * alert's OK handler, which moves on to EquipmentActivity only after a successful upload.
 */
package com.cyretro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cyretro.R;
import com.cyretro.util.MappersConfig;
import com.cyretro.util.MyCustomAdapter;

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

public class NumbersActivity extends Activity {
	private ListView listViewNumers;
	private ImageView btn_back,btn_previous,btn_next;
	private TextView txt_listcontacts;
	private RelativeLayout rl_contacts;
	/**
	 * usefulNumbersList holds the row labels from R.array.numbers; usefulContactsList holds the
	 * stored number for the label at the same index, so both have the same length once
	 * LoadNumbersFromPrefs has run.
	 */
	private ArrayList<String> usefulContactsList,usefulNumbersList;
	private MyCustomAdapter adapter;
	/**
	 * Set only by the on-screen back button, which lets onBackPressed pass through to the default
	 * finish.
	 */
	private boolean isBackPressed = false;
	private static final String PREFS_FILE_NAME_USEFUL_NUMBERS_INFO ="UsefulNumbersInfo";
	private static final String PREFS_KEY_USEFUL_NUMBERS1 = "UsefulNumbers1";
	private static final String PREFS_KEY_USEFUL_NUMBERS2 = "UsefulNumbers2";
	private static final String PREFS_KEY_USEFUL_NUMBERS3 = "UsefulNumbers3";
	private static final String PREFS_KEY_USEFUL_NUMBERS4 = "UsefulNumbers4";
	private static final String PREFS_KEY_USEFUL_NUMBERS5 = "UsefulNumbers5";
	private static final String PREFS_KEY_USEFUL_NUMBERS6 = "UsefulNumbers6";
	private static final String PREFS_KEY_USEFUL_NUMBERS7 = "UsefulNumbers7";
	private static final String PREFS_KEY_USEFUL_NUMBERS8 = "UsefulNumbers8";
	private static final String PREFS_KEY_USEFUL_NUMBERS9 = "UsefulNumbers9";
	private static final String PREFS_KEY_USEFUL_NUMBERS10 = "UsefulNumbers10";
	private static final String PREFS_KEY_USEFUL_NUMBERS11 = "UsefulNumbers11";
	private static final String PREFS_KEY_USEFUL_NUMBERS12 = "UsefulNumbers12";
	private static final String PREFS_KEY_USEFUL_NUMBERS13 = "UsefulNumbers13";
	/**
	 * Parallel arrays indexed like the lists: row i is label edit_name[i] and entry
	 * edit_number[i], held in container ll[i].
	 */
	private TextView edit_name[];
	private EditText edit_number[];
	private LinearLayout ll[];
	private MappersConfig objMappers;
	private ProgressDialog pd;
	private String responseFromServer;
	/**
	 * Set on the UI thread when the server reports success, then read and reset by the alert's OK
	 * handler, so only the success alert leads on to EquipmentActivity.
	 */
	private boolean success = false;

	// The hardware back key is ignored; leaving is only possible via the on-screen back button.
	@Override
	public void onBackPressed() {
		if(isBackPressed)
	        super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_numbers);
		objMappers = (MappersConfig) getApplicationContext();
		btn_next = (ImageView)findViewById(R.id.btn_next);
		btn_previous = (ImageView)findViewById(R.id.btn_previous);
		txt_listcontacts = (TextView)findViewById(R.id.txt_listcontacts);
		rl_contacts = (RelativeLayout)findViewById(R.id.rl_contacts);
		TextView txt_tab_bar = (TextView) findViewById(R.id.txt_tab_bar);
		txt_tab_bar.setText(getResources().getString(R.string.txt_cfloodkit));

		// Order matters: LoadNumbersFromPrefs sizes its loop by usefulNumbersList and createUI
		// reads both lists, so running either earlier would hit a null list.
		populateListView();
		LoadNumbersFromPrefs();
		createUI(usefulNumbersList.size());
		btn_back = (ImageView)findViewById(R.id.img_back);
		Log.d("numbers", "size: "+txt_listcontacts.getTextSize());
		 pd = new ProgressDialog(this);

		
		btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Saving before the flag flips stores the typed numbers even though the activity
				// is about to finish.
				SaveUsefulNumberToPrefs();
				isBackPressed = true;
				onBackPressed();
			}
		});
		
		btn_next.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The entries are stored before the upload starts, so they persist whatever its
				// outcome.
				SaveUsefulNumberToPrefs();
				
				 pd.setTitle(getResources().getString(R.string.upload_flood_plan));
				    pd.setMessage(getResources().getString(R.string.please_wait_while_data));
				    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				    // The spinner cannot be dismissed by the user. Only the upload outcome
				    // handlers, or a failure to build the JSON, close it.
				    pd.setCancelable(false);
				    pd.show();
				   
				String jsonString;
				try {
					// An exception while building or serialising the JSON lands in the catch
					// below, which closes the non-cancellable spinner and shows the failure alert
					// instead of leaving it spinning.
					jsonString = objMappers.generateJSON().toString();
					UploadDamagesToServer(jsonString);
				} catch (Exception e) {
					pd.dismiss();
					showAlertDialog(getResources().getString(R.string.flood_plan_upload_failed), getResources().getString(R.string.please_try_later));
				}
				
			}
		});
		
		
		btn_previous.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SaveUsefulNumberToPrefs();
				 startActivity(new Intent(NumbersActivity.this, BasicInfoActivity.class));
				 finish();
			}
		});

	}

	
	/**
	 * The POST runs on a new thread because Android rejects network calls on the main thread;
	 * every dialog step is handed back through runOnUiThread.
	 */
	private void UploadDamagesToServer( final String JSON)
			{
		 final String TAG = "MAPPERS";

			Log.v(TAG, "JSON: "+JSON);

			
			Thread t = new Thread(new Runnable() {
			    public void run()
			    {
			    	try

			    	{
						StringEntity se = new StringEntity( JSON, "UTF-8");  
						
						HttpParams httpParameters = new BasicHttpParams();  
						// In milliseconds: a server that stops sending data for 10 seconds raises
						// an exception, handled below as no internet. Only the socket read timeout
						// is set, not a connect timeout.
						int timeoutSocket = 10000;  
						HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
						  
						HttpClient httpclient =  new DefaultHttpClient(httpParameters);
						 
							HttpPost httppost = new HttpPost("https://floodplan-server.example/mappersc/floodplansave.php");
							
							
						 //Set the header / content type  
						 httppost.setHeader("Accept", "application/json");
						 httppost.setHeader("Content-type", "application/json");
						
						 
						 //Set the entity [data to be sent]  
						 httppost.setEntity(se);  
						  
							                HttpResponse response = httpclient.execute(httppost);
							                String serverResponse = EntityUtils.toString(response.getEntity());
							                // The body is read fully before the connection manager
							                // shuts down, since the entity stream is unusable
							                // afterwards.
							                httpclient.getConnectionManager().shutdown();
							                
							                
							               
							    Log.v(TAG, "RESPONSE: "+serverResponse);
			    		
							    // Expects a body shaped like {"mappers":{"dataupload":"..."}}; a
							    // missing key or a non-JSON body throws and is reported by the
							    // catch below as a connection problem.
							    JSONObject responseObj = new JSONObject(serverResponse);
							    responseObj = responseObj.getJSONObject("mappers");
							    responseFromServer = responseObj.getString("dataupload");
							    
					    	
					    	Log.v(TAG, "RESPONSE: "+responseFromServer);
					    	
					    	// Case is ignored, so "Successful" also counts; any other value, such
					    	// as "failed", shows the failure alert.
					    	if ((responseFromServer).equalsIgnoreCase("successful")) {						    	
			    			runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									pd.dismiss();
									// The OK handler of the alert shown next reads this flag when
									// tapped.
									success = true;
									showAlertDialog(getResources().getString(R.string.flood_plan_upload),getResources().getString(R.string.flood_plan_uploaded_successful));
									
								}
							});
					    }
					    	
					    	else
					    	{
					    		
					    		runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										pd.dismiss();
										showAlertDialog(getResources().getString(R.string.flood_plan_upload_failed),getResources().getString(R.string.please_try_later));
									}
								});
					    		
					    	}
					    	
					    	
			    	}
						catch (Exception e) {
							// Any failure in the request, the read or the parse ends here, so the
							// no-internet message appears even when the server did answer.
							pd.cancel();
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									showAlertDialog(getResources().getString(R.string.no_internet),getResources().getString(R.string.no_internet_msg));
									
								}
							});
						}
			    	
			        
			    	
			    	}
			});
			t.start();
			
			}
			
		
	
	
	/**
	 * Modal alert with a single OK button that cannot be dismissed otherwise; its handler is the
	 * only place that acts on success.
	 */
	private void showAlertDialog(String title,String msg)
	{
		AlertDialog.Builder builder1 = new AlertDialog.Builder(NumbersActivity.this);
		builder1.setTitle(title);
		builder1.setMessage(msg);
		builder1.setCancelable(false);

		builder1.setNegativeButton(
		    getResources().getString(R.string.ok),
		    new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		            // After the success alert, OK resets the flag and replaces this screen with
		            // EquipmentActivity; after any other alert, OK only closes the dialog.
		            dialog.cancel();
		            if (success) {
		            	success = false;
		            	startActivity(new Intent(NumbersActivity.this ,EquipmentActivity.class));
		            	finish();
					}
		            
		        }
		    });

		AlertDialog alertBox = builder1.create();
		alertBox.show();
	}

	private void SaveUsefulNumberToPrefs() {
		SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_USEFUL_NUMBERS_INFO,Activity.MODE_PRIVATE);
		Editor edit = sp.edit();
		// Clearing first drops keys left from a longer label list; e.g. if the array shrinks from
		// 13 to 10 items, UsefulNumbers11 to UsefulNumbers13 are removed on the next save.
		edit.clear();
		edit.commit();


		String key = "UsefulNumbers";
		String value = "";
		for (int i = 0; i < usefulNumbersList.size(); i++ ){
			// Keys run "UsefulNumbers1" to "UsefulNumbersN", the names of the
			// PREFS_KEY_USEFUL_NUMBERS constants, which LoadNumbersFromPrefs and MappersConfig read.
			value = edit_number[i].getText().toString(); 
			edit.putString(key + (i+1), value);
			edit.commit();
			
		}
	}
	
	private void LoadNumbersFromPrefs() {
		usefulContactsList= new ArrayList<String>();
		SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_USEFUL_NUMBERS_INFO,Activity.MODE_PRIVATE);

		

		String key = "UsefulNumbers";
		for(int i = 0; i < usefulNumbersList.size(); i++){
			// A missing key yields "", so a label newly added to the array shows an empty field.
			usefulContactsList.add(sp.getString(key + (i+1), ""));
		}
	}

	
	private void populateListView()
	{	
		// The label count, and so the row count, comes only from this array resource.
		String []arr = getResources().getStringArray(R.array.numbers);

		usefulNumbersList = new ArrayList<String>();
		
		for(int i = 0; i < arr.length; i++){
			usefulNumbersList.add(arr[i]);
		}
		
		adapter = new MyCustomAdapter(this, usefulNumbersList);
	}
	
	/**
	 * Builds one horizontal row per label and stacks the rows in rl_contacts with RelativeLayout
	 * rules; contactSize must not exceed the length of usefulContactsList.
	 */
	private void createUI(int contactSize) {
		edit_name = new TextView[contactSize];
		edit_number = new EditText[contactSize];
		ll = new LinearLayout[contactSize];
		for (int i = 0; i < contactSize; i++) {
			edit_name[i] = (TextView) getLayoutInflater().inflate(
					R.layout.layout_textview_numbers,null);
			edit_number[i] = (EditText) getLayoutInflater().inflate(
					R.layout.layout_edittext_numbers,null);

			edit_name[i].setTag(i);
			edit_number[i].setTag(i);
			// Restricts the keyboard and input to numbers.
			edit_number[i].setInputType(InputType.TYPE_CLASS_NUMBER);
			
			ll[i] = new LinearLayout(this);
			LayoutParams llParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);

			ll[i].setOrientation(LinearLayout.HORIZONTAL);
			// A weight sum of 2, with each of the two children at weight 1.0 through the shared
			// layoutParams, splits the row evenly between label and entry field.
			ll[i].setWeightSum((float) 2);
			ll[i].setTag(i);
			// Ids start at 1 so each row has a positive id the next row's BELOW rule can point to;
			// e.g. row i=2 gets id 3 and sits below id 2.
			ll[i].setId(i + 1);

			TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
			layoutParams.setMargins(10, 0, 5, 0);

			edit_name[i].setGravity(Gravity.CENTER_VERTICAL);
			edit_name[i].setPadding(0, 10, 0, 0);
			edit_name[i].setLayoutParams(layoutParams);
			// Index i in usefulContactsList matches label i, as filled by LoadNumbersFromPrefs.
			edit_number[i].setText(usefulContactsList.get(i));
			edit_number[i].setLayoutParams(layoutParams);
			edit_name[i].setText(usefulNumbersList.get(i));

			ll[i].addView(edit_name[i]);
			ll[i].addView(edit_number[i]);

			
			// The first row has no rule and sits at the top of rl_contacts; each later row goes
			// below the previous one with a 20 px top margin.
			if (i != 0) {
				llParams.addRule(RelativeLayout.BELOW, ll[i - 1].getId());
				llParams.setMargins(0, 20, 0, 0);

			}

			
			ll[i].setLayoutParams(llParams);
			rl_contacts.addView(ll[i]);
			
		}
		
		
	}
}
