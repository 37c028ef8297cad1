package com.jalrilio.zipper.lock;

import static com.jalrilio.zipper.lock.AppState.idle;
import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.jalrilio.zipper.lock.HomeKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jalrilio.photo.zipper.lockscreen.GridActivity;
import com.jalrilio.photo.zipper.lockscreen.HomeActivity;
import com.jalrilio.photo.zipper.lockscreen.SecureActivity;
import com.jalrilio.photo.zipper.lockscreen.WallpaperActivity;
import com.jalrilio.zipper.lock.common.PreferencesHelper;
import com.jalrilio.zipper.lock.services.LockActivity;
import com.yalantis.ucrop.CropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** The settings panel (layout_slide, rows built by PHomeActivity.initSlider). */
@RunWith(RobolectricTestRunner.class)
public class SettingsPanelTest {
    private HomeActivity home;

    @Before
    public void setUp() {
        AppState.reset();
        laterRun();
    }

    @Test
    public void previewRowStartsLockScreenPreview() {
        open();
        row(1);
        Intent preview = shadowOf(home).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getBooleanExtra("preview", false));
    }

    @Test
    public void everySwitchRowIsStored() {
        Map<Integer, Function<PreferencesHelper, Boolean>> rows = new LinkedHashMap<>();
        rows.put(2, PreferencesHelper::canLockHomeKey);
        rows.put(3, PreferencesHelper::isEmergencyEnabled);
        rows.put(6, PreferencesHelper::isVibrate);
        rows.put(7, PreferencesHelper::isSound);
        rows.put(11, PreferencesHelper::isIs24);
        rows.put(15, PreferencesHelper::isShowTime);
        rows.put(16, PreferencesHelper::isShowNetwork);
        rows.put(18, PreferencesHelper::isShowBattery);
        rows.put(37, PreferencesHelper::isNoBackground);
        open();
        int i = 0;
        for (Map.Entry<Integer, Function<PreferencesHelper, Boolean>> r : rows.entrySet()) {
            String name = "row " + r.getKey();
            boolean before = box(r.getKey()).isChecked();
            assertEquals(name, r.getValue().apply(stored()), before);
            row(r.getKey());
            assertEquals(name, !before, box(r.getKey()).isChecked());
            assertEquals(name, !before, r.getValue().apply(stored()));
            if (i++ % 2 == 1) { // every second row back again, so that neighbouring rows differ
                row(r.getKey());
                assertEquals(name, before, r.getValue().apply(stored()));
            }
        }
        assertEquals("Enabled", summary(3));
        assertEquals("Disabled", summary(6));
        home = start(); // a new start shows the stored values
        PreferencesHelper stored = stored();
        for (Map.Entry<Integer, Function<PreferencesHelper, Boolean>> r : rows.entrySet()) {
            assertEquals("row " + r.getKey(), r.getValue().apply(stored), box(r.getKey()).isChecked());
        }
    }

    @Test
    public void fingerprintRowOnlyWhenAFingerprintCanBeUsed() {
        open();
        assertNull(home.findViewById(9));
        ShadowFingerprintManager fingerprints = Shadow.extract(app().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        AppState.reset();
        open();
        assertEquals("Unlock with your fingerprint", summary(9));
        assertTrue(box(9).isChecked());
        row(9);
        assertFalse(box(9).isChecked());
        assertFalse(stored().canUserFingerprint());
    }

    @Test
    public void notificationRowAsksForListenerAccess() {
        open();
        assertFalse(box(8).isChecked());
        row(8);
        assertEquals("Notification access", title(alert()));
        press(BUTTON_NEGATIVE); // Later
        assertFalse(box(8).isChecked());
        assertFalse(stored().isNotificationEnabled());

        row(8);
        press(BUTTON_POSITIVE); // Allow
        IntentForResult access = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, access.intent.getAction());
        Settings.Secure.putString(home.getContentResolver(), "enabled_notification_listeners",
                home.getPackageName() + "/com.jalrilio.zipper.lock.services.NotificationsListenerService");
        shadowOf(home).receiveResult(access.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(box(8).isChecked());
        assertEquals("Enabled", summary(8));
        assertTrue(stored().isNotificationEnabled());

        row(8); // access granted: a plain switch
        assertFalse(stored().isNotificationEnabled());
        assertEquals("Disabled", summary(8));
    }

    @Test
    public void colourRowsStoreThePickedColour() {
        Map<Integer, Function<PreferencesHelper, Integer>> rows = new LinkedHashMap<>();
        rows.put(13, PreferencesHelper::getTimeTextColor);
        rows.put(14, PreferencesHelper::getDateTextColor);
        rows.put(17, PreferencesHelper::getNetworkColor);
        rows.put(19, PreferencesHelper::getBatteryColor);
        String[] titles = {"Time color", "Date color", "Network color", "Battery color"};
        open();
        row(13);
        pickBlack(R.id.btn_neg); // cancelled: nothing stored
        assertEquals(0xFFFFFFFF, (int) stored().getTimeTextColor());
        int i = 0;
        for (int id : rows.keySet()) {
            row(id);
            assertEquals(titles[i++], pickBlack(R.id.btn_pos));
            PreferencesHelper stored = stored();
            for (Map.Entry<Integer, Function<PreferencesHelper, Integer>> other : rows.entrySet()) {
                assertEquals("row " + other.getKey() + " after " + id,
                        other.getKey() <= id ? 0xFF000000 : 0xFFFFFFFF, (int) other.getValue().apply(stored));
            }
        }
    }

    @Test
    public void rowsStartTheirScreens() {
        open();
        row(4);
        assertEquals("android.settings.SECURITY_SETTINGS", shadowOf(home).getNextStartedActivity().getAction());
        assertEquals(home.getString(R.string.disable_lock_screen_summary), ShadowToast.getTextOfLatestToast());
        row(5);
        IntentForResult secure = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SecureActivity.class.getName(), secure.intent.getComponent().getClassName());
        assertEquals(101, secure.requestCode);
        assertEquals("Off", summary(5));
        PreferencesHelper.getInstance(home).setLockStyle(0); // as the security screen stores a passcode
        shadowOf(home).receiveResult(secure.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("On", summary(5));

        row(31);
        assertEquals(WallpaperActivity.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        for (int type = 0; type <= 1; type++) {
            row(35 + type);
            Intent grid = shadowOf(home).getNextStartedActivityForResult().intent;
            assertEquals(GridActivity.class.getName(), grid.getComponent().getClassName());
            assertEquals(type, grid.getIntExtra("type", -1));
        }
        row(51);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AppReviewDialog && ShadowDialog.getLatestDialog().isShowing());
        row(52);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
        row(53);
        assertEquals("Privacy Policy", title(alert()));
        assertEquals("Got It", alert().getButton(BUTTON_POSITIVE).getText().toString());
        press(BUTTON_POSITIVE);
        assertFalse(stored().isLockEnabled());
    }

    @Test
    public void backgroundChosenOnWallpaperScreenTurnsOffNoBackground() {
        open(); // the ads after the wallpaper and grid screens: AdContainerTest
        assertTrue(box(37).isChecked());
        row(31);
        Intent wall = shadowOf(home).getNextStartedActivityForResult().intent;
        WallpaperActivity wallpaper = Robolectric.buildActivity(WallpaperActivity.class, wall).setup().get();
        click(wallpaper, "Set");
        choose(R.id.background);
        assertTrue(wallpaper.isFinishing());
        shadowOf(home).clearNextStartedActivities();
        shadowOf(home).receiveResult(wall, shadowOf(wallpaper).getResultCode(), null);
        idle();
        assertFalse(box(37).isChecked());
        assertNull(shadowOf(home).getNextStartedActivity()); // no ad shown
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void customWallpaperIsCroppedToTheScreenRatio() throws Exception {
        File picture = new File(app().getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open();
        DisplayMetrics screen = new DisplayMetrics();
        home.getWindowManager().getDefaultDisplay().getRealMetrics(screen);
        for (int[] c : new int[][]{{R.id.foreground, 100, 102}, {R.id.background, 105, 106}}) {
            row(33);
            choose(c[0]);
            IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            assertEquals("image/*", pick.intent.getType());
            assertEquals(c[1], pick.requestCode);
            shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            idle();
            IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
            assertEquals(c[2], crop.requestCode);
            CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
            assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
            shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
            idle();
        }
        PreferencesHelper stored = stored();
        assertTrue(stored.getBgIdPath().endsWith("lock_wallpaper.jpg"));
        assertTrue(stored.getBackBgPath().endsWith("lock_backwallpaper.jpg"));
        for (String path : new String[]{stored.getBgIdPath(), stored.getBackBgPath()}) {
            Bitmap cropped = BitmapFactory.decodeFile(path);
            assertEquals(path, cropped.getWidth() * screen.heightPixels, cropped.getHeight() * screen.widthPixels,
                    Math.max(screen.widthPixels, screen.heightPixels));
        }
    }

    private void open() {
        home = start();
        click(home, "Settings");
    }

    private void row(int id) {
        home.findViewById(id).performClick();
        idle();
    }

    private CheckBox box(int row) {
        return home.findViewById(row + 100);
    }

    private String summary(int row) {
        return ((TextView) home.findViewById(row).findViewById(R.id.subtitle)).getText().toString();
    }

    /** In the open colour dialog: the black swatch, then the button; returns the dialog's title. */
    private String pickBlack(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_black).performClick();
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString();
    }

    private static void choose(int item) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(menu).isShowing());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }
}
