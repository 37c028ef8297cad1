package com.jalrilio.zipper.lock.widget;

import static com.jalrilio.zipper.lock.AppState.idle;
import static com.jalrilio.zipper.lock.LockScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.*;
import android.widget.TextView;

import com.jalrilio.zipper.lock.*;
import com.jalrilio.zipper.lock.common.PreferencesHelper;
import com.jalrilio.zipper.lock.services.LockActivity;

import java.util.*;

import haibison.android.lockpattern.widget.*;
import haibison.android.lockpattern.widget.LockPatternView.Cell;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Lock screen behind a passcode (PasscodeView) or a pattern (PatternLocker), with the emergency / forgot buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalrilio.zipper.lock") // the 30 s wait reads System.currentTimeMillis(): follow the looper clock
public class SecureUnlockTest {
    private static final int[] KEYS = {R.id.btn_key_0, R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3, R.id.btn_key_4,
            R.id.btn_key_5, R.id.btn_key_6, R.id.btn_key_7, R.id.btn_key_8, R.id.btn_key_9};
    private static final int[] IMAGES = {R.drawable.key_button0, R.drawable.key_button1, R.drawable.key_button2,
            R.drawable.key_button3, R.drawable.key_button4, R.drawable.key_button5, R.drawable.key_button6,
            R.drawable.key_button7, R.drawable.key_button8, R.drawable.key_button9};
    private static final int[] SAVED = {0, 1, 2, 5, 8}, WRONG = {0, 3, 6, 7};

    private final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService executor = new PausedExecutorService();
    private PreferencesHelper prefs;

