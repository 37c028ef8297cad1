package com.jalrilio.zipper.lock;

import static com.jalrilio.zipper.lock.SecurityScreenTest.idle;
import static com.jalrilio.zipper.lock.SecurityScreenTest.start;
import static com.jalrilio.zipper.lock.SecurityScreenTest.text;
import static com.jalrilio.zipper.lock.SecurityScreenTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.jalrilio.zipper.lock.common.PreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Security screen → Passcode (SetPassCodeFragment): enter, confirm, a mismatch starts over. */
@RunWith(RobolectricTestRunner.class)
public class CreatePasscodeTest {
    private static final Duration ANIMS = Duration.ofSeconds(1);
    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        activity = start(app, false);
        activity.findViewById(2).performClick();
        idle(Duration.ZERO);
        assertEquals("Create passcode", text(activity, R.id.keypad_title));
    }

    private PreferencesHelper stored() {
        AppState.reset();
        return PreferencesHelper.getInstance(app);
    }

    @Test
    public void enterThenConfirm_storesPinAndPasscodeStyle() {
        type(activity, "1357");
        type(activity, "1357"); // during the set_pin animations the keypad ignores input
        idle(ANIMS);
        assertEquals("Confirm passcode", text(activity, R.id.keypad_title));
        assertFalse(activity.isFinishing());

        type(activity, "1357");
        assertTrue(activity.isFinishing());
        assertEquals("1357", stored().getPinPassword());
        assertEquals(0, stored().getLockStyle());
    }

    @Test
    public void mismatchedConfirmation_startsOverInCreateMode() {
        type(activity, "1357");
        idle(ANIMS);
        type(activity, "2468");
        assertEquals("Create passcode", text(activity, R.id.keypad_title));
        idle(ANIMS);
        assertEquals("Create passcode", text(activity, R.id.keypad_title));
        assertFalse(activity.isFinishing());
        assertEquals(-1, stored().getLockStyle());
        assertEquals("", stored().getPinPassword());

        type(activity, "2468");
        idle(ANIMS);
        assertEquals("Confirm passcode", text(activity, R.id.keypad_title));
        type(activity, "2468");
        assertTrue(activity.isFinishing());
        assertEquals("2468", stored().getPinPassword());
    }

    @Test
    public void clearDeletesOneDigitAtATime_thenCancelLeaves() {
        type(activity, "12");
        assertEquals("Clear", text(activity, R.id.tv_keypad_cancel));
        activity.findViewById(R.id.tv_keypad_cancel).performClick();
        activity.findViewById(R.id.tv_keypad_cancel).performClick();
        assertFalse(activity.isFinishing());
        assertEquals("Cancel", text(activity, R.id.tv_keypad_cancel));

        activity.findViewById(R.id.tv_keypad_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(-1, stored().getLockStyle());
        assertEquals("", stored().getPinPassword());
    }
}
