/*
 * Runs an emergency toolkit screen with three switches, for a looping alarm sound, a strobe and a
 * steady flashlight, plus buttons to go back or open the flood plan screen. The flashlight keeps
 * its own camera open in torch mode on the UI thread. The strobe opens a camera on a worker thread
 * and flips the torch until stopRunningStrobe is set. Only one light may run at a time, so each
 * switch checks the other's state, and two check flags keep refusing a switch until the other
 * light is turned off. onDestroy stops the strobe loop, releases the flashlight camera and stops
 * the alarm.
 */
package com.cyretro.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cyretro.R;

import java.io.IOException;

public class ToolkitActivity extends Activity {	
	
	/**
	 * Set only by the on-screen back image, so the hardware back key does nothing until that image
	 * is tapped.
	 */
	private boolean isBackPressed = false;
	
	/*CONTROLS*/
	private ImageView btn_back;
	private Switch sw_alarm;
	private Switch sw_strobe;
	private Switch sw_flashlight;
	private Button btn_plan;	
	
	private boolean hasFlash = false;
	/**
	 * Read by the strobe thread at the top of each loop pass. True makes it leave the loop,
	 * release its camera and dismiss pd.
	 */
	private boolean stopRunningStrobe = false;
	private boolean flashLightOn = false;
	private boolean strobeLightOn = false;
	private boolean playAlarm = false;
	
	@SuppressWarnings("unused")
	private Uri notification;
	private Ringtone r = null;
	private MediaPlayer player;
	
	private AssetFileDescriptor descriptor;
	/**
	 * Camera held by the flashlight switch, null while the flashlight is off. The strobe thread
	 * opens its own Camera and never uses this one.
	 */
	private Camera cam;
	private Camera.Parameters params;
	
	/**
	 * Shown while the strobe winds down and cannot be cancelled, so only the strobe thread's
	 * dismiss closes it.
	 */
	private ProgressDialog pd;
	/**
	 * Both are refusal flags. flashlightcheck is set when the flashlight is refused because the
	 * strobe runs, and is cleared when the strobe is switched off. While it is set, every
	 * flashlight check is refused and the switch snaps back off. strobelightcheck works the same
	 * way for the strobe and is cleared when the flashlight is switched off.
	 */
	private boolean flashlightcheck = false;
	private boolean strobelightcheck = false;
	
	@Override
	public void onBackPressed(){
		// The on-screen back image sets isBackPressed before calling this, so only that path
		// reaches the default back handling.
		if(isBackPressed){
			super.onBackPressed();
		}
	}
	
	// Leaving the screen turns off the lights and the alarm it started.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopRunningStrobe = true;
		if(cam != null){
			cam.release();
		}
		if(player != null){
			playAlarmSound(false);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toolkit);	
		
