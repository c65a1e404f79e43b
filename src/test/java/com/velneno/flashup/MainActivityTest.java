/*
 * Drives MainActivity through Robolectric as a user would: launching from the launcher intent,
 * dragging the knob, swiping the pager, tapping the call and message icons and answering
 * permission requests. setUp gives every test a device with a flash, camera permission and
 * playable sounds; tests that need otherwise change this before start. Timing runs on the paused
 * main looper, which idle advances, so blink periods are asserted at exact millisecond offsets.
 * The camera and media player are read from MainActivity's private fields by reflection, and
 * settings are read from the "FlashOn" preferences.
 */
package com.velneno.flashup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Each data source reports a 100 ms length and no preparation delay, so the activity's
        // sounds can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Opens MainActivity as the launcher does, through the manifest's launcher intent. */
    static ActivityController<MainActivity> launch(Context context) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup runs create, start, postCreate and resume and makes the window visible, so the
        // views are laid out before the test touches them.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private void start() {
        controller = launch(app);
        activity = controller.get();
        // Lets work posted during startup run before any assertion.
        idle(500);
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due; idle(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static boolean torchOn(Camera camera) {
        // Lit means the torch mode is set and the preview is running, the pair the app switches
        // together.
        return Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode())
                && shadowOf(camera).isPreviewing();
    }

    private Camera camera() {
        return ReflectionHelpers.getField(activity, "camera");
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("FlashOn", Context.MODE_PRIVATE);
    }

    private String header(int id) {
        return app.getString(id);
    }

    private static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private int soundPlayed() {
        // The player the activity holds; its source res id tells which sound was chosen.
        MediaPlayer mp = ReflectionHelpers.getField(activity, "mp");
        return shadowOf(mp).getSourceResId();
    }

    /** Drags the knob by dy pixels in steps, letting each frame settle, then lets go. */
    private void dragKnob(float dy) {
        View knob = activity.findViewById(R.id.img);
        // All events share timestamp t, and only the y position changes; a negative dy drags up
        // and a positive one drags down.
        long t = SystemClock.uptimeMillis();
        float y = 1000;
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        for (int i = 0; i < 3; i++) {
            knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, y + dy, 0));
            idle(20);
        }
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, y + dy, 0));
        // The 500 ms after release lets anything posted on release run before the test checks.
        idle(500);
    }

    /**
     * smoothScroll false switches the page at once, with no scroll animation to idle through.
     */
    private void swipeTo(int page) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(page, false);
    }

    @Test
    public void startShowsKnobPagerAndSavedSettings() {
        // header1 is saved on with count 5; header2 has count 3 but no on flag, so it must show as
        // off.
        prefs().edit().putInt(header(R.string.header1) + "1", 5).putBoolean(header(R.string.header1) + "2", true)
                .putInt(header(R.string.header2) + "1", 3).apply();
        start();

        assertEquals("", activity.getSupportActionBar().getTitle());
        assertEquals(R.drawable.off, imageOf(activity.findViewById(R.id.img)));
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The pager offers 24 pages and opens on page 0, the steady-torch page.
        assertEquals(24, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.drawable.cfa, imageOf(activity.findViewById(R.id.call)));
        TextView callText = activity.findViewById(R.id.CallIncText);
        assertEquals("5", callText.getText().toString());
        assertEquals(View.VISIBLE, callText.getVisibility());
        assertEquals(R.drawable.mfp, imageOf(activity.findViewById(R.id.messaging)));
        assertEquals(View.GONE, activity.findViewById(R.id.MessageIncText).getVisibility());
        assertNotNull(activity.findViewById(R.id.adView));
    }

    @Test
    public void withoutFlashTheDialogsOkClosesTheActivity() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        start();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Sorry, your device doesn't support flash light!",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraPermissionIsAskedOnStartAndAGrantKeepsTheCamera() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        start();

        // With the permission denied, start requests it under the activity's camera request code.
        assertEquals(MainActivity.MY_PERMISSIONS_REQUEST_CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_CAMERA,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());
        // A granted result keeps the activity open and holding a camera.
        assertNotNull(camera());
    }

    @Test
    public void deniedCameraPermissionClosesTheActivity() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        start();

        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_CAMERA,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void knobUpOnPageZeroLightsSteadyTorchWithSoundAndDownTurnsItOff() {
        start();

        dragKnob(-300);
        assertEquals(R.drawable.on, imageOf(activity.findViewById(R.id.img)));
        assertTrue(torchOn(camera()));
        assertEquals(R.raw.mswitch, soundPlayed());
        // Page 0 gives a steady torch, still lit after 2000 ms of looper time.
        idle(2000);
        assertTrue(torchOn(camera()));

        dragKnob(300);
        assertEquals(R.drawable.off, imageOf(activity.findViewById(R.id.img)));
        assertFalse(torchOn(camera()));
    }

    @Test
    public void knobUpOnAPageBlinksAtThatRateUntilItIsDraggedDown() {
        start();
        swipeTo(4);

        dragKnob(-300);
        assertTrue(torchOn(camera()));
        // Page 4 blinks with a 250 ms half-period: off at 250, on at 500.
        idle(250);
        assertFalse(torchOn(camera()));
        idle(250);
        assertTrue(torchOn(camera()));

        // Dragging the knob up again restarts the one blink rather than adding a second.
        dragKnob(-300);
        // Twenty 50 ms samples cover 1000 ms, which at 250 ms per toggle is 4 changes; a second
        // loop running alongside would change the count.
        int toggles = 0;
        for (int i = 0; i < 20; i++) {
            boolean was = torchOn(camera());
            idle(50);
            if (was != torchOn(camera())) toggles++;
        }
        assertEquals(4, toggles);

        dragKnob(300);
        assertFalse(torchOn(camera()));
        // Still off a full second later, so no queued toggle relit the torch.
        idle(1000);
        assertFalse(torchOn(camera()));
    }

    @Test
    public void swipingShowsThePageTicksAndReratesARunningTorch() {
        start();
        dragKnob(-300);

        swipeTo(2);
        // Swiping to page 2 shows its number and plays the inc sound.
        assertEquals("2", ((TextView) activity.findViewById(R.id.incText)).getText().toString());
        assertEquals(R.raw.inc, soundPlayed());
        assertTrue(torchOn(camera()));
        // The lit torch now goes off after 500 ms, the page-2 half-period.
        idle(500);
        assertFalse(torchOn(camera()));

        swipeTo(0);
        // Back on page 0 the torch settles steady and is lit after 2000 ms.
        idle(2000);
        assertTrue(torchOn(camera()));
    }

    @Test
    public void movingToALowerPageReratesTheBlink() {
        start();
        swipeTo(4);
        dragKnob(-300);

        // From page 4 to page 2 the loop restarts lit with a 500 ms half-period: still on at 250,
        // off at 500.
        swipeTo(2);
        assertTrue(torchOn(camera()));
        idle(250);
        assertTrue(torchOn(camera()));
        idle(250);
        assertFalse(torchOn(camera()));
    }

    @Test
    public void callIconTapCompletedByThePhoneStateGrantTurnsCallFlashOn() {
        start();
        swipeTo(5);

        // Without READ_PHONE_STATE granted, the tap only requests the permission; the grant result
        // below saves the setting.
        activity.findViewById(R.id.call).performClick();
        assertEquals(MainActivity.MY_PERMISSIONS_REQUEST_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_PHONE_STATE,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});

        // Page 5 becomes the call blink count, saved under header1 with the on flag, and the
        // phone-state receiver is enabled.
        assertEquals(5, prefs().getInt(header(R.string.header1) + "1", 0));
        assertTrue(prefs().getBoolean(header(R.string.header1) + "2", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, PhoneStateReceiver.class)));
        assertEquals(R.drawable.cfa, imageOf(activity.findViewById(R.id.call)));
        TextView callText = activity.findViewById(R.id.CallIncText);
        assertEquals("5", callText.getText().toString());
        assertEquals(View.VISIBLE, callText.getVisibility());
        assertEquals(app.getString(R.string.activated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageIconTapTurnsMessageFlashOnAndTheNextTapOff() {
        // Granted before start, so the tap saves at once with no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        start();
        swipeTo(3);
        View icon = activity.findViewById(R.id.messaging);
        ComponentName receiver = new ComponentName(app, SmsStateReceiver.class);

        icon.performClick();
        // Page 3 becomes the SMS blink count.
        assertEquals(3, prefs().getInt(header(R.string.header2) + "1", 0));
        assertTrue(prefs().getBoolean(header(R.string.header2) + "2", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));
        assertEquals(R.drawable.mfa, imageOf(icon));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MessageIncText).getVisibility());
        assertEquals(app.getString(R.string.activated), ShadowToast.getTextOfLatestToast());

        // A second tap clears the on flag, disables the receiver and restores the passive icon and
        // the hidden count.
        icon.performClick();
        assertFalse(prefs().getBoolean(header(R.string.header2) + "2", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));
        assertEquals(R.drawable.mfp, imageOf(icon));
        assertEquals(View.GONE, activity.findViewById(R.id.MessageIncText).getVisibility());
        assertEquals(app.getString(R.string.deactivated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onPageZeroATapWarnsAndSavesNothing() {
        // Granted so that the tap is not turned into a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        start();

        activity.findViewById(R.id.call).performClick();
        assertEquals(app.getString(R.string.warning), ShadowToast.getTextOfLatestToast());
        // No on flag is written, and the call icon keeps its passive image.
        assertFalse(prefs().contains(header(R.string.header1) + "2"));
        assertEquals(R.drawable.cfp, imageOf(activity.findViewById(R.id.call)));
    }

    @Test
    public void destroyTurnsTheTorchOffSilentlyAndReleasesTheCamera() {
        start();
        dragKnob(-300);
        Camera camera = camera();
        MediaPlayer switchSound = ReflectionHelpers.getField(activity, "mp");

        // Runs the full teardown; the torch must go off and the camera must be released.
        controller.pause().stop().destroy();
        assertFalse(torchOn(camera));
        assertTrue(shadowOf(camera).isReleased());
        // The mp field still holds the same player, so turning the torch off during teardown
        // created no new switch sound.
        assertEquals(switchSound, ReflectionHelpers.getField(activity, "mp"));
    }
}
