package com.jalrilio.zipper.lock;

import static com.jalrilio.zipper.lock.AppState.idle;
import static android.Manifest.permission.*;
import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalrilio.photo.zipper.lockscreen.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppReviewDialogTest {
    private Application app;
    private SharedPreferences rating;


    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        rating = app.getSharedPreferences("RatingDialog", Context.MODE_PRIVATE);
    }

    private HomeActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        idle();
        return home;
    }

    private Dialog rateButton(HomeActivity home) {
        int before = ShadowDialog.getShownDialogs().size();
        ArrayList<View> found = new ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(found, "Rate", View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if ("Rate".contentEquals(((TextView) v).getText())) v.performClick();
        idle();
        return ShadowDialog.getShownDialogs().size() > before ? ShadowDialog.getLatestDialog() : null;
    }

    /** Taps the given star (1..5) as a finger would. */
    private static void tapStars(Dialog dialog, int stars) {
        RatingBar bar = dialog.findViewById(R.id.dialog_rating_rating_bar);
        float inner = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        assertTrue(inner > 0);
        float x = bar.getPaddingLeft() + inner * (stars - 0.25f) / bar.getNumStars();
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    @Test
    public void rateButtonAsksForRating() {
        HomeActivity home = launch();
        assertNull("no prompt on the first run", ShadowDialog.getLatestDialog());
        Dialog dialog = rateButton(home);
        assertTrue(dialog instanceof AppReviewDialog);
        assertTrue(dialog.isShowing());
        assertEquals("How is your experience, Does this app deserve a 5-star?",
                ((TextView) dialog.findViewById(R.id.dialog_rating_title)).getText().toString());
    }

    @Test
    public void fiveStarsOpensStoreAndStopsAsking() {
        HomeActivity home = launch();
        Dialog dialog = rateButton(home);
        tapStars(dialog, 5);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertFalse(dialog.isShowing());
        assertTrue(rating.getBoolean("show_never", false));
        assertNotNull("the Rate button asks even after rating", rateButton(home));
    }

    @Test
    public void lowRatingAsksForFeedbackRefusesBlankAndSendsWritten() {
        HomeActivity home = launch();
        Dialog dialog = rateButton(home);
        tapStars(dialog, 4); // under the rate button's threshold of 5
        assertNull(shadowOf(home).getNextStartedActivity());
        EditText feedback = dialog.findViewById(R.id.dialog_rating_feedback);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_rating_rating_bar).getVisibility());

        feedback.setText("   ");
        click(dialog, R.id.dialog_rating_button_feedback_submit);
        assertEquals("Please write your feedback", String.valueOf(feedback.getError()));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(dialog.isShowing());
        assertFalse(rating.getBoolean("show_never", false));

        feedback.setText("The zipper sticks");
        click(dialog, R.id.dialog_rating_button_feedback_submit);
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(EXTRA_INTENT);
        assertEquals(ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("The zipper sticks", mail.getStringExtra(EXTRA_TEXT));
        assertFalse(dialog.isShowing());
        assertTrue(rating.getBoolean("show_never", false));
    }

    @Test
    public void laterOnlyClosesAndNeverStopsForGood() {
        HomeActivity home = launch();
        Dialog dialog = rateButton(home);
        click(dialog, R.id.dialog_rating_button_positive);
        assertFalse(dialog.isShowing());
        assertFalse(rating.getBoolean("show_never", false));
        assertNull(shadowOf(home).getNextStartedActivity());

        dialog = rateButton(home);
        assertNotNull("asked again after Later", dialog);
        click(dialog, R.id.dialog_rating_button_negative);
        assertFalse(dialog.isShowing());
        assertTrue(rating.getBoolean("show_never", false));
    }

    @Test
    public void laterRunsPromptEveryFifthLaunchAndFourStarsRates() {
        // a later run: policy accepted, every permission granted, overlay allowed
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("policy_accepted_new", true).commit();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, GET_ACCOUNTS);
        ShadowSettings.setCanDrawOverlays(true);
        for (int run = 1; run <= 4; run++) {
            launch();
            assertNull("run " + run, ShadowDialog.getLatestDialog());
            assertEquals(run, rating.getInt("session_count", 0));
        }
        HomeActivity home = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AppReviewDialog);
        assertTrue(dialog.isShowing());
        assertEquals(0, rating.getInt("session_count", -1));

        tapStars(dialog, 4); // meets this prompt's threshold of 4
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(rating.getBoolean("show_never", false));
        launch();
        assertEquals("a rated app counts no more runs", 0, rating.getInt("session_count", -1));
    }
}
