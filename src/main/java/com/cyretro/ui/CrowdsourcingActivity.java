package com.cyretro.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyretro.R;
import com.cyretro.util.MappersConfig;

/**
 *
 * Entry point for the user's crowdsourcing activities with the Mappers system
 * 
 *
 */
public class CrowdsourcingActivity extends Activity {
	
	/** 
	 * Stores a reference to the Mappers application context */
	private MappersConfig objMappers;
	
	/** UI buttons and widgets for this activity */
	private ImageView btn_participation;
	private ImageView btn_exposed_elements;
	private ImageView btn_damages;
	private ImageView btn_water_level;
	private ImageView btn_back;
	private ImageView btn_crowdsourcing;
	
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
		setContentView(R.layout.activity_crowdsourcing);
		
		objMappers	= (MappersConfig)this.getApplicationContext();
		
		/** Get references to all the UI buttons and widgets */
		btn_participation = (ImageView)findViewById(R.id.btn_participation);
		btn_exposed_elements = (ImageView)findViewById(R.id.btn_exposed_elements);
		btn_damages = (ImageView)findViewById(R.id.btn_damages);
		btn_water_level = (ImageView)findViewById(R.id.btn_water_level);
		btn_crowdsourcing = (ImageView)findViewById(R.id.btn_crowdsourcing_question);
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
		txtTabBar.setText(getResources().getString(R.string.txt_cfloodkit));
		
		LoadUserInfoFromPrefs();
		
		/** Launch Participation activity */
		btn_participation.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CrowdsourcingActivity.this, ParticipationActivity.class));
				
			}
		});
		
		/** Launch Exposed elements activity */
		btn_exposed_elements.setOnClickListener(new OnClickListener() {
						
			@Override
			public void onClick(View v) {
				/** Check if participation has been completed */
				if(objMappers.participationState)				
					startActivity(new Intent(CrowdsourcingActivity.this, ElementsActivity.class));
				else	
					Toast.makeText(CrowdsourcingActivity.this, getResources().getString(R.string.complete_participation_elements), Toast.LENGTH_SHORT).show();					
					
			}
		});
		

		/** Launch Damages activity */
		btn_damages.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
				/** Check if participation has been completed */
				if(objMappers.participationState)				
					startActivity(new Intent(CrowdsourcingActivity.this, DamagesActivity.class));
				else	
					Toast.makeText(CrowdsourcingActivity.this, getResources().getString(R.string.complete_participation_damages), Toast.LENGTH_SHORT).show();	
			}
		});
		
		
		/** Launch Water level activity */
		btn_water_level.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/** Check if participation has been completed */
				if(objMappers.participationState)				
					startActivity(new Intent(CrowdsourcingActivity.this, WaterLevelActivity.class));
				else	
					Toast.makeText(CrowdsourcingActivity.this, getResources().getString(R.string.complete_participation_water_level), Toast.LENGTH_SHORT).show();							
			}
		});
		
		/** Launch About Crowdsourcing activity */
		btn_crowdsourcing.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CrowdsourcingActivity.this, AboutActivity.class).putExtra("ABOUT", getResources().getString(R.string.about_citizen_fk)));
				
			}
		});
		
	}
	
	/**
	 * Read user information from SharedPreferences for later processing
	 */
	private void LoadUserInfoFromPrefs() {
		SharedPreferences sp = getSharedPreferences("UserInfo",MODE_PRIVATE);					
		objMappers.participationState 	= sp.getBoolean("ParticipationState", false);
		Log.d("crowdsourcing", "state: "+objMappers.participationState);
	}
}
