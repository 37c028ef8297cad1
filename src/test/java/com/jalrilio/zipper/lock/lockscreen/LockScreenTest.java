package com.jalrilio.zipper.lock.lockscreen;

import static com.jalrilio.zipper.lock.AppState.idle;
import static com.jalrilio.zipper.lock.LockScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.TextView;

import com.jalrilio.zipper.lock.*;
import com.jalrilio.zipper.lock.common.PreferencesHelper;
import com.jalrilio.zipper.lock.services.*;
import com.jalrilio.zipper.lock.widget.ZipperViewLayout;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** Lock screen: LockActivity / LockScreenService, Locker, ZipperViewLayout. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalrilio.zipper.lock") // the app's System.currentTimeMillis() follows the looper clock
public class LockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private PreferencesHelper prefs;

    @Before
    public void setUp() {
        AppState.reset();
        prefs = PreferencesHelper.getInstance(app);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void pullingThePendantDownUnlocksWithTheSound() {
        LockActivity lock = startPreview();
        AppState.assertNotExported("locker.finish");
        pullZipper(lock, 0.8f);
        assertTrue(lock.isFinishing());
        assertEquals(R.raw.sound, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        idleFor(1500);
        assertEquals("released once played", ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void aShortPullOrOneBesideThePendantKeepsTheLockAndSoundOffIsSilent() {
        prefs.setSound(false);
        LockActivity lock = startPreview();
        float[] pendant = pendantCentre(lock);
        int height = lock.findViewById(R.id.imageViewZipper).getHeight();
        drag(lock, pendant[0], pendant[1], 0.7f * height);
        drag(lock, 2, pendant[1], 0.9f * height);
        assertFalse(lock.isFinishing());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.relZiper).getVisibility());

        drag(lock, pendant[0], pendant[1], 0.78f * height);
        assertTrue(lock.isFinishing());
        assertTrue(players.isEmpty());
    }

    @Test
    public void aPullThatTheSystemCancelsSpringsBack() {
        LockActivity lock = startPreview();
        float[] pendant = pendantCentre(lock);
        View ads = lock.findViewById(R.id.action_layout);
        View root = lock.getWindow().getDecorView();
        float y = pendant[1] + 0.5f * lock.findViewById(R.id.imageViewZipper).getHeight();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pendant[0], pendant[1], 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, pendant[0], y, 0));
        assertEquals(0f, ads.getAlpha(), 0f);
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_CANCEL, pendant[0], y, 0));
        assertEquals("the pull is over", 1f, ads.getAlpha(), 0f);
        assertFalse(lock.isFinishing());
    }

    @Test
    public void clockFollowsTheHourFormatAndTextsTakeTheChosenColours() {
        prefs.setIs24(false);
        prefs.setTimeTextColor(0xFFFF0000);
        prefs.setDateTextColor(0xFF00FF00);
        prefs.setNetworkColor(0xFF0000FF);
        prefs.setBatteryColor(0xFFFFFF00);
        LockActivity lock = startPreview();
        int[][] colours = {{R.id.tv_time_1, 0xFFFF0000}, {R.id.tv_time_2, 0xFFFF0000}, {R.id.tv_time_a, 0xFFFF0000},
                {R.id.tv_date, 0xFF00FF00}, {R.id.tv_network, 0xFF0000FF},
                {R.id.tv_battery_stat, 0xFFFFFF00}, {R.id.tv_battery_per, 0xFFFFFF00}};
        for (int[] c : colours) assertEquals(c[1], ((TextView) lock.findViewById(c[0])).getCurrentTextColor());

        assertClock(lock, 0, "12", " AM");
        assertClock(lock, 12, "12", " PM");
        assertClock(lock, 13, "01", " PM");
        prefs.setIs24(true);
        lock = startPreview();
        assertClock(lock, 0, "00", "");
        assertClock(lock, 13, "13", "");
    }

    @Test
    public void batteryAndNetworkStatusAreShownOrHidden() {
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        phone.setNetworkOperatorName("Zip Mobile");
        LockActivity lock = startPreview();
        phone.setNetworkOperatorName("Roam Net");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("Roam Net", text(lock, R.id.tv_network));

        battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals("57%", text(lock, R.id.tv_battery_per));
        assertEquals("Battery", text(lock, R.id.tv_battery_stat));
        battery(80, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("Charging", text(lock, R.id.tv_battery_stat));
        battery(100, BatteryManager.BATTERY_STATUS_FULL);
        assertEquals("Battery Full", text(lock, R.id.tv_battery_stat));

        prefs.setShowNetwork(false);
        prefs.setShowBattery(false);
        lock = startPreview();
        battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.lin_networkInfo).getVisibility());
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.lin_batteryInfo).getVisibility());
        assertEquals("", text(lock, R.id.tv_battery_per));
    }

    @Test
    public void twoVolumePressesWithinASecondUnlockWhenQuickUnlockIsOn() {
        LockActivity lock = startPreview();
        View window = lock.getWindow().getDecorView(); // the keys come through the focus chain
        assertTrue(press(window, KeyEvent.KEYCODE_VOLUME_UP));
        idleFor(1500);
        assertTrue(press(window, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(lock.isFinishing());
        idleFor(500);
        press(window, KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(lock.isFinishing());

        prefs.setEmergencyEnabled(false);
        lock = startPreview();
        assertFalse(press(zipper(lock), KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(press(zipper(lock), KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(lock.isFinishing());
    }

    @Test
    public void inLockerModeTheServiceAddsTheLockToTheWindowManager() {
        ShadowSettings.setCanDrawOverlays(true);
        LockActivity.startLock(app, false);
        assertNull("lock off: nothing starts", shadowOf(app).getNextStartedService());

        prefs.setLockEnabled(true);
        LockActivity.startLock(app, false);
        assertNull(shadowOf(app).getNextStartedActivity());
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(LockScreenService.class.getName(), sent.getComponent().getClassName());
        LockScreenService service = Robolectric.buildService(LockScreenService.class, sent).create().startCommand(0, 1).get();
        idle();
        assertNotNull("a foreground service", shadowOf(service).getLastForegroundNotification());
        AppState.assertNotExported("locker.hide");
        List<View> shown = overlays();
        assertEquals(1, shown.size());

        press(shown.get(0), KeyEvent.KEYCODE_VOLUME_DOWN);
        press(shown.get(0), KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void fingerprintUnlocksAndARejectedFingerKeepsTheLock() {
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        ShadowSettings.setCanDrawOverlays(true);
        prefs.setLockEnabled(true);
        prefs.setCanUserFingerprint(true);
        LockActivity.startLock(app, false);
        assertNull("the fingerprint needs the activity", shadowOf(app).getNextStartedService());
        LockActivity lock = start(shadowOf(app).getNextStartedActivity());

        sensor.authenticationFails();
        idle();
        assertEquals(app.getString(R.string.fingerprint_not_recognized), ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        sensor.authenticationSucceeds();
        idle();
        assertEquals("SUCCESS", ShadowToast.getTextOfLatestToast());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void adStripIsHiddenWhenNoAdComesAndWhenOffline() {
        assertEquals(View.INVISIBLE, startPreview().findViewById(R.id.action_layout).getVisibility());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LockActivity lock = startPreview();
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.action_layout).getVisibility());
        click(lock, R.id.close_action, R.id.close_action); // a second tap while the strip fades
        idleFor(400);
        assertEquals(View.GONE, lock.findViewById(R.id.action_layout).getVisibility());
    }

    /** Moves the default time zone so that the wall clock reads hour:30, as a time zone change does. */
    private void assertClock(Activity lock, int hour, String hours, String suffix) {
        long wanted = hour * 3600_000L + 30 * 60_000L;
        TimeZone.setDefault(new SimpleTimeZone((int) (wanted - System.currentTimeMillis() % 86400_000L), "test"));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        idle();
        assertEquals(hours, text(lock, R.id.tv_time_1));
        assertEquals("30", text(lock, R.id.tv_time_2));
        assertEquals(suffix, text(lock, R.id.tv_time_a));
        assertEquals(new SimpleDateFormat("EEEE, MMM dd ", Locale.US).format(new Date()), text(lock, R.id.tv_date));
    }

    private void battery(int level, int status) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_STATUS, status));
        idle();
    }

    private static boolean press(View zipper, int keyCode) {
        boolean consumed = zipper.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        zipper.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
        return consumed;
    }

    private List<View> overlays() {
        List<View> zippers = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (v instanceof ZipperViewLayout) zippers.add(v);
        return zippers;
    }
}