		// Without a flash both light switches only show a toast and touch no camera.
		hasFlash = getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH);
		
		if (hasFlash) {			
		}
			
		sw_alarm = (Switch)findViewById(R.id.sw_alarm);
		sw_strobe = (Switch)findViewById(R.id.sw_strobe);
		sw_flashlight = (Switch)findViewById(R.id.sw_flashlight);
		btn_plan = (Button)findViewById(R.id.btn_plan);
		btn_back = (ImageView)findViewById(R.id.img_back);
		
		pd = new ProgressDialog(this);
        pd.setTitle(getResources().getString(R.string.turning_off_strobe));
        pd.setMessage(getResources().getString(R.string.turning_off_strobe_msg));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
		
		btn_back.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				isBackPressed = true;
				onBackPressed();
			}
		});
				
		TextView txt_header = ((TextView)findViewById(R.id.txt_tab_bar));
		txt_header.setText(getResources().getString(R.string.txt_toolkit));
		
		btn_plan.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ToolkitActivity.this, FloodPlanActivity.class));
				// finish removes this screen, so back from the plan screen does not return here.
				finish();
			}			
		});
		
		sw_alarm.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				playAlarmSound(isChecked);
			}
		});
		
		sw_strobe.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								
				if(!strobelightcheck){
					if(hasFlash){
						
						if (isChecked) {
							if (!flashLightOn) {
								strobeLightOn = true;
								stopRunningStrobe = false;
								Thread t = new Thread(new Runnable() {
	
									@Override
									public void run() {
										strobeLighting();
									}
	
								});
								t.start();
							} else {
								Toast.makeText(ToolkitActivity.this, getResources().getString(R.string.turn_off_flash), Toast.LENGTH_SHORT).show();
								// setChecked(false) calls this listener again at once with
								// isChecked false, before strobelightcheck is set below, so the
								// switch-off branch also runs.
								sw_strobe.setChecked(false);
								strobelightcheck = true;
							}
							
						} else {
							// Each strobe step lasts 300 ms, so the loop soon reaches its stop check;
							// strobeLighting dismisses the dialog once it has released the camera.
							// Clearing flashlightcheck lets the flashlight switch work again.
							pd.show();
							stopRunningStrobe = true;
							strobeLightOn = false;
							flashlightcheck = false;
									
						}
										
					}else{
						Toast.makeText(ToolkitActivity.this, getResources().getString(R.string.no_flash), Toast.LENGTH_SHORT).show();
					}
					
				}else{
					Toast.makeText(ToolkitActivity.this, getResources().getString(R.string.turn_off_flash), Toast.LENGTH_SHORT).show();
					// With the flag set, the call re-entered from setChecked(false) comes here
					// again and stops there, since the switch is already off.
					sw_strobe.setChecked(false);
					strobelightcheck = true;
				}
				
			}
		});
		
		sw_flashlight.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if(!flashlightcheck){
					if(hasFlash){
										
						if(!strobeLightOn){
		
							if(isChecked){
								if(!strobeLightOn){
									try {
										cam = Camera.open();
									} catch (RuntimeException e) {
										// The camera is in use elsewhere: the switch goes back off.
										sw_flashlight.setChecked(false);
										return;
									}
							        params = cam.getParameters();
							        params.setFlashMode(Parameters.FLASH_MODE_TORCH);
							        cam.setParameters(params);
							        
				                    // Gives startPreview a target. The texture is never read.
				                    SurfaceTexture mPreviewTexture = new SurfaceTexture(0);

							        try {
							            cam.setPreviewTexture(mPreviewTexture);
							        } catch (IOException t) {
							        }
				                    
							        cam.startPreview();
							        flashLightOn = true;							        
								}else{
									Toast.makeText(ToolkitActivity.this, getResources().getString(R.string.turn_off_strobe), Toast.LENGTH_SHORT).show();
								}
								
							}else{						
								// cam is null if Camera.open failed or the flashlight was never
								// on, so unchecking then does nothing.
								if(cam != null){						
									params.setFlashMode(Parameters.FLASH_MODE_OFF);
							        cam.stopPreview();
							        // Releasing frees the camera so a later strobe can open it.
							        // Clearing strobelightcheck lets the strobe switch work again.
							        cam.release();
							        cam = null;
							        params = null;
							        flashLightOn = false;
							        strobelightcheck = false;
								}						
							}
							
						}else{
							Toast.makeText(ToolkitActivity.this, getResources().getString(R.string.turn_off_strobe), Toast.LENGTH_SHORT).show();
							sw_flashlight.setChecked(false);
							flashlightcheck = true;
						}
						
					}else{
						Toast.makeText(ToolkitActivity.this, getResources().getString(R.string.no_flash), Toast.LENGTH_SHORT).show();
					}
					
				}else{
					Toast.makeText(ToolkitActivity.this, getResources().getString(R.string.turn_off_strobe), Toast.LENGTH_SHORT).show();
					sw_flashlight.setChecked(false);
					flashlightcheck = true;
				}
			}
		});		
	}
	
	/**
	 * Checking loads the asset and plays it looping at full volume. Unchecking stops and releases the
	 * player started by the last check.
	 */
	private void playAlarmSound(boolean isChecked){
		try {			
			if(isChecked){
				descriptor = ToolkitActivity.this.getAssets().openFd("alarm.wav");
				player = new MediaPlayer();
							
				// An asset descriptor can point into the whole package file, so the start offset
				// and length pick out alarm.wav within it.
				long start = descriptor.getStartOffset();
				long length = descriptor.getLength();
				player.setDataSource(descriptor.getFileDescriptor(), start, length);				 
	            player.prepare();
	            player.setVolume(1.0f, 1.0f);
	            player.setLooping(true);
	            player.start();
			}else{
				player.stop();
				player.release();
				player = null;
				descriptor = null;
			}
			 
		} catch (IOException e) {
			// A failure to open or prepare the sound is only logged. The switch stays checked and
			// player may be left without a started sound.
			e.printStackTrace();
		}
	}
	private void strobeLighting() {
		try {
			SurfaceTexture mPreviewTexture;
			
		// Runs on the worker thread started by the strobe switch.
		Camera camera = Camera.open();

		// Two parameter copies are made once, so each loop step only applies one of them, torch or
		// off.
		Camera.Parameters paramsOn = camera.getParameters();
		Camera.Parameters paramsOff = camera.getParameters();

		paramsOn.setFlashMode(Parameters.FLASH_MODE_TORCH);
		paramsOff.setFlashMode(Parameters.FLASH_MODE_OFF);
		
		
		
		// One pass is 300 ms on plus 300 ms off, 600 ms in total, or about 1.7 flashes a second. A
		// stop request is seen at the next pass, up to about 600 ms later.
		while (!stopRunningStrobe) {
			camera.setParameters(paramsOn);
			camera.startPreview();
			Thread.sleep(300);
			camera.setParameters(paramsOff);
			
            // A new texture is set as the preview target each off step before the preview is
            // restarted.
            mPreviewTexture = new SurfaceTexture(0);
            try
            {
            	camera.setPreviewTexture(mPreviewTexture);
            }
            catch (IOException t) {}
			
            camera.startPreview();
			Thread.sleep(300);
		}
		
		if(stopRunningStrobe){
			camera.stopPreview();
			camera.release();
			
		}
		// Dialogs belong to the UI thread, so the dismiss is posted there.
		runOnUiThread(new Runnable(){
			public void run(){				
			pd.dismiss();
			
			}
        });
		
		}
		catch (Exception e){
			// The camera could not be opened or failed. Turning the switch off clears the strobe's
			// state as unchecking it does, and the dialog that shows goes with it.
			runOnUiThread(new Runnable(){
				public void run(){
				sw_strobe.setChecked(false);
				pd.dismiss();
				}
			});
		}
	}
}
