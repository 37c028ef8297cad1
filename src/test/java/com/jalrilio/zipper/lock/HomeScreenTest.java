package com.jalrilio.zipper.lock;

import static com.jalrilio.zipper.lock.AppState.idle;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.jalrilio.zipper.lock.HomeKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalrilio.photo.zipper.lockscreen.HomeActivity;
import com.jalrilio.zipper.lock.services.ScreenRecieverService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.*;

/** The home screen (HomeActivity): welcome and permissions, rating prompt, banner, header buttons. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private final Context app = app();

    @Before
    public void setUp() {
        AppState.reset();
    }

    @Test
    public void letsGoEnablesLockAndHidesWelcome() {
        grantAll();
        HomeActivity home = start();
        assertEquals(View.VISIBLE, home.findViewById(R.id.welcome).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.permission_text).getVisibility());
        click(home, "Let's GO");
        idleFor(400);
        assertEquals(View.GONE, home.findViewById(R.id.welcome).getVisibility());
        assertEquals("Lock Enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(stored().isLockEnabled());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("policy_accepted_new", false));
        assertEquals(ScreenRecieverService.class.getName(),
                shadowOf(home.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void privacyLinkShowsPolicyAndAgreeingEnablesLock() throws Exception {
        HomeActivity home = start();
        TextView agreement = home.findViewById(R.id.text_agreement);
        Spanned text = (Spanned) agreement.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("Privacy Policy", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(agreement);
        idle();
        assertTrue(alert().isShowing());
        assertEquals("Privacy Policy", title(alert()));
        WebView web = (WebView) shadowOf(alert()).getView();
        assertEquals("file:///android_asset/diy_privacy_new.html", shadowOf(web).getLastLoadedUrl());
        home.getAssets().open("diy_privacy_new.html").close();
        assertEquals("I Agree", alert().getButton(BUTTON_POSITIVE).getText().toString());
        press(BUTTON_POSITIVE);
        assertTrue(stored().isLockEnabled());
    }

    @Test
    public void permissionsThenOverlayAreAskedBeforeLetsGo() {
        HomeActivity home = start();
        assertEquals(View.VISIBLE, home.findViewById(R.id.permission_text).getVisibility());
        click(home, "Allow Permssion");
        PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(33331, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        shadowOf(home.getApplication()).grantPermissions(PERMISSIONS);
        home.onRequestPermissionsResult(33331, PERMISSIONS, new int[]{0, 0, 0});

        click(home, "Still Needs Permssion"); // the overlay is missing
        assertEquals("Need \"Draw over other Apps\" Permission", title(alert()));
        press(BUTTON_POSITIVE);
        IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        assertEquals(12, settings.requestCode);
        Object asked = alert();
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null); // still not allowed
        idle();
        assertNotSame(asked, alert());
        assertTrue(alert().isShowing());
        alert().dismiss();

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        click(home, "Let's GO");
        assertTrue(stored().isLockEnabled());
    }

    @Test
    public void deniedPermissionsAreAskedAgainOrSentToAppSettings() {
        HomeActivity home = start();
        click(home, "Allow Permssion");
        Object first = shadowOf(home).getLastRequestedPermission();
        home.onRequestPermissionsResult(33331, PERMISSIONS, new int[]{-1, -1, -1});
        for (String p : PERMISSIONS) shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        click(home, "Still Needs Permssion"); // denied once: asked again
        assertNotSame(first, shadowOf(home).getLastRequestedPermission());

        for (String p : PERMISSIONS) shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(p, false);
        click(home, "Still Needs Permssion"); // denied for good: the app's settings page
        assertEquals("Requires Permission!!", title(alert()));
        press(BUTTON_POSITIVE);
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());
    }

    @Test
    public void laterRunHidesWelcomeAndBannerReloadsOnResume() {
        laterRun(); // the rating prompt of later runs: AppReviewDialogTest
        ActivityController<HomeActivity> home = launch();
        assertEquals(View.GONE, home.get().findViewById(R.id.welcome).getVisibility());
        View banner = home.get().findViewById(R.id.banner);
        assertEquals(View.GONE, banner.getVisibility()); // no ad
        banner.setVisibility(View.VISIBLE);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home.pause().resume();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void settingsPanelOpensAndClosesByCrossAndBack() {
        laterRun();
        HomeActivity home = start();
        View panel = home.findViewById(R.id.layout_slide);
        click(home, "Settings");
        assertEquals(View.VISIBLE, panel.getVisibility());
        click(home, "Close");
        idleFor(1000);
        assertEquals(View.GONE, panel.getVisibility());
        click(home, "Settings");
        back(home);
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(home.isFinishing());
        back(home);
        assertTrue(home.isFinishing());
    }

    @Test
    public void shareAndMoreAppsButtons() {
        laterRun(); // the Rate button: AppReviewDialogTest
        HomeActivity home = start();
        click(home, "Share");
        IntentForResult share = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, share.intent.getAction());
        Intent send = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + app.getPackageName()));

        click(home, "More apps");
        Intent more = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("market://search?q=pub:Example Studio", more.getDataString());
    }

    @Test
    public void autoStartAdviceFollowsManufacturer() {
        laterRun();
        assertEquals(View.INVISIBLE, start().findViewById(R.id.image_notification).getVisibility());

        ShadowBuild.setManufacturer("Xiaomi"); // without its auto-start manager: the general advice
        start().findViewById(R.id.image_notification).performClick();
        assertEquals("Enable app to run in backgound", title(alert()));
        assertEquals("Got it", alert().getButton(BUTTON_POSITIVE).getText().toString());

        ShadowBuild.setManufacturer("HUAWEI"); // with the protected-apps screen
        ComponentName protect = new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(protect);
        HomeActivity home = start();
        assertEquals(View.VISIBLE, home.findViewById(R.id.image_notification).getVisibility());
        home.findViewById(R.id.image_notification).performClick();
        assertEquals("Enable App in Protected Apps", title(alert()));
        press(BUTTON_POSITIVE);
        assertEquals(protect, shadowOf(home).getNextStartedActivity().getComponent());
        assertFalse(app.getSharedPreferences("advance", Context.MODE_PRIVATE).getBoolean("need_start", true));
    }

    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleFor(1000);
    }
}
