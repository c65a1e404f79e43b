/*
 * Watches phone state broadcasts. On ringing it starts FlashBlinkService with the stored blink
 * count, if the call alert is on and the service isn't running already. Off-hook or idle stops it.
 * The count and flag come from the same "FlashOn" keys MainActivity writes, and MainActivity
 * enables or disables this receiver.
 */
package com.velneno.flashup;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneStateReceiver extends BroadcastReceiver {

    private SharedPreferences sharedPref;
    private int blinkTimes;

    @Override
    public void onReceive(Context context, Intent intent) {
        // An exception inside the block, such as from a missing state extra, is printed and the
        // broadcast ignored.
        try{
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

            if(state.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                startFlashBlinkService(context);
            }


            if(state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                stopFlashBlinkService(context);
            }

            if(state.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                stopFlashBlinkService(context);
            }


        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void startFlashBlinkService(Context context){

        if(!isBlinkServiceRunning(context)) {
            sharedPref = MyApplication.getInstance().getSharedPreferences(
                    "FlashOn", Context.MODE_PRIVATE);
            String callheader = context.getResources().getString(R.string.header1);
            // Count defaults to 9 when unsaved. The flag then defaults to false, so no service
            // starts.
            blinkTimes = sharedPref.getInt(callheader + "1", 9);
            boolean isOpen = sharedPref.getBoolean(callheader + "2", false);
            Log.i("isOpen", String.valueOf(isOpen));


            if(isOpen) {

                Intent iService = new Intent(context, FlashBlinkService.class);
                iService.putExtra("blinkTimes", blinkTimes);

                Log.i("blinkTimes", String.valueOf(blinkTimes));

                context.startService(iService);
            }

        }
    }

    public void stopFlashBlinkService(Context context){

        if(isBlinkServiceRunning(context)) {

            Intent iService = new Intent(context, FlashBlinkService.class);
            context.stopService(iService);
        }
    }

    /**
     * Looks for the service by class name among the running services. Because of this check,
     * repeated ringing broadcasts don't restart a service already running.
     */
    public boolean isBlinkServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.velneno.flashup.FlashBlinkService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
