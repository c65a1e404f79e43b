/*
 * Starts the flash blink service for an incoming broadcast, but only when the stored message
 * setting is enabled, and passes the stored blink count along. The delayed stop is tied to whether
 * the service was already running before this broadcast arrived. Start and stop both consult the
 * running-service check first, so neither acts twice.
 */
package com.velneno.flashup;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

/**
 * Starts the blink service when the broadcast arrives and schedules a stop 1500 ms later. A service
 * that was already running, for a call or the widget, is left running.
 */
public class SmsStateReceiver  extends BroadcastReceiver{
	private SharedPreferences sharedPref;
	private Context appContext;
	private int blinkTimes;
	@Override
	public void onReceive(Context context, Intent intent) {
		appContext=context;
		Log.i("Sms Srvice", "yeni sms geldi");
		// Captured before starting, so the delayed stop only undoes a start made by this broadcast
		// and never ends one begun by a call or the widget.
		final boolean wasRunning = isBlinkServiceRunning(appContext);
		startFlashBlinkService(appContext);
		
		// The Handler attaches to the looper of the thread running onReceive, so the stop runs
		// there after the delay.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		  @Override
		  public void run() {
			  if(!wasRunning) {
				  stopFlashBlinkService(appContext);
			  }
		  }
		}, 1500);

	}
	 
	public void startFlashBlinkService(Context myContext){
		if(!isBlinkServiceRunning(myContext))
		{
		// Both keys are the header2 string with "1" or "2" appended.
		sharedPref=MyApplication.getInstance().getSharedPreferences("FlashOn",Context.MODE_PRIVATE);
		String messageHeader=myContext.getResources().getString(R.string.header2);
		// With no stored count, 5 blinks are requested; with no stored flag, nothing starts.
		blinkTimes=sharedPref.getInt(messageHeader+"1", 5);
		boolean isMessageActived=sharedPref.getBoolean(messageHeader+"2",false);
		if(isMessageActived){
		Intent iService = new Intent(myContext,FlashBlinkService.class);
    	iService.putExtra("blinkTimes", blinkTimes);
		myContext.startService(iService);
		}
		}
	}
	public void stopFlashBlinkService(Context myContext){
		if(isBlinkServiceRunning(myContext))
		{
		Intent iService = new Intent(myContext,FlashBlinkService.class);
		myContext.stopService(iService);
		}
	}
	public boolean isBlinkServiceRunning(Context myContext) {
	    ActivityManager manager = (ActivityManager) myContext.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        // Matches the fully qualified class name, so moving or renaming the service class
	        // makes this check never match.
	        if ("com.velneno.flashup.FlashBlinkService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

}
