package com.cyretro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyretro.R;

/**
 * 
 * Surveyor home: entry point for the surveyor's danger, hazard, facility and threat reports and the priority map
 *
 */
public class DangerSurveyActivity extends Activity {
	
	/** UI buttons and widgets for this activity */
	private ImageView btn_danger;
	private ImageView btn_hazard;
	private ImageView btn_facility;
	private ImageView btn_threat;
	private ImageView btn_map;
	private ImageView btn_back;
	
	/** Signifies the logout has been confirmed */
	private boolean isBackPressed = false;
	
	@Override
	public void onBackPressed() {
		/** When system back button is pressed, check if the activity is allowed to go back
		 *  If isBackPressed is true i.e. logout has been confirmed, then exit activity
		 */
		if(isBackPressed)
			super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_danger_survey);
		
		/** Get references to all the UI buttons and widgets */
		btn_danger = (ImageView)findViewById(R.id.btn_danger);
		btn_hazard = (ImageView)findViewById(R.id.btn_hazard);
		btn_facility = (ImageView)findViewById(R.id.btn_facility);
		btn_threat = (ImageView)findViewById(R.id.btn_threat);
		btn_map = (ImageView)findViewById(R.id.btn_map);
		btn_back = (ImageView)findViewById(R.id.img_back);
		
		/** Ask for confirmation when the exit button is pressed */
		btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAlertDialog(
						getResources().getString(R.string.logout),
						getResources().getString(R.string.logout_msg));
			}
		});
		
		/** Set title for this activity */
		TextView txtTabBar = (TextView)findViewById(R.id.txt_tab_bar);
		txtTabBar.setText(getResources().getString(R.string.txt_surveyor_home));
		
		/** Launch Danger activity */
		btn_danger.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DangerSurveyActivity.this, DangerActivity.class));
			}
		});
		
		/** Launch Hazard activity */
		btn_hazard.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DangerSurveyActivity.this, HazardActivity.class));
			}
		});
		
		/** Launch Facility activity */
		btn_facility.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DangerSurveyActivity.this, FacilityActivity.class));
			}
		});
		
		/** Launch Threat activity */
		btn_threat.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DangerSurveyActivity.this, ThreatActivity.class));
			}
		});
		
		/** Launch Priority Maps activity */
		btn_map.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DangerSurveyActivity.this, PriorityMapsActivity.class));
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
						dialog.cancel();
					}
	    });
		
		builder1.setPositiveButton(
				getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isBackPressed = true;
						onBackPressed();
					}
		});
		AlertDialog alertBox = builder1.create();
		alertBox.show();
	}
}
