/*
 * Provides a home-screen toggle that turns the blink service on or off. Each redraw shows the on
 * or off image and starts or stops the service to match. It then arms the button with a broadcast
 * carrying the opposite flag, so each tap flips the state. Taps come back through onReceive as
 * update broadcasts carrying that flag. onUpdate always draws the off state, which also stops the
 * service.
 */
package com.velneno.flashup;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {
	private static final String ACTION_CLICK = "ACTION_CLICK";

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId[])
	{
		 ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
	     int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
	     for (int widgetId : allWidgetIds) {
	    	 updateSwitch(context,appWidgetManager,widgetId,false);

	     }
	}
	public void onReceive(Context context, Intent intent) {
	    super.onReceive(context, intent);
	    Log.d("SWitch Widget","On Receive");
	    if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
	        Log.d("SWitch Widget","Widget Choose");
	        // A missing extra reads as false, so a plain update broadcast without the flag also
	        // draws the off state and stops the service.
	        boolean flag=intent.getBooleanExtra("flag",false);
	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

	        // Apply the requested switch state to every instance of this widget
	        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
	        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
	        
	        for (int appWidgetID : appWidgetIds) {
	        	updateSwitch(context, appWidgetManager, appWidgetID,flag);
	        }
	    }
	}
	/**
	 * The flag is the state to show now; the button is then armed to request the opposite one.
	 */
	private void updateSwitch(Context context, AppWidgetManager appWidgetManager, int appWidgetId,boolean flag) {
		Log.d("SWitch Widget","Switch1");
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        // The state the next tap will request: after drawing on, a tap asks for off, and after
        // drawing off, a tap asks for on.
        boolean nextFlag;
        if(flag)
        {
			views.setImageViewResource(R.id.widgetBtn,R.drawable.widgeton);
			nextFlag=false;
			startFlashBlinkService(context);
        }else{
        	views.setImageViewResource(R.id.widgetBtn, R.drawable.widgetoff);
        	nextFlag=true;
			stopFlashBlinkService(context);
        }
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetId);
        intent.putExtra("flag",nextFlag);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every instance share one PendingIntent
        // whose extras are replaced on each redraw, so the last flag written applies to every
        // button.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,  0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widgetBtn, pendingIntent);
        // Pushes the new image and click action to this one instance.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
	public void startFlashBlinkService(Context myContext){
		if(!isBlinkServiceRunning(myContext))
		{
		Intent iService = new Intent(myContext,FlashBlinkService.class);
		// The widget requests a count of 0 instead of reading the stored message count.
		iService.putExtra("blinkTimes", 0);
		myContext.startService(iService);
		}
	}
	/**
	 * Stopping is skipped when the service is not listed as running.
	 */
	public void stopFlashBlinkService(Context myContext){
		if(isBlinkServiceRunning(myContext))
		{
		Intent iService = new Intent(myContext,FlashBlinkService.class);
		myContext.stopService(iService);
		}
	}
	/**
	 * Scans every running service the system reports and compares class names against the fully
	 * qualified service name.
	 */
	public boolean isBlinkServiceRunning(Context myContext) {
	    ActivityManager manager = (ActivityManager) myContext.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("com.velneno.flashup.FlashBlinkService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