    @Before
    public void setUp() {
        AppState.reset();
        prefs = PreferencesHelper.getInstance(app);
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    @Test
    public void passcodeKeysEnterTheirDigitsThePinUnlocksAfterHalfASecond() {
        prefs.setPasscodeThemeColor(0xFF00BCD4);
        LockActivity lock = startPasscodeLock("1234");
        pullZipper(lock, 0.8f);
        assertFalse("the zipper only reveals the keypad", lock.isFinishing());
        assertEquals(View.GONE, lock.findViewById(R.id.relZiper).getVisibility());
        for (int id : new int[]{R.id.keypad_title, R.id.tv_keypad_cancel, R.id.tv_forget})
            assertEquals(0xFF00BCD4, ((TextView) lock.findViewById(id)).getCurrentTextColor());
        click(lock, R.id.tv_forget);
        assertBlank("open_emergency");
        View dot = lock.findViewById(R.id.keydot_1);
        Bitmap drawn = Bitmap.createBitmap(dot.getWidth(), dot.getHeight(), Bitmap.Config.ARGB_8888);
        dot.draw(new Canvas(drawn));
        assertEquals("an empty dot is hollow", 0, Color.alpha(drawn.getPixel(dot.getWidth() / 2, dot.getHeight() / 2)));

        click(lock, KEYS[1], KEYS[2], KEYS[9]);
        assertEquals(app.getString(R.string.keypad_clear), text(lock, R.id.tv_keypad_cancel));
        click(lock, R.id.tv_keypad_cancel, KEYS[3], KEYS[4]);
        idleFor(499);
        assertFalse(lock.isFinishing());
        idleFor(1);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void randomKeypadShowsEachDigitOnceAndItsDigitsStillUnlock() {
        prefs.setRandomLock(true);
        LockActivity lock = startPasscodeLock("2580");
        Map<Integer, Integer> keyOfDigit = new HashMap<>();
        for (int key : KEYS) {
            Bitmap shown = ((BitmapDrawable) lock.findViewById(key).getBackground()).getBitmap();
            for (int digit = 0; digit <= 9; digit++)
                if (shown.sameAs(BitmapFactory.decodeResource(app.getResources(), IMAGES[digit]))) keyOfDigit.put(digit, key);
        }
        assertEquals("every digit on exactly one key", 10, new HashSet<>(keyOfDigit.values()).size());

        click(lock, keyOfDigit.get(2), keyOfDigit.get(5), keyOfDigit.get(8), keyOfDigit.get(0));
        idleFor(500);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void theSixthWrongPasscodeLocksTheKeypadFor30Seconds() {
        LockActivity lock = startPasscodeLock("1234");
        for (int i = 0; i < 5; i++) {
            click(lock, KEYS[0], KEYS[0], KEYS[0], KEYS[0]);
            idleFor(500);
        }
        assertEquals(app.getString(R.string.keypad_enter_passcode), text(lock, R.id.keypad_title));
        click(lock, KEYS[0], KEYS[0], KEYS[0], KEYS[0]);
        assertEquals(app.getString(R.string.wait_sec), text(lock, R.id.keypad_title));
        assertForgotInsteadOfEmergency(lock);
        click(lock, KEYS[1], KEYS[2], KEYS[3], KEYS[4]);
        idleFor(1000);
        assertFalse("input waits", lock.isFinishing());
        assertEquals("29 " + app.getString(R.string.more_wait), text(lock, R.id.keypad_title));

        idleFor(29_500);
        assertEquals(app.getString(R.string.keypad_enter_passcode), text(lock, R.id.keypad_title));
        assertEquals(View.VISIBLE, lock.findViewById(R.id.tv_forget).getVisibility());
        click(lock, KEYS[1], KEYS[2], KEYS[3], KEYS[4]);
        idleFor(500);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void theSavedPatternUnlocksAndFiveWrongOnesLockInputFor30Seconds() {
        LockActivity lock = startPatternLock();
        click(lock, R.id.tv_forget);
        assertBlank("open_emergency");
        for (int i = 0; i < 4; i++) {
            draw(lock, WRONG);
            assertEquals(app.getString(R.string.alp_42447968_msg_try_again), text(lock, R.id.keypad_title));
            idleFor(1000);
        }
        assertEquals(View.GONE, lock.findViewById(R.id.forget).getVisibility());
        draw(lock, WRONG);
        assertEquals(app.getString(R.string.wait_sec), text(lock, R.id.keypad_title));
        assertForgotInsteadOfEmergency(lock);
        idleFor(1000);
        draw(lock, SAVED);
        idleFor(500);
        assertFalse("input waits", lock.isFinishing());

        idleFor(30_000);
        assertEquals(app.getString(R.string.alp_42447968_msg_draw_pattern_to_unlock), text(lock, R.id.keypad_title));
        draw(lock, SAVED);
        idleFor(500);
        assertTrue(lock.isFinishing());
    }

    private LockActivity startPasscodeLock(String pin) {
        prefs.setPinPassword(pin);
        prefs.setLockStyle(0);
        return startPreview();
    }

    private LockActivity startPatternLock() {
        List<Cell> saved = new ArrayList<>();
        for (int cell : SAVED) saved.add(new Cell(cell / 3, cell % 3));
        prefs.setPattern(LockPatternUtils.patternToSha1(saved).toCharArray());
        prefs.setLockStyle(1);
        LockActivity lock = startPreview();
        pullZipper(lock, 0.8f);
        return lock;
    }

    /** One finger through the cells' centres (cell = row * 3 + column), then the check runs. */
    private void draw(Activity lock, int... cells) {
        LockPatternView view = lock.findViewById(R.id.patternView);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float w = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float h = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < cells.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            lock.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action,
                    at[0] + view.getPaddingLeft() + (cell % 3 + 0.5f) * w, at[1] + view.getPaddingTop() + (cell / 3 + 0.5f) * h, 0));
        }
        executor.runAll();
        idle();
    }

    /** Past the limit "forgot" replaces "emergency", and starts the account check. */
    private void assertForgotInsteadOfEmergency(Activity lock) {
        assertEquals(View.GONE, lock.findViewById(R.id.tv_forget).getVisibility());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.forget).getVisibility());
        click(lock, R.id.forget);
        assertBlank("open_forget");
    }

    private void assertBlank(String key) {
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(BlankActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(key, sent.getStringExtra("key"));
    }
}
