package com.jalrilio.zipper.lock;

import static com.jalrilio.zipper.lock.AppState.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrilio.photo.zipper.lockscreen.HomeActivity;
import com.jalrilio.zipper.lock.common.PreferencesHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/** Steps shared by the home-screen tests: start HomeActivity as the launcher does, click, read what is stored. */
public final class HomeKit {
    public static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS};

    private HomeKit() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantAll() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** A later run: everything granted, policy accepted. */
    public static void laterRun() {
        grantAll();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("policy_accepted_new", true).commit();
    }

    public static HomeActivity start() {
        return launch().get();
    }

    /** HomeActivity started with the launcher's intent, resumed, its posted work (the zipper) done. */
    public static ActivityController<HomeActivity> launch() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        idle();
        return controller;
    }


    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The stored preferences as a new process reads them. */
    public static PreferencesHelper stored() {
        AppState.reset();
        return PreferencesHelper.getInstance(app());
    }

    /** Clicks the view showing the text. */
    public static void click(Activity activity, String text) {
        View view = byText(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows " + text);
        view.performClick();
        idle();
    }

    private static View byText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = byText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    public static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the latest AlertDialog. */
    public static void press(int which) {
        alert().getButton(which).performClick();
        idle();
    }
}
