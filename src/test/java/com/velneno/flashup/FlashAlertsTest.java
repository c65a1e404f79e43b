/*
 * Checks end to end that the phone-state and SMS receivers and the home-screen widget start and
 * stop FlashBlinkService as their saved settings say. Broadcasts and widget clicks go through
 * Robolectric, and runStartedService then builds the service from the intent that was queued.
 * Timing is asserted by advancing the paused main looper with MainActivityTest.idle, which runs
 * every handler post that falls due. Torch state is read from the service's private camera.
 */
package com.velneno.flashup;

import static com.velneno.flashup.MainActivityTest.idle;
import static com.velneno.flashup.MainActivityTest.torchOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FlashAlertsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Saves a setting as MainActivity does and enables its receiver. */
    private void setting(int header, Class<?> receiver, int count, boolean on) {
        // Settings are stored under the header string plus "1" for the blink count and "2" for the
        // on flag; commit writes them before the broadcast is sent.
        String key = app.getString(header);
        app.getSharedPreferences("FlashOn", Context.MODE_PRIVATE).edit()
                .putInt(key + "1", count).putBoolean(key + "2", on).commit();
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, receiver),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /** Plays the system's part for a startService the app made: runs the service, lists it as running. */
    private ServiceController<FlashBlinkService> runStartedService(int blinkTimes) {
        // Takes the next queued start, so each call consumes one startService; -1 as the default
        // makes a missing extra fail the check.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FlashBlinkService.class.getName(), started.getComponent().getClassName());
        assertEquals(blinkTimes, started.getIntExtra("blinkTimes", -1));
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = started.getComponent();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
        // create and startCommand run onCreate and onStartCommand with flags 0 and startId 1; the
        // service keeps running until the test calls destroy.
        return Robolectric.buildService(FlashBlinkService.class, started).create().startCommand(0, 1);
    }

    private static Camera camera(ServiceController<FlashBlinkService> service) {
        // Read by reflection; it is set by getCamera during onStartCommand.
        return ReflectionHelpers.getField(service.get(), "camera");
    }

    private void stopsService() {
        assertEquals(FlashBlinkService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private void callState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        // Receivers run on the main looper, so idling it delivers the broadcast.
        idle(0);
    }

    @Test
    public void ringingBlinksTheTorchAtTheSavedCountAndIdleStopsIt() {
        setting(R.string.header1, PhoneStateReceiver.class, 4, true);

        callState(TelephonyManager.EXTRA_STATE_RINGING);
        ServiceController<FlashBlinkService> service = runStartedService(4);
        Camera camera = camera(service);
        assertTrue(torchOn(camera));
        // Count 4 gives a 250 ms half-period: off at 250, on again at 500.
        idle(250);
        assertFalse(torchOn(camera));
        idle(250);
        assertTrue(torchOn(camera));

        callState(TelephonyManager.EXTRA_STATE_IDLE);
        stopsService();
        // The stop is only recorded by the shadow, so destroy runs onDestroy to check that the
        // torch goes off and the camera is released.
        service.destroy();
        assertFalse(torchOn(camera));
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void anSmsBlinksTheTorchAndStopsIt1500msLater() {
        setting(R.string.header2, SmsStateReceiver.class, 3, true);

        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        idle(0);
        ServiceController<FlashBlinkService> service = runStartedService(3);
        assertTrue(torchOn(camera(service)));
        // The stop must land at exactly 1500 ms: none at 1499, one a millisecond later.
        idle(1499);
        assertNull(shadowOf(app).getNextStoppedService());
        idle(1);
        stopsService();
    }

    @Test
    public void withTheSettingOffABroadcastStartsNothing() {
        setting(R.string.header1, PhoneStateReceiver.class, 4, false);

        callState(TelephonyManager.EXTRA_STATE_RINGING);
        // With the on flag false, the receiver is enabled yet starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void widgetTapLightsASteadyTorchAndTheNextTapTurnsItOff() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);
        View button = shadowOf(manager).getViewFor(id).findViewById(R.id.widgetBtn);
        assertEquals(R.drawable.widgetoff, imageOf(id));

        button.performClick();
        idle(0);
        assertEquals(R.drawable.widgeton, imageOf(id));
        // The widget starts the service with count 0, which gives a steady torch.
        ServiceController<FlashBlinkService> service = runStartedService(0);
        Camera camera = camera(service);
        idle(2000);
        assertTrue(torchOn(camera));
        // An SMS meanwhile leaves the widget's torch running.
        setting(R.string.header2, SmsStateReceiver.class, 3, true);
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        // 2000 ms is past the SMS stop delay of 1500 ms, so the absence of a stop shows the
        // widget's torch was left alone.
        idle(2000);
        assertNull(shadowOf(app).getNextStoppedService());

        shadowOf(manager).getViewFor(id).findViewById(R.id.widgetBtn).performClick();
        idle(0);
        assertEquals(R.drawable.widgetoff, imageOf(id));
        stopsService();
        service.destroy();
        assertFalse(torchOn(camera));
    }

    private int imageOf(int widgetId) {
        ImageView button = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)
                .findViewById(R.id.widgetBtn);
        // Returns the resource id that the button's drawable was loaded from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }
}
