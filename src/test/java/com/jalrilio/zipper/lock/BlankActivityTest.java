package com.jalrilio.zipper.lock;

import static com.jalrilio.zipper.lock.AppState.idle;
import static com.jalrilio.zipper.lock.LockScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.provider.MediaStore;
import android.view.View;

import com.jalrilio.zipper.lock.common.PreferencesHelper;
import com.jalrilio.zipper.lock.services.LockActivity;
import com.jalrilio.zipper.lock.services.LockScreenService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** BlankActivity: opens camera, alarm, calculator, emergency dialer or the account check, then returns to the lock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalrilio.zipper.lock") // its 200 ms / 1 s guards read System.currentTimeMillis(): follow the looper clock
public class BlankActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppState.reset();
        PreferencesHelper prefs = PreferencesHelper.getInstance(app);
        prefs.setLockEnabled(true);
        prefs.setPinPassword("1234");
        prefs.setLockStyle(0);
    }

    @Test
    public void emergencyOpensTheDialerAndItsResultReturnsToTheLock() {
        LockActivity lock = startPreview();
        click(lock, R.id.tv_forget);
        BlankActivity blank = Robolectric.buildActivity(BlankActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        IntentForResult dialer = shadowOf(blank).getNextStartedActivityForResult();
        assertEquals("com.android.phone.EmergencyDialer.DIAL", dialer.intent.getAction());
        assertEquals(View.GONE, zipper(lock).getVisibility());
        idleFor(300);
        shadowOf(blank).receiveResult(dialer.intent, Activity.RESULT_CANCELED, null);
        assertReturnedTo(lock, blank);
    }

    @Test
    public void cameraPrefersTheSystemCameraAndBackReturnsToTheLock() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        install(pm, "com.vendor.snap", false, MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, Intent.CATEGORY_DEFAULT);
        install(pm, "com.android.camera", true, MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, Intent.CATEGORY_DEFAULT);
        BlankActivity blank = blank("open_camera").get();

        Intent camera = shadowOf(blank).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, camera.getAction());
        assertEquals("com.android.camera", camera.getPackage());
        blank.onBackPressed();
        assertLockStartedBy(blank);
    }

    @Test
    public void alarmOpensTheClockAndAResumeAfterASecondReturnsToTheLock() {
        LockActivity lock = startPreview();
        ActivityController<BlankActivity> controller = blank("open_alarm");
        BlankActivity blank = controller.get();
        assertEquals("android.intent.action.SET_ALARM", shadowOf(blank).getNextStartedActivityForResult().intent.getAction());

        controller.pause().resume();
        assertFalse("an immediate resume is the start itself", blank.isFinishing());
        assertEquals(View.GONE, zipper(lock).getVisibility());
        controller.pause();
        idleFor(1100);
        controller.resume();
        assertReturnedTo(lock, blank);
    }

    @Test
    public void calculatorOpensAnInstalledOneAndTheHomeKeyReturnsToTheLock() {
        BlankActivity none = blank("open_calculator").get();
        assertLockStartedBy(none);

        install(shadowOf(app.getPackageManager()), "com.android.calculator2", false, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        LockActivity.startLock(app, true);
        ActivityController<LockActivity> lockScreen = Robolectric.buildActivity(LockActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        LockActivity lock = lockScreen.get();
        BlankActivity blank = blank("open_calculator").get();
        lockScreen.pause().stop(); // under the calculator
        assertEquals("com.android.calculator2", shadowOf(blank).getNextStartedActivityForResult().intent.getComponent().getPackageName());
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertReturnedTo(lock, blank);
    }

    @Test
    public void forgotUnlocksOnceTheGoogleAccountIsConfirmedAndReturnsWithoutOne() {
        LockActivity lock = startPreview();
        BlankActivity blank = blank("open_forget").get();
        idle();
        assertReturnedTo(lock, blank);

        ShadowAccountManager accounts = shadowOf(AccountManager.get(app));
        accounts.addAuthenticator("com.google");
        accounts.addAccount(new Account("owner@gmail.com", "com.google"));
        blank = blank("open_forget").get();
        idle();
        assertTrue(blank.isFinishing());
        assertTrue("unlocked", lock.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        LockActivity.startLock(app, false);
        Intent service = shadowOf(app).getNextStartedService();
        LockScreenService overlay = Robolectric.buildService(LockScreenService.class, service).create().startCommand(0, 1).get();
        blank("open_forget");
        idle();
        assertTrue("the overlay lock ends too", shadowOf(overlay).isStoppedBySelf());
    }

    /** The intent PasscodeView / PatternLocker send. */
    private ActivityController<BlankActivity> blank(String key) {
        Intent sent = new Intent(app, BlankActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("key", key);
        return Robolectric.buildActivity(BlankActivity.class, sent).setup();
    }

    private static void assertReturnedTo(LockActivity lock, BlankActivity blank) {
        assertTrue(blank.isFinishing());
        assertEquals(View.VISIBLE, zipper(lock).getVisibility());
        assertFalse(lock.isFinishing());
    }

    private void assertLockStartedBy(BlankActivity blank) {
        assertTrue(blank.isFinishing());
        assertEquals(LockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static void install(ShadowPackageManager pm, String pkg, boolean system, String action, String category) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        pm.installPackage(info);
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        pm.addIntentFilterForActivity(activity, filter);
    }
}
