/*
 * Menu screen for a flood plan. Each of six image buttons starts its own activity, the about
 * button opens AboutActivity with the flood-plan text, and the back image closes the screen. No
 * data passes between these screens here; each tap just starts a fresh activity on top of this
 * one.
 */
package com.cyretro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyretro.R;

public class FloodPlanActivity extends Activity {
	private ImageView btn_basicinfo, btn_numbers, btn_equipment, btn_awareness, btn_warning, btn_insurance, btn_about, btn_back;
	/**
	 * The hardware back key is ignored until the back image sets this flag.
	 */
	private boolean isBackPressed = false;
	
	@Override
	public void onBackPressed() {
			// Only a tap on btn_back reaches super.onBackPressed(), which finishes this activity.
			if(isBackPressed == true)
				super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_floodplan);
		
		btn_basicinfo = (ImageView)findViewById(R.id.btn_basicinfo);
		btn_numbers = (ImageView)findViewById(R.id.btn_numbers);
		btn_equipment = (ImageView)findViewById(R.id.btn_equipment);
		btn_awareness = (ImageView)findViewById(R.id.btn_awareness);
		btn_warning = (ImageView)findViewById(R.id.btn_warning);
		btn_insurance = (ImageView)findViewById(R.id.btn_insurance);
		btn_about = (ImageView)findViewById(R.id.btn_about);
		btn_back = (ImageView)findViewById(R.id.img_back);
		
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isBackPressed = true;
				onBackPressed();
			}
		});
		
		((TextView)findViewById(R.id.txt_tab_bar)).setText(getResources().getString(R.string.txt_cfloodkit));
		
		btn_about.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the about_personal_floodplan string under the "ABOUT" key, the same key
				// FacilityActivity uses for its help text.
				startActivity(new Intent(FloodPlanActivity.this, AboutActivity.class).putExtra("ABOUT", getResources().getString(R.string.about_personal_floodplan)));
			}
		});
		
		btn_basicinfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FloodPlanActivity.this, BasicInfoActivity.class));
			}
		});
		
		btn_numbers.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FloodPlanActivity.this, NumbersActivity.class));
			}
		});
		
		btn_equipment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FloodPlanActivity.this, EquipmentActivity.class));
			}
		});
		
		btn_awareness.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FloodPlanActivity.this, AwarenessActivity.class));
			}
		});
		
		btn_warning.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FloodPlanActivity.this, WarningActivity.class));
			}
		});
		
		btn_insurance.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FloodPlanActivity.this, InsuranceActivity.class));
			}
		});
	}
}
