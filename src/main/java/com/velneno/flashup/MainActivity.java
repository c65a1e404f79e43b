/*
 * Runs a flashlight screen: dragging a switch image turns the camera torch on or off, and a
 * horizontal pager of 24 tick pages picks the mode. Page 0 is a steady torch, and page n toggles
 * the torch every 1000/n ms from a Runnable that re-posts itself on m_handler. Two buttons turn
 * call and SMS flash alerts on or off. Each checks its runtime permission, stores the current page
 * and an enabled flag in the "FlashOn" preferences, and enables or disables the matching receiver
 * component. The torch calls rely on camera and params from getCamera, isFlashOn keeps on and off
 * calls from repeating, and powerbtn lets the pager listener know whether the switch is on.
 */
package com.velneno.flashup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes come back in onRequestPermissionsResult and tell the three permission prompts
     * apart.
     */
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 102;
    public static final int MY_PERMISSIONS_REQUEST_PHONE_STATE = 103;
    public static final int MY_PERMISSIONS_REQUEST_RECEIVE_SMS = 104;

    /**
     * Posts blink steps on the thread that created it, the main thread in onCreate, so the torch
     * calls and view updates stay on the UI thread.
     */
    private Handler m_handler;
    /**
     * The running blink Runnable. flashOnWithInc replaces it on each call, so its callers clear
     * the handler's queue before starting a new rate.
     */
    private Runnable m_handlerTask;
    /**
     * Gap between the view's Y and the finger's raw Y at touch-down, added back on each move so
     * the image follows the finger without jumping.
     */
    private float dY;
    private ImageView imageView;
    /**
     * The view's Y at touch-down. Each move compares against it to set the drag direction.
     */
    private float y1;
    /**
     * True when the last move went above the start point. ACTION_UP uses it to decide which way
     * the switch settles.
     */
    private boolean open;

    private Camera camera;
    private Camera.Parameters params;
    private boolean hasFlash;
    /**
     * Mirrors the torch state, so turnOnFlash and turnOffFlash do nothing when the torch is
     * already in the asked-for state.
     */
    private boolean isFlashOn = false;
    /**
     * Blink phase: true means the next tick turns the torch on, false means it turns it off.
     */
    private boolean closeAuto = false;
    /**
     * Holds the latest player only. Each player releases itself on completion, so overlapping
     * sounds each keep their own player.
     */
    private MediaPlayer mp;

    private String forCase = "";

    private TextView number;
    private ViewPager vp;

    /**
     * Holds at most two selected pages, the previous and the current, so onPageSelected can tell
     * whether the rate rose or fell.
     */
    private List<Integer> mQueue = new ArrayList<Integer>();
    /**
     * Last page the tick sound played for. It starts at -1 so the first scroll event always plays.
     */
    int prevPos = -1;

    private InterstitialAd mInterstitialAd;

    /**
     * One entry per pager page, so its length (24) sets the page count and the highest blink rate
     * (23). Every page shows the same drawable.
     */
    private Integer[] lists = {
            R.drawable.increment,R.drawable.increment,R.drawable.increment,R.drawable.increment,
            R.drawable.increment,R.drawable.increment,R.drawable.increment,R.drawable.increment,
            R.drawable.increment,R.drawable.increment,R.drawable.increment,R.drawable.increment,
            R.drawable.increment,R.drawable.increment,R.drawable.increment,R.drawable.increment,
            R.drawable.increment,R.drawable.increment,R.drawable.increment,R.drawable.increment,
            R.drawable.increment,R.drawable.increment,R.drawable.increment,R.drawable.increment
    };

    private TextView callText;
    private TextView messageText;
    private ImageView callFlash;
    private ImageView messagingFlash;
    /**
     * Current page. It is the blink rate and also the count the alert buttons save.
     */
    private int mPos;
    /**
     * Cached alert flags loaded from preferences. saveChanges flips them.
     */
    private boolean isCallActived;
    private boolean isMessageActived;
    /**
     * String resources used as key prefixes: prefix+"1" holds the saved count and prefix+"2" the
     * enabled flag. PhoneStateReceiver reads the same keys.
     */
    private String callheader;
    private String messageHeader;
    private SharedPreferences sharedPref;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On a device without flash the error dialog appears, and getCamera still runs.
        flashControl();
        getCamera();

        m_handler = new Handler();

        getSupportActionBar().setTitle("");

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        // Loaded once here. saveChanges shows the interstitial after a toggle, and only if it has
        // finished loading.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        //Banner show
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        callFlash = findViewById(R.id.call);
        messagingFlash = findViewById(R.id.messaging);
        callText = findViewById(R.id.CallIncText);
        messageText = findViewById(R.id.MessageIncText);
        callheader = getBaseContext().getResources().getString(R.string.header1);
        messageHeader = getBaseContext().getResources().getString(R.string.header2);

        //Shared Preferences
        sharedPref = getSharedPreferences(
                "FlashOn", Context.MODE_PRIVATE);

        //CALL TEXT SHOWING
        final int cTimes = sharedPref.getInt(callheader+"1",0);
        // Restores the call alert. With nothing saved, the count is 0 and the flag false, so the
        // count stays hidden.
        isCallActived = sharedPref.getBoolean(callheader+"2",false);
        Log.i("PREF-call", String.valueOf(isCallActived));
        callText.setText(String.valueOf(cTimes));

        if(isCallActived){
            callText.setVisibility(View.VISIBLE);
        }else{
            callText.setVisibility(View.GONE);
        }

        setCurrentImage("1",isCallActived);

        //MESSAGE TEXT SHOWING
        isMessageActived = sharedPref.getBoolean(messageHeader+"2",false);
        // Same restore for the message alert, under its own header prefix.
        final int mTimes = sharedPref.getInt(messageHeader +"1",0);
        Log.i("PREF-message", String.valueOf(isMessageActived));
        messageText.setText(String.valueOf(mTimes));

        if(isMessageActived){
            messageText.setVisibility(View.VISIBLE);
        }else{
            messageText.setVisibility(View.GONE);
        }

        setCurrentImage("2",isMessageActived);

        //CALL FLASH CLICKED
        callFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Above LOLLIPOP_MR1 (API 22), READ_PHONE_STATE is asked for at run time. If it is
                // missing, the request is made and onRequestPermissionsResult replays saveChanges
                // on grant. Older versions go straight to saveChanges.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (!checkIfAlreadyhavePhoneStatePermission()) {
                        requestForPhoneStatePermission();
                    } else {
                        saveChanges(callheader,mPos,"1");
                    }
                }else{
                    saveChanges(callheader,mPos,"1");
                }
            }
        });

        //MESSAGING FLASH CLICKED
        messagingFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow for RECEIVE_SMS, which leads to the message alert.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (!checkIfAlreadyhaveSMSPermission()) {
                        requestForSMSPermission();
                    } else {
                        saveChanges(messageHeader,mPos,"2");
                    }
                }else{
                    saveChanges(messageHeader,mPos,"2");
                }
            }
        });

        //SLIDE VIEW PAGER
        vp = findViewById(R.id.view_pager);
        number = findViewById(R.id.incText);

        // Starts on page 0, the steady torch. Seeding the queue with 0 gives the first
        // onPageSelected a previous page to compare with.
        vp.setCurrentItem(0);
        mPos = 0;
        mQueue.add(0);

        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled fires many times during one drag. The prevPos check plays the
                // tick only once per newly reached position. ViewPager reports the leftmost page in
                // view, which a settled scroll leaves a pixel short of, so the nearest page counts.
                position = Math.round(position + positionOffset);
                // Example: position 3 with offset 0.6 rounds to 4, so 4's tick plays once the page
                // is more than half in view. Later events at 3.8 or 4.0 round to 4 and stay
                // silent.
                if (prevPos != position) {
                    prevPos = position;
                    number.setText(String.valueOf(prevPos));
                    mp = MediaPlayer.create(MainActivity.this, R.raw.inc);
                    mp.setVolume(0.3f, 0.3f);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.reset();
                            mp.release();
                        }
                    });
                    mp.start();
                }
            }

            @Override
            public void onPageSelected(int position) {
                mPos = position;
                Log.i("mPos", String.valueOf(position));
                Log.i("onPageSelected", String.valueOf(position));
                number.setText(String.valueOf(position));

                //FOR QUEUE: keeps the previous and the current position
                if(mQueue.size() == 2){
                    mQueue.remove(0);
                    mQueue.add(position);
                }else{
                    mQueue.add(position);
                }

                // Page changes affect the torch only while the switch is on. Otherwise only the
                // number text changes.
                if(powerbtn) {
                    // Going to a lower page cancels the running blink and waits 100 ms. It then
                    // blinks at the new rate, or for page 0 turns the torch on steadily; pos 1
                    // keeps the switch sound from playing.
                    if (mQueue.get(0) > position) {
                        if (position != 0) {
                            m_handler.removeCallbacks(m_handlerTask);
                            m_handler.removeCallbacksAndMessages(null);

                            try {
                                Thread.sleep(100);
                            }catch (Exception ignored){}
                            flashOnWithInc(position);
                        } else {
                            m_handler.removeCallbacks(m_handlerTask);
                            m_handler.removeCallbacksAndMessages(null);

                            try {
                                Thread.sleep(100);
                            }catch (Exception ignored){}

                            turnOnFlash(1);
                        }
                    } else {
                        // Going up from a blinking page cancels the blink. Going up from page 0
                        // turns off the steady torch quietly, since pos 1 plays no sound, before
                        // the new blink starts.
                        if (mQueue.get(0) != 0) {
                            m_handler.removeCallbacks(m_handlerTask);
                            m_handler.removeCallbacksAndMessages(null);

                            try {
                                Thread.sleep(100);
                            }catch (Exception ignored){}
                        } else {
                            turnOffFlash(1);

                            try {
                                Thread.sleep(100);
                            }catch (Exception ignored){}
                        }

                        // Page 0 never blinks, and flashOnWithInc ignores 0 as well.
                        if (position != 0) {
                            flashOnWithInc(position);
                        }
                    }
                }
            }

            @Override
            public  void onPageScrollStateChanged(int state){}
        });


        imageView = findViewById(R.id.img);
        // The switch starts in the lower, off position.
        imageView.animate().translationY(40);
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records the start point and the finger offset. Returning true claims the
                        // gesture, so MOVE and UP events follow.
                        y1 = v.getY();
                        dY = v.getY() - event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        Log.i("view", String.valueOf(v.getY()));
                        Log.i("event", String.valueOf(event.getRawY()));
                        Log.i("dY", String.valueOf(dY));

                        // Direction is judged against the touch-down position, not the previous
                        // move.
                        if (v.getY() > y1) {
                            Log.i("DRAG STATE", "DOWN");
                            open = false;
                        }
                        else if (v.getY() < y1) {

                            open = true;
                            Log.i("DRAG STATE", "UP");
                        }

                        // A zero duration makes the image track the finger at once.
                        v.animate().y(event.getRawY() + dY).setDuration(0).start();

                        // Clamps the top at Y -1. Reaching it sets the on image and powerbtn, but
                        // the torch only starts on release.
                        if (v.getY() < -1) {
                            imageView.setImageResource(R.drawable.on);
                            powerbtn = true;
                            v.animate().y(-1).setDuration(0).start();
                        }

                        // Clamps the bottom at Y 76. Reaching it switches off at once: the blink
                        // is cancelled, the torch turned off (with the sound on page 0) and
                        // powerbtn cleared.
                        if (v.getY() > 76) {
                            imageView.setImageResource(R.drawable.off);

                            v.animate().y(76).setDuration(0).start();


                            m_handler.removeCallbacks(m_handlerTask);

                            m_handler.removeCallbacksAndMessages(null);
                            turnOffFlash(mPos);
                            powerbtn = false;

                        }

                        return true;
                    case MotionEvent.ACTION_UP:

                        // On release, Y 36 is the threshold. A downward drag below it switches
                        // off, otherwise the switch snaps back to the on position (-37). An upward
                        // drag above it switches on, otherwise it snaps back to off (40).
                        if (!open) {
                            if (v.getY() > 36) {

                                powerbtn=false;
                                imageView.setImageResource(R.drawable.off);
                                v.animate().translationY(40);

                                m_handler.removeCallbacks(m_handlerTask);

                                m_handler.removeCallbacksAndMessages(null);
                                turnOffFlash(mPos);

                            } else {
                                v.animate().translationY(-37);
                            }
                        } else {

                            if (v.getY() < 36) {
                                powerbtn=true;
                                imageView.setImageResource(R.drawable.on);
                                v.animate().translationY(-37);

                                // Page 0 means a steady torch with the switch sound, and any other
                                // page blinks at that rate. A blink left from an earlier drag up is
                                // cancelled first, so only one runs.
                                m_handler.removeCallbacksAndMessages(null);
                                if(mPos == 0){
                                    turnOnFlash(mPos);
                                }else{
                                    flashOnWithInc(mPos);
                                    Log.i("FlashIncworks",String.valueOf(mPos));
                                }

                            } else {
                                v.animate().translationY(40);
                            }
                        }
                        return true;
                }
                return false;
            }
        });

        SliderAdapter sliderAdapter = new SliderAdapter(MainActivity.this, lists);
        vp.setAdapter(sliderAdapter);
        // Keeping as many offscreen pages as there are pages keeps all 24 views alive. No clipping
        // and no padding let the narrow pages sit side by side.
        vp.setOffscreenPageLimit(sliderAdapter.getCount());
        vp.setClipChildren(false);
        vp.setClipToPadding(false);
        vp.setPageMargin(0);
        vp.setPadding(0, 0, 0, 0);


    }

    /**
     * Switch state, written by the touch handler and read by the pager listener.
     */
    private boolean powerbtn = false;

    /**
     * Kept in a field so repeated flashControl calls don't stack dialogs.
     */
    private AlertDialog alert;

    /**
     * Runs from both onCreate and onStart, and shows the dialog only when it isn't showing already.
     * Without a flash, the dialog's OK button finishes the activity.
     */
    public void flashControl(){

        // Check if device supports flash
        hasFlash = getApplicationContext().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // Shows the dialog only with no flash and no dialog already showing.
        if(!hasFlash && (alert == null || !alert.isShowing()))
        {
            alert = new AlertDialog.Builder(MainActivity.this).create();
            alert.setTitle("Error");
            alert.setMessage("Sorry, your device doesn't support flash light!");
            alert.setButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            });
            alert.show();
        }

    }

    /**
     * Plays the switch click at 30% volume. Each call makes its own player, which releases itself
     * when done.
     */
    public void playSound(){
        mp = MediaPlayer.create(MainActivity.this, R.raw.mswitch);
        mp.setVolume(0.3f,0.3f);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                mp.release();
            }
        });
        mp.start();
    }

    /**
     * Inflates one tick view per page from lists. isViewFromObject compares by identity because
     * instantiateItem returns the view itself as the page key.
     */
    public class SliderAdapter extends PagerAdapter {

        private Activity act;
        private Integer[] lists;

        public SliderAdapter(Activity act, Integer[] lists) {
            this.act = act;
            this.lists = lists;
        }

        @Override
        public int getCount() {
            return lists.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.multi_view_pager, container, false);

            ImageView incrementView = view.findViewById(R.id.increment);

            incrementView.setImageResource(lists[position]);

            // The view is added to the container here, and destroyItem removes it, so the adapter
            // manages the pager's children itself.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes 12% of the pager width, so about 8 ticks show at once (1 / 0.12 ≈
            // 8.3).
            return 0.12f;
        }
    }

    private void requestForCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
    }

    /**
     * True only when the camera permission is granted. Any other result counts as not granted.
     */
    private boolean checkIfAlreadyhaveCameraPermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestForPhoneStatePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_PHONE_STATE);
    }

    private boolean checkIfAlreadyhavePhoneStatePermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestForSMSPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, MY_PERMISSIONS_REQUEST_RECEIVE_SMS);
    }

    private boolean checkIfAlreadyhaveSMSPermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * mcase "1" toggles the call alert, and any other value the message alert. bTimes is the
     * current page: turning an alert on needs a nonzero page, while page 0 shows a warning and
     * saves nothing. Turning off saves whatever the page is. After a save the interstitial shows
     * if it is loaded.
     */
    public void saveChanges(String mheader,int bTimes, String mcase){

        boolean isActive;
        if(mcase == "1") {
            if (isCallActived) {
                isActive = false;
                isCallActived = false;
                callText.setVisibility(View.GONE);
                saveChangesCompleted(mheader,bTimes, mcase, isActive);

                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }

            } else {
                if(bTimes != 0) {
                    isActive = true;
                    isCallActived = true;
                    callText.setVisibility(View.VISIBLE);
                    saveChangesCompleted(mheader,bTimes, mcase, isActive);

                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                    }

                }else{
                    Toast.makeText(this,R.string.warning, Toast.LENGTH_SHORT).show();
                }
            }

        }else{//FOR MESSAGES
            if (isMessageActived) {
                isActive = false;
                isMessageActived = false;
                saveChangesCompleted(mheader,bTimes, mcase, isActive);
                messageText.setVisibility(View.GONE);

                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }

            } else {
                if(bTimes != 0) {
                    isActive = true;
                    isMessageActived = true;
                    saveChangesCompleted(mheader,bTimes, mcase, isActive);
                    messageText.setVisibility(View.VISIBLE);

                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                    }

                }else{
                    Toast.makeText(this,R.string.warning, Toast.LENGTH_SHORT).show();
                }
            }
        }


    }

    /**
     * Writes the count and flag with commit, which is synchronous, so both are stored before the
     * receiver is enabled. It then sets the receiver state, the icon, a toast and the shown count.
     */
    public void saveChangesCompleted(String mheader,int bTimes, String mcase, boolean isActive){

        SharedPreferences.Editor editor = sharedPref.edit();

        Log.i("EDIT_PREF_HEADER", mheader+"1");
        Log.i("EDIT_PREF_BTIMES", String.valueOf(bTimes));

        // Example: at page 5 with the call alert turned on, <callheader>1 = 5 and <callheader>2 =
        // true.
        editor.putInt(mheader+"1",bTimes);
        editor.putBoolean(mheader+"2", isActive);
        editor.commit();

        setReceiverEnabledSetting(isActive, mcase);
        setCurrentImage(mcase, isActive);

        if(isActive){
            Toast.makeText(this,R.string.activated, Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this,R.string.deactivated, Toast.LENGTH_SHORT).show();
        }

        if(mcase == "1") {
            callText.setText(String.valueOf(bTimes));
        }else{
            messageText.setText(String.valueOf(bTimes));
        }
    }

    /**
     * Picks the active or idle icon. mcase "1" is the call button, and anything else is the
     * message button.
     */
    public void setCurrentImage(String mcase, boolean isActived){
        if(mcase == "1"){
            if(isActived){
                callFlash.setImageResource(R.drawable.cfa);
            }else{
                callFlash.setImageResource(R.drawable.cfp);
            }
        }else{
            if(isActived){
                messagingFlash.setImageResource(R.drawable.mfa);
            }else{
                messagingFlash.setImageResource(R.drawable.mfp);
            }
        }
    }

    /**
     * A camera denial closes the activity. A phone or SMS grant replays the button's saveChanges
     * with the current page, and a denial of either does nothing.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getCamera();
                } else {
                    finish();
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_PHONE_STATE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveChanges(callheader,mPos,"1");
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_RECEIVE_SMS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveChanges(messageHeader,mPos,"2");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Enables or disables the receiver component at package level, so its broadcasts stop arriving
     * while it is off. DONT_KILL_APP keeps the running process alive through the change.
     */
    private void setReceiverEnabledSetting(boolean state, String mcase) {
        ComponentName receiver = null;
        int enabledState = state ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;


        switch (mcase) {
            case "1":
                receiver = new ComponentName(this, PhoneStateReceiver.class);
                break;
            case "2":
                receiver = new ComponentName(this, SmsStateReceiver.class);
                break;

        }
        getPackageManager().setComponentEnabledSetting(receiver, enabledState, PackageManager.DONT_KILL_APP);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Turns the torch off first, since turnOffFlash needs the camera, then cancels the blink
        // and releases the camera. pos 2 keeps the sound from playing.
        turnOffFlash(2);
        flashOffWithoutInc();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasFlash) {

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        sharedPref = getSharedPreferences(
                "FlashOn", Context.MODE_PRIVATE);
        // Runs again on each start. getCamera does nothing while a camera is held. On API 23+ a
        // missing camera permission is requested, and the result either opens the camera or closes
        // the activity.
        flashControl();
        getCamera();
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!checkIfAlreadyhaveCameraPermission()) {
                requestForCameraPermission();
            }

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("onStop","works");
    }

    /**
     * Opens the default camera once. If opening throws, it logs and leaves camera null, and the
     * torch calls then return early until a later call succeeds.
     */
    public void getCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
                params = camera.getParameters();
            } catch (RuntimeException e) {
                Log.e("Camera Failed to Open: ", e.getMessage());
            }
        }
    }

    /**
     * Parameters are re-read before each change. Torch mode needs the preview running. Only pos 0
     * plays the click, so steady mode clicks and blinking stays silent.
     */
    public void turnOnFlash(int pos) {
        if (!isFlashOn) {
            if (camera == null || params == null) {
                return;
            }
            params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
            camera.startPreview();
            isFlashOn = true;
            if(pos == 0) {
                playSound();
            }
        }
    }

    /**
     * Mirror of turnOnFlash: torch off and preview stopped, with the click only for pos 0.
     */
    public void turnOffFlash(int pos) {
        if (isFlashOn) {
            if (camera == null || params == null) {
                return;
            }
            params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            camera.stopPreview();
            isFlashOn = false;
            if(pos == 0) {
                playSound();
            }
        }
    }

    /**
     * inc is the rate, and mtimes = 1000/inc ms between toggles (integer division). inc 4 gives
     * 250 ms, two on-off cycles a second, and inc 23 gives 43 ms. The first run happens at once
     * and turns the torch on. After that the task re-posts itself until the handler's posts are
     * removed.
     */
    public void flashOnWithInc(final int inc){
        if (inc != 0) {
            final int mtimes = 1000/inc;
            closeAuto = true;
            // toggles the flash every mtimes milliseconds
            m_handlerTask = new Runnable()
            {
                @Override
                public void run() {

                    if(closeAuto){
                        closeAuto = false;
                        turnOnFlash(inc);
                    }else{
                        closeAuto = true;
                        turnOffFlash(inc);
                    }

                    m_handler.postDelayed(m_handlerTask, mtimes);

                }
            };

            m_handlerTask.run();

        }
    }

    /**
     * Removes only the current blink task, then releases the camera and clears it so getCamera can
     * open it again.
     */
    public void  flashOffWithoutInc(){
        m_handler.removeCallbacks(m_handlerTask);

        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

}
