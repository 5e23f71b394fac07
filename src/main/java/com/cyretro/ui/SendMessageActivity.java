package com.cyretro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyretro.R;
import com.cyretro.util.GPSTracker;
import com.cyretro.util.MappersConfig;

import java.util.ArrayList;

/**
 * 
 * Sends an emergency message with the user's location by SMS to the external
 * contacts saved in the flood plan, and keeps each sent message
 * 
 *
 */
public class SendMessageActivity extends Activity {
	
	/** Preferences file of the external contacts, as BasicInfoActivity saves them */
	private static final String PREFS_EXTERNAL_CONTACTS = "ExternalContactsInfo";
	
	/** Key prefix of the kept messages: EmergencyMessage-1, EmergencyMessage-2, ... */
	private static final String MESSAGE_KEY = "EmergencyMessage-";
	
	/** UI buttons and widgets for this activity */
	private EditText edit_message;
	private ImageView btn_send;
	private ImageView btn_messages;
	private ImageView btn_back;
	
	/** Signifies back button has been pressed */
	private boolean isBackPressed = false;
	
	@Override
	public void onBackPressed() {
		if(isBackPressed)
			super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_message);
		
		/** Get references to all the UI buttons and widgets */
		edit_message = (EditText)findViewById(R.id.edit_message);
		btn_send = (ImageView)findViewById(R.id.btn_send);
		btn_messages = (ImageView)findViewById(R.id.btn_messages);
		btn_back = (ImageView)findViewById(R.id.img_back);
		
		btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isBackPressed = true;
				onBackPressed();
			}
		});
		
		/** Set title for this activity */
		TextView txtTabBar = (TextView)findViewById(R.id.txt_tab_bar);
		txtTabBar.setText(getResources().getString(R.string.sms_title));
		
		/** Send the typed message with the location to every external contact */
		btn_send.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String message = edit_message.getText().toString();
				ArrayList<String> numbers = ReadContactNumbersFromPreferences();
				
				if(message.trim().equalsIgnoreCase("")) {
					showAlertDialog(getResources().getString(R.string.sms_message_missing),
							getResources().getString(R.string.sms_message_missing_msg));
				} else if(numbers.size() == 0) {
					showAlertDialog(getResources().getString(R.string.sms_no_contacts),
							getResources().getString(R.string.sms_no_contacts_msg));
				} else {
					GPSTracker gps = new GPSTracker(SendMessageActivity.this);
					if(gps.canGetLocation())
						message = message + " Location " + gps.getLatitude() + " " + gps.getLongitude();
					
					for(int i = 0; i < numbers.size(); i++) {
						SmsManager.getDefault().sendTextMessage(numbers.get(i), null, message, null, null);
					}
					
					SaveMessageToPreferences(message);
					edit_message.setText("");
					showAlertDialog(getResources().getString(R.string.sms_sent),
							getResources().getString(R.string.sms_sent_msg));
				}
			}
		});
		
		/** Launch the list of sent messages */
		btn_messages.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SendMessageActivity.this, ListViewActivity.class)
						.putStringArrayListExtra("test", ReadMessagesFromPreferences()));
			}
		});
	}
	
	/**
	 * Reads the numbers of the saved external contacts: entries "1. Name - number"
	 */
	private ArrayList<String> ReadContactNumbersFromPreferences() {
		SharedPreferences sp = getSharedPreferences(PREFS_EXTERNAL_CONTACTS, MODE_PRIVATE);
		ArrayList<String> numbers = new ArrayList<String>();
		
		for(Object item : sp.getAll().values()) {
			String[] parts = item.toString().split(" - ");
			numbers.add(parts[parts.length - 1].trim());
		}
		return numbers;
	}
	
	/**
	 * Keeps a sent message under the next free key
	 */
	private void SaveMessageToPreferences(String message) {
		SharedPreferences sp = getSharedPreferences(MappersConfig.PREFS_FILE_NAME_EMERGENCY_MESSAGE, MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(MESSAGE_KEY + (sp.getAll().size() + 1), message);
		editor.commit();
	}
	
	/**
	 * Reads the kept messages, oldest first
	 */
	private ArrayList<String> ReadMessagesFromPreferences() {
		SharedPreferences sp = getSharedPreferences(MappersConfig.PREFS_FILE_NAME_EMERGENCY_MESSAGE, MODE_PRIVATE);
		ArrayList<String> messages = new ArrayList<String>();
		
		for(int i = 1; i <= sp.getAll().size(); i++) {
			messages.add(sp.getString(MESSAGE_KEY + i, ""));
		}
		return messages;
	}
	
	/**
	 * Method for showing Alert Dialog
	 */
	private void showAlertDialog(String title, String msg) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setTitle(title);
		builder1.setMessage(msg);
		builder1.setCancelable(false);
		
		builder1.setNegativeButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		
		AlertDialog alertBox = builder1.create();
		alertBox.show();
	}
}
