package com.cyretro.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * 
 * Receives the pushes sent when a volunteer changes state ("volunteerNo:login:lat:lon:active")
 * and passes them on to the priority map as the local broadcast "mappersv".
 * Only a sender holding com.google.android.c2dm.permission.SEND may deliver them (see the manifest),
 * and the app holds {@link com.cyretro.Manifest.permission#C2D_MESSAGE} so that no other app receives them.
 *
 */
public class PushReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		Log.v("MAPPERS", "Push message: " + message);
		
		Intent local = new Intent("mappersv");
		local.putExtra("message", message);
		LocalBroadcastManager.getInstance(context).sendBroadcast(local);
	}
}
