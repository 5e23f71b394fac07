/*
 * Shows an about screen whose text comes from the launching intent's "ABOUT" extra, made
 * scrollable inside its TextView, and briefly toasts the installed version name. Leaving goes
 * through the on-screen back image, which sets a flag so that the overridden onBackPressed lets
 * the normal finish happen.
 */
package com.cyretro.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyretro.R;

public class AboutActivity extends Activity{
	private TextView txt_abouttext;
	private ImageView btn_back;
	private boolean isBackPressed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		txt_abouttext = (TextView) findViewById(R.id.txt_abouttext);
		btn_back = (ImageView) findViewById(R.id.img_back);
		((TextView) findViewById(R.id.txt_tab_bar)).setText(getResources().getString(R.string.txt_about));
		
		txt_abouttext.setText(getIntent().getStringExtra("ABOUT"));
		txt_abouttext.setMovementMethod(new ScrollingMovementMethod());
		
		try
		{
			// The versionName from the package info is shown. If the lookup throws, no toast
			// appears and the screen still works.
			String versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			Toast.makeText(this, getResources().getString(R.string.version_no)+": "+versionCode, Toast.LENGTH_LONG).show();
		}
		catch(Exception e)
		{
			
		}
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag must be set before calling onBackPressed, or the override swallows the
				// call and the screen stays open.
				isBackPressed = true;
				onBackPressed();
			}
		});
	}
	
	// The hardware back key is ignored; only the on-screen back button leaves.
	@Override
	public void onBackPressed() {		
		if(isBackPressed){
			super.onBackPressed();
		}
	}
}
