/*
 * Keeps the camera torch lit or blinking from a started service, apart from any activity. Each
 * start command opens the camera if it is not yet held, cancels any blink loop already posted,
 * then either lights the torch or starts a runnable that reposts itself on the main-thread
 * handler. isFlashOn and closeAuto are shared by the start path, the runnable and onDestroy.
 * Teardown must cancel the loop before it turns the torch off and releases the camera.
 */
package com.velneno.flashup;

import android.app.Service;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

/**
 * Lights the torch for the receivers and the widget. blinkTimes 0 gives a steady torch; N above 0
 * turns it on and off every 1000/N ms, as MainActivity does for page N, until the service stops.
 */
public class FlashBlinkService extends Service {

    private Camera camera;
    private Camera.Parameters params;
    private boolean isFlashOn = false;
    /**
     * Inverted sense: true means the next tick turns the torch on, so the first run lights it.
     */
    private boolean closeAuto = false;
    private final Handler m_handler = new Handler();
    private Runnable m_handlerTask;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final int blinkTimes = intent.getIntExtra("blinkTimes", 0);
        Log.i("FlashBlinkService", String.valueOf(blinkTimes));
        getCamera();
        // Cancels any earlier loop, so a new command replaces the blink rather than adding a
        // second one.
        m_handler.removeCallbacksAndMessages(null);
        if (blinkTimes == 0) {
            turnOnFlash();
        } else {
            // Half-period in ms: blinkTimes 4 gives 250, so the torch is on at 0, off at 250 and
            // on again at 500.
            final int mtimes = 1000 / blinkTimes;
            closeAuto = true;
            m_handlerTask = new Runnable() {
                @Override
                public void run() {
                    if (closeAuto) {
                        closeAuto = false;
                        turnOnFlash();
                    } else {
                        closeAuto = true;
                        turnOffFlash();
                    }
                    m_handler.postDelayed(m_handlerTask, mtimes);
                }
            };
            m_handlerTask.run();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled first, so no queued toggle touches the camera after it is released.
        m_handler.removeCallbacksAndMessages(null);
        turnOffFlash();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    private void getCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
                params = camera.getParameters();
            } catch (RuntimeException e) {
                Log.e("Camera Failed to Open: ", e.getMessage());
            }
        }
    }

    private void turnOnFlash() {
        // isFlashOn makes a repeated call a no-op; if the camera failed to open, camera stays null
        // and this is skipped.
        if (!isFlashOn && camera != null && params != null) {
            params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
            camera.startPreview();
            isFlashOn = true;
        }
    }

    private void turnOffFlash() {
        if (isFlashOn && camera != null && params != null) {
            params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            camera.stopPreview();
            isFlashOn = false;
        }
    }
}
