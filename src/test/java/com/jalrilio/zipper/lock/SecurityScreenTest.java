package com.jalrilio.zipper.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalrilio.photo.zipper.lockscreen.HomeActivity;
import com.jalrilio.photo.zipper.lockscreen.SecureActivity;
import com.jalrilio.zipper.lock.common.PreferencesHelper;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The security screen's rows and the passcode check in front of them. The fragments' package is
 * instrumented so that their System.currentTimeMillis() follows the looper's clock (the 30 s wait).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalrilio.zipper.lock.fragment")
public class SecurityScreenTest {
    static final int[] KEYS = {R.id.btn_key_0, R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3, R.id.btn_key_4,
            R.id.btn_key_5, R.id.btn_key_6, R.id.btn_key_7, R.id.btn_key_8, R.id.btn_key_9};

    private Application app;

    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** The intent that the home screen's settings row sends (5 security, 31 wallpaper, 35/36 pendant/zipper). */
    static Intent fromSettings(int row) {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(Duration.ZERO);
        home.findViewById(row).performClick();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        AppState.reset();
        return intent;
    }

    /** Starts the screen from Settings → Security Lock, or as the home zipper toggle does ("unlock" extra). */
    static Activity start(Application app, boolean unlock) {
        Intent intent = fromSettings(5);
        assertEquals(SecureActivity.class.getName(), intent.getComponent().getClassName());
        if (unlock) intent.putExtra("unlock", true);
        Activity activity = Robolectric.buildActivity(SecureActivity.class, intent).setup().get();
        idle(Duration.ZERO);
        return activity;
    }

    static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, String digits) {
        for (char c : digits.toCharArray()) {
            activity.findViewById(KEYS[c - '0']).performClick();
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String rowTitle(Activity activity, int row) {
        View v = activity.findViewById(row);
        return v == null ? null : ((TextView) v.findViewById(R.id.title)).getText().toString();
    }

    private void setPin(String pin) {
        PreferencesHelper prefs = PreferencesHelper.getInstance(app);
        prefs.setPinPassword(pin);
        prefs.setLockStyle(0);
        AppState.reset();
    }

    private static PreferencesHelper stored(Application app) {
        AppState.reset();
        return PreferencesHelper.getInstance(app);
    }

    @Test
    public void noLock_showsTheRows() {
        Activity activity = start(app, false);

        assertEquals("None", rowTitle(activity, 1));
        assertEquals("Pattern", rowTitle(activity, 4));
        assertEquals("Passcode", rowTitle(activity, 2));
        assertEquals("Random keyboard", rowTitle(activity, 3));
        assertEquals("Passcode color", rowTitle(activity, 5));
        assertTrue(marked(activity, 1));
        assertFalse(marked(activity, 2) || marked(activity, 4));
    }

    static boolean marked(Activity activity, int row) {
        return activity.findViewById(row).findViewById(R.id.img_item).getVisibility() == View.VISIBLE;
    }

    @Test
    public void randomKeypadSwitch_andThemeColourDialog_areStored() {
        Activity activity = start(app, false);
        CheckBox random = activity.findViewById(103);
        assertFalse(random.isChecked());
        activity.findViewById(3).performClick();
        assertTrue(random.isChecked());
        assertTrue(stored(app).isRandomLock());
        activity.findViewById(3).performClick();
        assertFalse(stored(app).isRandomLock());

        activity.findViewById(5).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("Passcode color", ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        ColorPicker picker = dialog.findViewById(R.id.color_picker);
        picker.setColor(0xFF2196F3);
        dialog.findViewById(R.id.btn_pos).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(picker.getColor(), stored(app).getPasscodeThemeColor());
        assertEquals(0xFF2196F3, stored(app).getPasscodeThemeColor());
    }

    @Test
    public void passcodeSet_isVerifiedFirst_thenNoneTurnsItOff() {
        setPin("1234");
        Activity activity = start(app, false);
        assertNull(activity.findViewById(1));
        assertEquals("Enter passcode", text(activity, R.id.keypad_title));

        type(activity, "1243");
        idle(Duration.ofSeconds(1));
        assertNull(activity.findViewById(1));
        assertEquals("Enter passcode", text(activity, R.id.keypad_title));

        type(activity, "1234");
        idle(Duration.ofSeconds(1));
        assertEquals("None", rowTitle(activity, 1));
        assertNull(activity.getFragmentManager().findFragmentByTag("VERIFY"));
        assertFalse(activity.isFinishing());
        assertTrue(marked(activity, 2));

        activity.findViewById(1).performClick();
        assertTrue(marked(activity, 1));
        assertFalse(marked(activity, 2));
        assertEquals(-1, stored(app).getLockStyle());
    }

    @Test
    public void unlockExtra_correctPasscodeDisablesLockAndFinishesOk() {
        setPin("2580");
        PreferencesHelper.getInstance(app).setLockEnabled(true);
        Activity activity = start(app, true);

        type(activity, "2580");
        idle(Duration.ofSeconds(1));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        boolean sent = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            sent |= "com.lock.DISABLE".equals(i.getAction()) && app.getPackageName().equals(i.getPackage());
        }
        assertTrue(sent);
        assertFalse(stored(app).isLockEnabled());
        assertEquals(0, stored(app).getLockStyle());
    }

    @Test
    public void wrongPasscodePastMaxAttempts_waits30Seconds_thenAcceptsInput() {
        setPin("1234");
        Activity activity = start(app, false);
        lockOut(activity);
        idle(Duration.ofSeconds(2));
        int first = secondsLeft(activity);
        type(activity, "1234");
        for (int i = 0; i < 8; i++) activity.findViewById(R.id.tv_keypad_cancel).performClick();
        type(activity, "1234"); // the right passcode, cleared and typed again while waiting, is not taken
        idle(Duration.ofSeconds(10));
        assertEquals(first - 10, secondsLeft(activity));
        assertNull(activity.findViewById(1));

        idle(Duration.ofSeconds(16));
        secondsLeft(activity);
        idle(Duration.ofSeconds(3));
        assertEquals("Enter passcode", text(activity, R.id.keypad_title));
        type(activity, "1234");
        idle(Duration.ofSeconds(1));
        assertEquals("None", rowTitle(activity, 1));
    }

    @Test
    public void leavingWhileWaiting_stopsTheCountdown() {
        setPin("1234");
        Activity activity = start(app, false);
        lockOut(activity);
        idle(Duration.ofSeconds(1));
        Fragment verify = activity.getFragmentManager().findFragmentByTag("VERIFY");
        activity.getFragmentManager().beginTransaction().remove(verify).commitNow();
        idle(Duration.ofSeconds(5)); // a countdown left running would read its text through the detached fragment
    }

    /** Five wrong passcodes are shaken off; the sixth starts the 30 second wait. */
    private static void lockOut(Activity activity) {
        for (int i = 0; i < 5; i++) {
            type(activity, "0000");
            idle(Duration.ofSeconds(1));
            assertEquals("Enter passcode", text(activity, R.id.keypad_title));
        }
        type(activity, "0000");
        assertEquals("Too many attempts. Wait 30 seconds", text(activity, R.id.keypad_title));
    }

    private static int secondsLeft(Activity activity) {
        String message = text(activity, R.id.keypad_title);
        assertTrue(message, message.endsWith(" seconds more"));
        return Integer.parseInt(message.substring(0, message.indexOf(' ')));
    }

    @Test
    public void styleZeroWithoutFourDigitPin_verifiesByPattern() {
        setPin("12");
        Activity activity = start(app, false);
        assertNotNull(activity.findViewById(R.id.patternView));
        assertNull(activity.findViewById(1));
    }
}
