/*
 * Forces a screen orientation for the calling activity and, optionally, for the whole system.
 * Start requests the orientation on the activity and, when a system-wide lock is wanted, adds an
 * overlay view whose window layout params carry the same orientation. Update re-applies a rotation
 * to both, and Stop clears the orientation and removes the overlay. The overlay fields and
 * isRunning are shared by these three methods, and Stop is the only one that removes the overlay.
 */
package com.renvaren.dmd2launcher.Global.Classes;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.renvaren.dmd2launcher.R;

public class RotationLocker {
    WindowManager.LayoutParams params= null;
    private WindowManager mWindowManager = null;
    private View mChatHeadView = null;

    private boolean isRunning = false;
    private boolean LockSystemWide = false;

    public boolean isRunning() {
        // True only when the overlay was added and both the window manager and view references are
        // still held.
        return isRunning && mWindowManager != null && mChatHeadView != null;
    }

    public RotationLocker(){
    }
    /**
     * Rotation is in degrees (0, 90, 180 or 270) and maps to index 0 to 3. Current is compared
     * with that index, so the overlay is added only when they match: Rotation 90 needs Current 1.
     * Any other Rotation leaves the activity orientation unchanged and uses index 0.
     */
    public void Start(Activity activity, int Current, int Rotation, boolean systemwide){

        LockSystemWide = systemwide;
        int rotationindex = 0;
        if (Rotation==0){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            rotationindex = 0;
        }else if (Rotation==90){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            rotationindex = 1;
        }else if (Rotation==180){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            rotationindex = 2;
        }else if (Rotation==270){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            rotationindex = 3;
        }else{
            rotationindex=0;
        }

        if (LockSystemWide && Current == rotationindex) {
            // From Android O the overlay must use TYPE_APPLICATION_OVERLAY; older versions use
            // TYPE_PHONE. The flags keep the view from taking focus or touches outside it and keep
            // the screen on.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        PixelFormat.RGBA_8888
                );
            }else{
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        PixelFormat.RGBA_8888
                );
            }
            if (Rotation==0){
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }else if (Rotation==90){
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }else if (Rotation==180){
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }else if (Rotation==270){
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
            try {
                // Adding the overlay needs the draw-over-other-apps permission. If any step fails,
                // isRunning stays false and the error is only logged.
                mChatHeadView = LayoutInflater.from(activity).inflate(R.layout.rotationlocker, null);
                mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                mChatHeadView.requestLayout();
                mWindowManager.addView(mChatHeadView, params);
                isRunning =true;
            } catch (Exception e) {
                isRunning = false;
                Log.v("ROTATIONCHECK", "Rotation Lock Error: "+e.toString());
            }

        }

    }

    public void Stop(Activity activity){
        // The orientation in params is reset before the update, so the window manager sees an
        // unspecified orientation before the view is removed.
        if (params!=null){
            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        if (isRunning()) {
            mWindowManager.updateViewLayout(mChatHeadView, params);
            mWindowManager.removeView(mChatHeadView);
            mChatHeadView = null;
            mWindowManager= null;
        }
        isRunning =false;
        // The activity's own orientation request is cleared whether or not an overlay was running.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void Update(Activity activity, int Rotation){
        // The system-wide flag is reread from the lock_rotation_global preference, replacing the
        // value given to Start.
        LockSystemWide = PreferencesInstance.getInstance().getPreferences(activity).getBoolean("lock_rotation_global", false);
        int rotationindex = 0;
        if (Rotation==0){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            rotationindex = 0;
        }else if (Rotation==90){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            rotationindex = 1;
        }else if (Rotation==180){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            rotationindex = 2;
        }else if (Rotation==270){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            rotationindex = 3;
        }else{
            rotationindex=0;
        }
        if (LockSystemWide && isRunning()) {
            if (params != null && mChatHeadView != null) {
                // Holds exactly for 0, 90, 180 and 270, since any other value leaves rotationindex
                // at 0. For example, 45 is compared with 0 and the update is skipped.
                if (Rotation == rotationindex * 90) {
                    if (Rotation==0){
                        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }else if (Rotation==90){
                        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }else if (Rotation==180){
                        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }else if (Rotation==270){
                        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                    // Pushes the new orientation to the existing overlay instead of adding it
                    // again.
                    mWindowManager.updateViewLayout(mChatHeadView, params);
                }
            }
        }
    }
}
