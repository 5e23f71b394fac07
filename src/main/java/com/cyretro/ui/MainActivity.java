package com.cyretro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyretro.R;
import com.cyretro.util.MappersConfig;

/**
 * 
 * Start screen of the app: Sign in or Register
 * 
 *
 */
public class MainActivity extends Activity {
	
	/** 
	 * Stores a reference to the Mappers application context */
	private MappersConfig objMappers;
	
	/** UI buttons and widgets for this activity */
	private ImageView btn_signIn;
	private ImageView btn_register;
	private ImageView btn_back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		objMappers	= (MappersConfig)this.getApplicationContext();
		
		/** Get references to all the UI buttons and widgets */
		btn_signIn = (ImageView)findViewById(R.id.btn_signIn);
		btn_register = (ImageView)findViewById(R.id.btn_register);
		btn_back = (ImageView)findViewById(R.id.img_back);
		
		/** Set title for this activity */
		TextView txtTabBar = (TextView)findViewById(R.id.txt_tab_bar);
		txtTabBar.setText(getResources().getString(R.string.app_name));
		
		/** Leave the app when the exit button is pressed */
		btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		/** Launch Login activity */
		btn_signIn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, LoginActivity.class));
			}
		});
		
		/** Launch Register activity */
		btn_register.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, RegisterActivity.class));
			}
		});
	}
	
	/**
	 * After a registration RegisterActivity sets backFromRegistration and finishes: go on to Sign in
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if(objMappers.backFromRegistration) {
			objMappers.backFromRegistration = false;
			startActivity(new Intent(MainActivity.this, LoginActivity.class));
		}
	}
}
