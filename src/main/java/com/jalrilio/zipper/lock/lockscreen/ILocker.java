/*
 * Declares what a lock screen controller must do: attach its view either as a system window
 * through a WindowManager or inside a given FrameLayout, show, hide, reset and unlock it, and
 * expose the window layout parameters so callers can read them and push changed flags back.
 */
package com.jalrilio.zipper.lock.lockscreen;

import android.app.PendingIntent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.jalrilio.zipper.lock.common.PreferencesHelper;

public interface ILocker {

    void initLocker(WindowManager windowManager);

    void initLocker(FrameLayout frame);

    void screenOn();

    void resetScreen();

    void showHide(boolean isShow);

    void unlockScreen(boolean notifyDelegate);

    void setPendingIntent(PendingIntent pendingIntent);

    void reset();

    WindowManager.LayoutParams getWindowLayoutParams();

    void updateLayoutParam(WindowManager.LayoutParams layoutParam);

    WindowManager getWindowManager();

    boolean isUnProtected();

    PreferencesHelper getPreferenceHelper();
}
