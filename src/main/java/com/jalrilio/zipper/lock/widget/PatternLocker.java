/*
 * Shows a pattern pad on the lock screen and checks each drawn pattern against the one saved in
 * preferences, on a background task behind a loading view. A match unlocks the screen through the
 * shared locker after half a second. A miss shows an error for one second, and the fifth miss
 * starts a 30-second lockout driven by runnables that re-post themselves once per second on a
 * handler. startTime doubles as the lockout flag: it is nonzero while locked out and zero
 * otherwise. fromXml stores the application context and pager in static fields that inflation and
 * the later checks read.
 */
package com.jalrilio.zipper.lock.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalrilio.zipper.lock.BlankActivity;
import com.jalrilio.zipper.lock.R;
import com.jalrilio.zipper.lock.common.LockUtils;
import com.jalrilio.zipper.lock.common.PreferencesHelper;
import com.jalrilio.zipper.lock.lockscreen.ILocker;
import com.jalrilio.zipper.lock.lockscreen.Locker;

import haibison.android.lockpattern.utils.Encrypter;
import haibison.android.lockpattern.utils.LoadingView;
import haibison.android.lockpattern.widget.LockPatternUtils;
import haibison.android.lockpattern.widget.LockPatternView;
import haibison.android.lockpattern.widget.LockPatternView.Cell;
import haibison.android.lockpattern.widget.LockPatternView.DisplayMode;
import haibison.android.lockpattern.widget.LockPatternView.OnPatternListener;

import java.util.Arrays;
import java.util.List;

/**
 * Lock screen page that unlocks with a drawn pattern.
 */
public class PatternLocker extends LinearLayout {
    private LockPatternView mLockPatternView;
    private TextView mTextInfo;
    /**
     * Static so the pager passed to fromXml is visible to initView during inflation; it is cleared
     * again as soon as inflate returns.
     */
    private static ViewPager pager;
    /**
     * Application context shared by all instances, set in fromXml and used for activity launches,
     * preferences and strings.
     */
    private static Context mContext;
    private View loadingView;
    private static final int MAX_ATTEMPT = 5;
    /**
     * Counts misses since the last lockout ended; it goes back to zero only when the 30-second
     * wait runs out.
     */
    private int mRetryCount = 0;
    private ILocker lockView;
    private TextView forget, emergency,cancel;
    /**
     * The emergency and forget links respond even during a lockout; only cancel is ignored while
     * startTime is nonzero, and it resets the shared locker.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if(view.getId()==R.id.tv_forget){
                launchEmergency(mContext);
                return;
            }
            if(view.getId()==R.id.forget){
                launchForget(mContext);
                return;
            }
            if (startTime > 0)
                return;
            if(view.getId()==R.id.tv_keypad_cancel){
                lockView.reset();
            }

        }
    };
    private final OnPatternListener mLockPatternViewListener = new OnPatternListener() {

        @Override
        public void onPatternStart() {
            // Drops a pending one-second clear left by an earlier miss, so it cannot wipe the
            // pattern now being drawn.
            mLockPatternView.removeCallbacks(mLockPatternViewReloader);
            mLockPatternView.setDisplayMode(DisplayMode.Correct);
            mTextInfo.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
        }

        @Override
        public void onPatternDetected(final List<Cell> pattern) {
            doComparePattern(pattern);
        }

        @Override
        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mLockPatternViewReloader);
            mLockPatternView.setDisplayMode(DisplayMode.Correct);
            mTextInfo.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
        }

        @Override
        public void onPatternCellAdded(final List<Cell> pattern) {
        }

    };
    /**
     * Time in milliseconds when the current lockout began; 0 means no lockout is running.
     */
    private long startTime = 0;

    public PatternLocker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PatternLocker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PatternLocker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PatternLocker(Context context) {
        super(context);
    }

    /**
     * Inflation calls onFinishInflate, and so initView, before inflate returns, which is why the
     * static pager is still set when setViewPager reads it and can be cleared right afterwards.
     */
    public static PatternLocker fromXml(Context context, ViewPager view) {
        mContext = context.getApplicationContext();
        pager = view;
        PatternLocker layout = (PatternLocker) LayoutInflater.from(context).inflate(R.layout.layout_patternlocker, pager, false);
        pager = null;
        return layout;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView(this);
    }

    private Encrypter mEncrypter;

    private void initView(PatternLocker locker) {
        // Skips all wiring in the layout editor preview.
        if (isInEditMode())
            return;
        lockView = Locker.getInstance();
        mTextInfo = locker.findViewById(R.id.keypad_title);
        cancel = locker.findViewById(R.id.tv_keypad_cancel);
        emergency = locker.findViewById(R.id.tv_forget);
        forget = locker.findViewById(R.id.forget);
        emergency.setVisibility(VISIBLE);
        forget.setVisibility(GONE);
        loadingView = locker.findViewById(R.id.progress_bar);
        mLockPatternView = locker.findViewById(R.id.patternView);
        mLockPatternView.setViewPager(pager);
        // Captures the view's current title, display mode and pattern before the settings and
        // listener are applied and writes them back afterwards; an empty title falls back to the
        // draw-an-unlock-pattern prompt.
        CharSequence savedTextInfo = mTextInfo != null ? mTextInfo.getText() : null;
        DisplayMode savedDisplayMode = mLockPatternView != null ? mLockPatternView.getDisplayMode() : null;
        List<Cell> savedPattern = mLockPatternView != null ? mLockPatternView.getPattern() : null;

        // Vibration and hidden-pattern mode follow the user's preferences each time the view is
        // inflated.
        mLockPatternView.setTactileFeedbackEnabled(lockView.getPreferenceHelper().isVibrate());
        mLockPatternView.setInStealthMode(lockView.getPreferenceHelper().isPatternHidden());
        mLockPatternView.setOnPatternListener(mLockPatternViewListener);

        if (savedPattern != null && savedDisplayMode != null) {
            mLockPatternView.setPattern(savedDisplayMode, savedPattern);
        }

        if (TextUtils.isEmpty(savedTextInfo))
            mTextInfo.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
        else
            mTextInfo.setText(savedTextInfo);

        LockUtils.setOnClickListener(emergency, clickListener);
        LockUtils.setOnClickListener(forget, clickListener);
        LockUtils.setOnClickListener(cancel, clickListener);

    }

