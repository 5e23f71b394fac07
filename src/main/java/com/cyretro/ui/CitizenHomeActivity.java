package com.cyretro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyretro.R;
import com.cyretro.util.MappersConfig;

/**
 * 
 * Entry point for the user's crowdsourcing activities with the Mappers system
 * 
 *
 */
public class CitizenHomeActivity extends Activity {
	
	/** 
	 * Stores a reference to the Mappers application context */
	private MappersConfig objMappers;
	
	/** UI buttons and widgets for this activity */
	private ImageView btn_about;
	private ImageView btn_crowdsourcing;
	private ImageView btn_warning;
	private ImageView btn_floodplan;
	private ImageView btn_back;
	private ImageView btn_message;
	private ImageView btn_toolkit;
	
	/** Signifies back button has been pressed */
	private boolean isBackPressed = false;
	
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
		setContentView(R.layout.activity_citizen_home);
		
		objMappers	= (MappersConfig)this.getApplicationContext();
		
		/** Get references to all the UI buttons and widgets */
		btn_about = (ImageView)findViewById(R.id.btn_about);
		btn_crowdsourcing = (ImageView)findViewById(R.id.btn_crowdsourcing);
		btn_warning = (ImageView)findViewById(R.id.btn_warning);
		btn_floodplan = (ImageView)findViewById(R.id.btn_floodplan);
		btn_back = (ImageView)findViewById(R.id.img_back);
		btn_message = (ImageView)findViewById(R.id.btn_message);
		btn_toolkit = (ImageView)findViewById(R.id.btn_toolkit);
		
		/** Ask for confirmation when the exit button is pressed */
		btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isBackPressed = true;
				showAlertDialog(
						getResources().getString(R.string.logout),
						getResources().getString(R.string.logout_msg));
				
			}
		});
		
		/** Set title for this activity */
		TextView txtTabBar = (TextView)findViewById(R.id.txt_tab_bar);
		txtTabBar.setText(getResources().getString(R.string.txt_home));
		
		/** Launch Send Message activity */
		btn_message.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CitizenHomeActivity.this, SendMessageActivity.class));	
				
			}
		});
		
		/** Launch Toolkit activity */
		btn_toolkit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CitizenHomeActivity.this, ToolkitActivity.class));
				
			}
		});
		
		/** Launch About Crowdsourcing activity */
		btn_about.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CitizenHomeActivity.this, AboutActivity.class).putExtra("ABOUT", getResources().getString(R.string.about_crowdsourcing_home)));
				
			}
		});
		
		/** Launch Crowdsourcing activity */
		btn_crowdsourcing.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CitizenHomeActivity.this, CrowdsourcingActivity.class));
			}
		});
		
		/** Launch Priority Maps activity (the warning map) */
		btn_warning.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CitizenHomeActivity.this, PriorityMapsActivity.class));
				
			}
		});
		
		/** Launch FloodPlan activity */
		btn_floodplan.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CitizenHomeActivity.this, FloodPlanActivity.class));
				
			}
		});
		
	}
	
	
	/**
	 * Shows an alert dialog when exit button is pressed
	 * @param title 
	 * @param msg 
	 */
	private void showAlertDialog(String title, String msg) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setTitle(title);
		builder1.setMessage(msg);
		builder1.setCancelable(false);
		
		builder1.setNegativeButton(
				getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						isBackPressed = false;
						dialog.cancel();
					}
	    });
		
		builder1.setPositiveButton(
				getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						onBackPressed();
					}
		});
		AlertDialog alertBox = builder1.create();
		alertBox.show();
	}
	
	/**
	 * Read user information from SharedPreferences for later processing
	 */
	private void LoadUserInfoFromPrefs() {
		SharedPreferences sp = getSharedPreferences("UserInfo",MODE_PRIVATE);					
		objMappers.participationState 	= sp.getBoolean("ParticipationState", false);
	}
	
}
