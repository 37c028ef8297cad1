/*
 * Locker puts a ZipperViewLayout over the screen, either as an overlay window added through a
 * WindowManager or as a child of a host FrameLayout, and takes it down on unlock. Either
 * initLocker overload builds the view, records this object as the static instance, sets
 * LockActivity.started and schedules mClearRunnable after 30 seconds to drop FLAG_KEEP_SCREEN_ON.
 * resetScreen turns that flag back on and schedules the drop again after 10 seconds. getViewParam,
 * used only by the WindowManager path, chooses window type and flags per API level and saves in
 * withoutOn the flag set without keep-screen-on, which both timed steps reuse. unlockScreen
 * removes the view, fires the optional PendingIntent and notifies the delegate.
 */
package com.jalrilio.zipper.lock.lockscreen;

import static android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
import static android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
import static android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_LOCAL_FOCUS_MODE;
import static android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
import static android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
import static android.view.WindowManager.LayoutParams.MATCH_PARENT;
import static android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
import static android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
import static android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
import static com.jalrilio.zipper.lock.common.LockUtils.API;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.jalrilio.zipper.lock.common.LockUtils.DeviceUtil;
import com.jalrilio.zipper.lock.common.LockUtils.SystemUtil;
import com.jalrilio.zipper.lock.common.PreferencesHelper;
import com.jalrilio.zipper.lock.services.LockActivity;
import com.jalrilio.zipper.lock.widget.ZipperViewLayout;

public class Locker implements ILocker {

