/*
 * Shows the lock screen as a full-screen activity, and through startLock decides whether the lock
 * runs here or in LockScreenService. The activity builds a Locker with itself as delegate, so an
 * unlock calls onUnlock, which finishes the activity. A receiver forwards the show, hide and
 * screen on/off actions to the Locker and ends the activity on the finish action. Fingerprint
 * success unlocks, and so does Home outside locker mode. onDestroy clears the shared started flag,
 * detaches the Locker, stops fingerprint listening and unregisters the receiver.
 */
package com.jalrilio.zipper.lock.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jalrilio.zipper.lock.common.FingerPrintManager;
import com.jalrilio.zipper.lock.common.HomeWatcher;
import com.jalrilio.zipper.lock.common.IOnHomePressedListener;
import com.jalrilio.zipper.lock.common.PreferencesHelper;
import com.jalrilio.zipper.lock.lockscreen.IUnlockDelegate;
import com.jalrilio.zipper.lock.lockscreen.Locker;
import com.github.ajalt.reprint.Reprint;

@SuppressLint("NewApi")
public class LockActivity extends Activity implements IUnlockDelegate {
    /**
     * Read by this activity's receiver and by LockScreenService's receiver: show acts only while
     * this is false and hide only while it is true. The shown code only ever resets it to false.
     */
    public static boolean started = false;
    private Locker lockView;
    private BroadcastReceiver broadcastReceiver;
    private HomeWatcher mHomeWatcher;
    private FingerPrintManager mFingerPrintManager;

    /**
     * Takes the overlay-service path only when this is not a preview, overlay permission is
     * granted, home-key locking is off and fingerprint unlock is not in use; otherwise it opens
     * the activity. Example: permission granted, home-key lock off, no fingerprint, not a preview
     * gives the service path. FLAG_ACTIVITY_NEW_TASK is needed because ctx may not be an activity.
     */
    public static void startLock(Context ctx, boolean preview) {
        PreferencesHelper pref = PreferencesHelper.getInstance(ctx.getApplicationContext());
        boolean isLockerMode = !preview
                && hasPermission(ctx)
                && (!pref.canLockHomeKey()) &&
                !(FingerPrintManager.canUseFingerprint(ctx) && pref.canUserFingerprint());

        // The inner test repeats the outer one, so a disabled lock returns exactly when preview is
        // false; a preview still opens while the lock is disabled.
        if (!pref.isLockEnabled()) {
            if (!pref.isLockEnabled() && !preview)
                return;
        }

        if (isLockerMode) {
            // The finish broadcast goes out first so that any open LockActivity closes before the
            // overlay service takes over.
            ctx.sendBroadcast(new Intent(ACTION_FINISH));
            ctx.startService(new Intent(ctx, LockScreenService.class));
        } else {
            if (preview) {
                ctx.startActivity(new Intent(ctx, LockActivity.class)
                        .putExtra(EXTRA_PREVIEW, true)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                ctx.startActivity(new Intent(ctx, LockActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Hides the status and navigation bars. The immersive flag, added from KitKat, keeps
            // the bars hidden when the user touches the screen instead of bringing them back on
            // the first touch.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                flags = flags | View.SYSTEM_UI_FLAG_IMMERSIVE;
            }
            // A failure here is ignored, so the activity still opens with only the window's
            // fullscreen flag.
            try {
                getWindow().getDecorView().setSystemUiVisibility(flags);
            } catch (Exception ignored) {
            }
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SHOW);
        intentFilter.addAction(ACTION_HIDE);
        intentFilter.addAction(ACTION_FINISH);
        intentFilter.addAction(ACTION_SCREEN_ON);
        intentFilter.addAction(ACTION_SCREEN_OFF);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Broadcasts are ignored once onDestroy has cleared lockView; the finish action
                // ends the activity through onUnlock.
                if (lockView != null) {
                    String action = intent.getAction();
                    if (ACTION_FINISH.equals(action)) {
                        onUnlock();
                        return;
                    }
                    if (action.equals(ACTION_SHOW)) {
                        if (!LockActivity.started) lockView.showHide(true);
                    } else if (action.equals(ACTION_HIDE)) {
                        if (LockActivity.started) lockView.showHide(false);
                    } else if (action.equals(ACTION_SCREEN_ON)) {
                        if (lockView != null) {
                            lockView.screenOn();
                        }
                    } else if (action.equals(ACTION_SCREEN_OFF)) {
                        if (lockView != null) {
                            lockView.resetScreen();
                        }
                    }
                }
            }
        };
        // Registered as not exported, so other apps cannot deliver these actions to this receiver.
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        lockView = new Locker(this, this);
        FrameLayout content = new FrameLayout(this);
        setContentView(content);

        mHomeWatcher = new HomeWatcher(this);

        Intent i = getIntent();
        // Locker mode adds the lock view through the WindowManager instead of the content frame.
        // It needs overlay permission and home-key locking, and any intent carrying the preview
        // extra uses the frame.
        boolean lockerMode = hasPermission(this)
                && lockView.getPreferenceHelper().canLockHomeKey()
                && !(i != null && i.hasExtra(EXTRA_PREVIEW));
        // In locker mode a disabled lock closes the activity at once; a preview or frame-mode lock
        // is still shown.
        if (lockerMode && !lockView.getPreferenceHelper().isLockEnabled()) {
            finish();
            return;
        }

        if (lockerMode) {
            lockView.initLocker(getWindowManager());
        } else {
            lockView.initLocker(content);
        }

        // Fingerprint listening starts only when the device supports it and the user enabled it; a
        // successful match shows a toast and then unlocks.
        if (FingerPrintManager.canUseFingerprint(this) && lockView.getPreferenceHelper().canUserFingerprint()) {
            Reprint.initialize(this);
            mFingerPrintManager = new FingerPrintManager(this, mCallback);
            mFingerPrintManager.init();
        }

        // Copied into a final local for the listener: outside locker mode Home dismisses the lock,
        // and in locker mode it does nothing.
        final boolean showLockedMode = lockerMode;
        mHomeWatcher.setOnHomePressedListener(new IOnHomePressedListener() {
            @Override
            public void onHomePressed() {
                if (!showLockedMode)
                    onUnlock();
            }

            @Override
            public void onHomeLongPressed() {
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean hasPermission(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return Settings.canDrawOverlays(ctx.getApplicationContext());
    }

    @Override
    protected void onResume() {
        // Home presses are watched only between resume and pause.
        if (mHomeWatcher != null) {
            mHomeWatcher.startWatch();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mHomeWatcher != null) {
            mHomeWatcher.stopWatch();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // lockView is nulled before the receiver is unregistered, so a broadcast that arrives in
        // between finds it null and is ignored.
        started = false;

        if (lockView != null) {
            lockView.unlockScreen(false);
            lockView = null;
        }
        if (mFingerPrintManager != null) {
            mFingerPrintManager.stopListener();
        }
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onUnlock() {
        finish();
    }

    /**
     * Left empty so the back key cannot dismiss the lock.
     */
    @Override
    public void onBackPressed() {
    }

    private FingerPrintManager.IFingerCallback mCallback = new FingerPrintManager.IFingerCallback() {

        @Override
        public void showError(CharSequence error) {
            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onReset() {

        }

        @Override
        public void onAuthenticated() {
            Toast.makeText(getApplicationContext(), "SUCCESS", Toast.LENGTH_LONG).show();
            onUnlock();
        }

    };
}