    /**
     * Finishes any running BlankActivity and starts a fresh one. The new-task flag is needed
     * because the context is the application context rather than an activity. The extra selects
     * its emergency mode. Any exception is caught and ignored, so a failed launch leaves the lock
     * screen as it was.
     */
    private void launchEmergency(Context context) {
        try {
            if (BlankActivity.getInstance() != null) {
                BlankActivity.getInstance().onFinish();
            }
            Intent i = new Intent(context, BlankActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(BlankActivity.EXTRA_LOCK_KEY, BlankActivity.EXTRA_LOCK_EMER);
            context.startActivity(i);
        } catch (Exception e) {
        }
    }

    /**
     * Works the same way as launchEmergency, except that the extra selects the forget mode.
     */
    private void launchForget(Context context) {
        try {
            if (BlankActivity.getInstance() != null) {
                BlankActivity.getInstance().onFinish();
            }
            Intent i = new Intent(context, BlankActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(BlankActivity.EXTRA_LOCK_KEY, BlankActivity.EXTRA_LOCK_FRGT);
            context.startActivity(i);
        } catch (Exception e) {
        }
    }

    private void doComparePattern(final List<Cell> pattern) {
        if (pattern == null)
            return;

        new LoadingView<Void, Void, Boolean>(mContext, loadingView) {
            @Override
            protected Boolean doInBackground(final Void... params) {
                // With an encrypter, the stored chars are decrypted back into a cell list and
                // compared cell by cell. Without one, they must equal the SHA-1 text of the drawn
                // pattern. When no pattern is saved, every attempt counts as a miss.
                PreferencesHelper helper = PreferencesHelper.getInstance(mContext);
                char[] patternChars = helper.getPattern();
                if (patternChars != null) {
                    if (mEncrypter != null) {
                        return pattern.equals(mEncrypter.decrypt(mContext, patternChars));
                    } else {
                        return Arrays.equals(patternChars, LockPatternUtils.patternToSha1(pattern).toCharArray());
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(final Boolean matched) {
                super.onPostExecute(matched);
                if (matched) {
                    // The half-second delay keeps the drawn pattern on screen before the unlock
                    // happens.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lockView.unlockScreen(true);
                        }
                    }, 500);
                } else {
                    // Example: the fifth miss raises the count to 5, which reaches MAX_ATTEMPT and
                    // starts the lockout; misses one to four only show the error.
                    mRetryCount++;
                    if (mRetryCount >= MAX_ATTEMPT) {
                        // A check that finishes while a lockout is already running does not
                        // restart it.
                        if (startTime > 0)
                            return;
                        // During the lockout the forget link is shown in place of the emergency
                        // link.
                        forget.setVisibility(VISIBLE);
                        emergency.setVisibility(GONE);
                        startTime = System.currentTimeMillis();
                        mLockPatternView.disableInput();
                        mTextInfo.setText(R.string.wait_sec);
                        mLockPatternView.setDisplayMode(DisplayMode.Wrong);
                        // After one second the retry-limit reloader clears the pattern and hands
                        // over to the countdown runnable.
                        mLockPatternView.postDelayed(mRetryLimitViewReloader, 1000);
                    } else {
                        mLockPatternView.setDisplayMode(DisplayMode.Wrong);
                        mTextInfo.setText(R.string.alp_42447968_msg_try_again);
                        mLockPatternView.postDelayed(mLockPatternViewReloader, 1000);
                    }

                }
            }
        }.execute();
    }

    private Handler mHandler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Once 30 s have passed since startTime, this ends the lockout: it resets the counter
            // and the flag, re-enables input and shows the prompt. Otherwise it shows the seconds
            // left and checks again in one second. Example: 12,400 ms elapsed gives 12 by integer
            // division, so the text reads 18 followed by the wait message.
            if (System.currentTimeMillis() - startTime >= 30 * 1000) {
                mRetryCount = 0;
                startTime = 0;
                mTextInfo.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
                mLockPatternView.enableInput();
                mLockPatternView.clearPattern();
                mLockPatternViewListener.onPatternCleared();
            } else {
                String text = 30 - (System.currentTimeMillis() - startTime) / 1000 + " "
                        + mContext.getString(R.string.more_wait);
                mTextInfo.setText(text);
                mHandler.postDelayed(runnable, 1000);
            }
        }
    };
    /**
     * Clears the wrong pattern one second after a miss and restores the normal prompt through the
     * listener.
     */
    private final Runnable mLockPatternViewReloader = new Runnable() {
        @Override
        public void run() {
            mLockPatternView.clearPattern();
            mLockPatternViewListener.onPatternCleared();
        }
    };

    /**
     * First step of the lockout: clears the pattern, then starts the per-second countdown.
     */
    private final Runnable mRetryLimitViewReloader = new Runnable() {
        @Override
        public void run() {
            mLockPatternView.clearPattern();
            mHandler.postDelayed(runnable, 1000);
        }
    };

}