    private WindowManager mWindowManager;
    private ZipperViewLayout mMainView;
    private FrameLayout mFrame;
    private IUnlockDelegate mDelegate;
    /**
     * Set by either initLocker overload and returned by getInstance; null until one of them runs,
     * and unlockScreen does not clear it.
     */
    private static ILocker instance;
    private Context context;
    private PreferencesHelper appPreference;
    private WindowManager.LayoutParams layoutParam;
    private PendingIntent mPendingIntent;
    private boolean isSound;
    /**
     * Recomputed in getViewParam from the secured-lock preference, so the FrameLayout path leaves
     * it at its previous value, false at first.
     */
    private boolean unSecured = false;
    /**
     * True once mClearRunnable has dropped the flag, so each schedule changes the window at most
     * once; resetScreen and unlockScreen set it back to false.
     */
    private boolean cleared = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this Locker, so
     * mClearRunnable runs on that thread.
     */
    private Handler mHandler = new Handler();
    // Drops the keep-screen-on flag once the delay has passed
    private Runnable mClearRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing while the lock is hidden or unlocked, since showHide(false) and
            // unlockScreen set started to false, or before a window and its params exist.
            if (LockActivity.started && !cleared && layoutParam != null && mWindowManager != null) {
                // withoutOn is 0 until getViewParam runs, and ANDing with 0 would wipe every flag,
                // so zero is treated as not yet computed.
                if (withoutOn != 0) {
                    // The AND keeps only bits present in withoutOn: with flags = withoutOn |
                    // FLAG_KEEP_SCREEN_ON the result is exactly withoutOn, and any flag added
                    // after getViewParam is dropped too.
                    layoutParam.flags = withoutOn & layoutParam.flags;
                    cleared = true;
                    updateLayoutParam(layoutParam);
                }
            }
        }
    };
    // Window flags without FLAG_KEEP_SCREEN_ON
    int withoutOn = 0;


    @Override
    public PreferencesHelper getPreferenceHelper() {
        return appPreference;
    }

    public static ILocker getInstance() {
        return instance;
    }

    /**
     * Preferences are reloaded before isSound is read, and isSound is read only here, so a later
     * change to the sound setting needs a new Locker.
     */
    public Locker(Context context, IUnlockDelegate unlockDelegate) {
        this.context = context;
        this.mDelegate = unlockDelegate;
        this.appPreference = PreferencesHelper.getInstance(context.getApplicationContext());
        this.appPreference.reloadPref();
        isSound = appPreference.isSound();
    }

    @Override
    public WindowManager getWindowManager() {
        return mWindowManager;
    }

    @Override
    public WindowManager.LayoutParams getWindowLayoutParams() {
        return layoutParam;
    }

    @Override
    public boolean isUnProtected() {
        return unSecured;
    }

    @Override
    public void updateLayoutParam(WindowManager.LayoutParams layoutParam) {
        this.layoutParam = layoutParam;
        // Only the WindowManager path applies params to the live view; with a FrameLayout host the
        // params are just stored.
        if (mMainView != null && mWindowManager != null && mFrame == null) {
            mWindowManager.updateViewLayout(mMainView, layoutParam);
        }
    }

    @Override
    public void initLocker(WindowManager windowManager) {
        // A repeat call while the window is attached shows and resets the existing view instead of
        // adding a second one.
        if (mMainView != null && mWindowManager != null) {
            showHide(true);
            return;
        }
        LockActivity.started = true;
        instance = this;
        mWindowManager = windowManager;
        // A null mFrame marks the WindowManager path, which updateLayoutParam and unlockScreen
        // test to pick how to apply params and remove the view.
        mFrame = null;
        mMainView = ZipperViewLayout.getZipperLayout(context);
        // mWindowManager must be assigned first because getViewParam reads the default display
        // from it; getViewParam also sets layoutParam, unSecured and withoutOn here.
        mWindowManager.addView(mMainView, getViewParam(true));
        mMainView.openLayout();
        // Removing before posting leaves a single pending runnable even if a runnable from an
        // earlier attach is still queued.
        mHandler.removeCallbacks(mClearRunnable);
        mHandler.postDelayed(mClearRunnable, 30000);
    }

    @Override
    public void initLocker(FrameLayout frame) {
        if (mMainView != null && mFrame != null) {
            showHide(true);
            return;
        }
        mFrame = frame;
        LockActivity.started = true;
        instance = this;
        // Uses the activity's own window manager when hosted in an activity, otherwise the window
        // service from the application context.
        mWindowManager = context instanceof Activity ? ((Activity) context).getWindowManager() : (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        mMainView = ZipperViewLayout.getZipperLayout(context);
        mFrame.addView(mMainView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        mMainView.openLayout();
        mHandler.removeCallbacks(mClearRunnable);
        mHandler.postDelayed(mClearRunnable, 30000);
    }

    @Override
    public void screenOn() {

    }

    @Override
    public void resetScreen() {
        if (mMainView != null) {
            mMainView.resetLayout();
            if ((layoutParam != null) && (mWindowManager != null)) {
                if (withoutOn != 0) {
                    // Rebuilds flags from withoutOn rather than ORing into the current value, then
                    // cancels any pending drop and schedules a new one after 10 seconds.
                    layoutParam.flags = FLAG_KEEP_SCREEN_ON | withoutOn;
                    updateLayoutParam(layoutParam);
                    mHandler.removeCallbacks(mClearRunnable);
                    cleared = false;
                    mHandler.postDelayed(mClearRunnable, 10000);
                }
            }
        }

    }

    @Override
    public void showHide(boolean isShow) {
        if (mMainView == null) return;
        // Updating the shared started flag here also stops mClearRunnable from touching a hidden
        // lock.
        LockActivity.started = isShow;
        mMainView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        if (isShow) {
            reset();
        }
    }

    @Override
    public void unlockScreen(boolean notifyDelegate) {
        if (mMainView != null) {
            if (isSound)
                DeviceUtil.playSound(context);
            mMainView.unRegister();
            // The PendingIntent is sent only on API 18 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (mPendingIntent != null) {
                    try {
                        mPendingIntent.send();
                    } catch (Exception e) {
                    }
                }
            }
            if (mFrame != null)
                mFrame.removeAllViews();
            else if (mWindowManager != null) {
                if (API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // System UI visibility is set back to visible and applied to the window before
                    // the view is removed.
                    layoutParam.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE;
                    mWindowManager.updateViewLayout(mMainView, layoutParam);
                }
                mWindowManager.removeView(mMainView);
            }
            // With mMainView null, the next initLocker builds a fresh view instead of only showing
            // the old one.
            mMainView = null;
        }
        // These steps run even when no view was attached, so a repeated unlockScreen still clears
        // state and notifies the delegate again.
        mWindowManager = null;
        mHandler.removeCallbacks(mClearRunnable);
        cleared = false;
        LockActivity.started = false;
        if (mDelegate != null && notifyDelegate) {
            mDelegate.onUnlock();
        }
    }

    @Override
    public void reset() {
        if (mMainView != null) {
            mMainView.resetLayout();
        }
    }

    /**
     * Builds full-screen window params for the overlay: the keyguard-dismiss and show-when-locked
     * flags always, extra flags and system UI visibility per API level, then keep-screen-on last.
     * It stores the result in layoutParam and records unSecured and withoutOn as side effects.
     */
    private WindowManager.LayoutParams getViewParam(boolean needBright) {
        WindowManager.LayoutParams windowParam = new WindowManager.LayoutParams(MATCH_PARENT, MATCH_PARENT, TYPE_SYSTEM_ERROR, FLAG_DISMISS_KEYGUARD | FLAG_SHOW_WHEN_LOCKED | FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        // The assignment stores the negated preference and tests it; without a secured lock the
        // window type switches from system error to system alert.
        if (unSecured = !appPreference.isSecuredLockEnabled()) {
            windowParam.type = TYPE_SYSTEM_ALERT;
        }
        if (API >= Build.VERSION_CODES.KITKAT) {
            if (unSecured) {
                windowParam.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else {
                windowParam.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            Point realSize = new Point();
            mWindowManager.getDefaultDisplay().getRealSize(realSize);
            windowParam.width = MATCH_PARENT;
            windowParam.height = MATCH_PARENT;
            windowParam.flags = (windowParam.flags | FLAG_LOCAL_FOCUS_MODE);
            windowParam.flags = (windowParam.flags | FLAG_HARDWARE_ACCELERATED);
            windowParam.flags = (windowParam.flags | FLAG_TRANSLUCENT_STATUS);
        }
        // This API range, 14 to 18, does not overlap the KitKat block above, so only one of them
        // sets systemUiVisibility.
        if (API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && API <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            windowParam.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            windowParam.flags = (windowParam.flags | FLAG_LOCAL_FOCUS_MODE);
            windowParam.flags = (windowParam.flags | FLAG_HARDWARE_ACCELERATED);
            if (API >= Build.VERSION_CODES.JELLY_BEAN) {
                if (unSecured)
                    windowParam.systemUiVisibility |= (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        } else if (API >= Build.VERSION_CODES.HONEYCOMB)
            windowParam.flags = (windowParam.flags | FLAG_HARDWARE_ACCELERATED);
        windowParam.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        windowParam.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        windowParam.flags = (windowParam.flags | FLAG_ALT_FOCUSABLE_IM);
        // Snapshot of every flag set so far, taken just before FLAG_KEEP_SCREEN_ON is added, so
        // the timed steps can remove or restore that one flag.
        withoutOn = windowParam.flags;
        windowParam.flags = (windowParam.flags | FLAG_KEEP_SCREEN_ON);
        windowParam.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
        windowParam.windowAnimations = android.R.style.Animation_Toast;


        // From API 26 the type is always TYPE_APPLICATION_OVERLAY, overriding the secured or
        // unsecured choice; unSecured then affects only system UI visibility.
        windowParam.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? TYPE_APPLICATION_OVERLAY : windowParam.type;
        // The current system brightness is copied into the window only when automatic brightness
        // is off and needBright is true, which initLocker always passes.
        if (!SystemUtil.isAutoBrightness(context) && needBright) {
            windowParam.screenBrightness = SystemUtil.getBrightness(context);
        }
        // Kept so that mClearRunnable and resetScreen change this same object and reapply it.
        layoutParam = windowParam;
        return windowParam;
    }

    @Override
    public void setPendingIntent(PendingIntent pendingIntent) {
        this.mPendingIntent = pendingIntent;
    }
}
