/*
 * Shows a pattern-drawing view and unlocks when the drawn pattern matches the one stored in
 * preferences. A completed pattern goes from the listener to doComparePattern. That method
 * compares it off the main thread inside a LoadingView tied to the progress bar, then handles the
 * result. A match calls remove(true) on the host activity. A miss counts toward mMaxRetries, marks
 * the pattern as wrong and posts mLockPatternViewReloader, which clears it a second later unless
 * the user starts drawing again first. The cancel text calls onPinFailedToCreate on the activity.
 */
package com.jalrilio.zipper.lock.fragment;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrilio.zipper.lock.PSecureActivity;
import com.jalrilio.zipper.lock.R;
import com.jalrilio.zipper.lock.common.PreferencesHelper;

import haibison.android.lockpattern.utils.Encrypter;
import haibison.android.lockpattern.utils.LoadingView;
import haibison.android.lockpattern.utils.UI;
import haibison.android.lockpattern.widget.LockPatternUtils;
import haibison.android.lockpattern.widget.LockPatternView;

import java.util.Arrays;
import java.util.List;

public class PatternLockFragment extends Fragment {

    private PSecureActivity activity;

    /**
     * Number of failed unlock attempts.
     */
    private int mRetryCount = 0;

    /**
     * Failed attempts allowed before the lock screen gives up.
     */
    private static final int mMaxRetries = 5;

    private TextView mTextInfo;
    private LockPatternView mLockPatternView;
    private View loadingView;
    /**
     * When set, the stored pattern is decrypted and compared cell by cell; when null, its SHA-1
     * form is compared instead.
     */
    private Encrypter mEncrypter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (PSecureActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_pattern, container, false);
        initContentView(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initContentView(View root) {
        // Calls UI.adjustDialogSizeForLargeScreens on the activity window before the views are set
        // up.
        UI.adjustDialogSizeForLargeScreens(activity.getWindow());
        loadingView = root.findViewById(R.id.progress_bar);
        mTextInfo = root.findViewById(R.id.keypad_title);
        mLockPatternView = root.findViewById(R.id.patternView);

        root.findViewById(R.id.tv_keypad_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onPinFailedToCreate();
            }
        });
        // The done control in this layout is hidden.
        root.findViewById(R.id.done).setVisibility(View.GONE);

        /**
         * For restoring states.
         */
        CharSequence infoText = null;
        LockPatternView.DisplayMode displayMode = null;
        List<LockPatternView.Cell> pattern = null;

        // The current text, display mode and pattern are read from the views and applied again
        // below. Empty text falls back to the draw-an-unlock-pattern prompt.
        if (mTextInfo != null)
            infoText = mTextInfo.getText();
        if (mLockPatternView != null) {
            displayMode = mLockPatternView.getDisplayMode();
            pattern = mLockPatternView.getPattern();
        }

        // On large and extra-large screens the pattern view becomes a square whose side is the
        // dimension resource in pixels; other screen sizes keep the layout's size.
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                final int size = getResources().getDimensionPixelSize(R.dimen.alp_42447968_lockpatternview_size);
                ViewGroup.LayoutParams lp = mLockPatternView.getLayoutParams();
                lp.width = lp.height = size;
                mLockPatternView.setLayoutParams(lp);
                break;
        }

        // Vibration feedback and hidden drawing both follow the user's preferences.
        mLockPatternView.setTactileFeedbackEnabled(PreferencesHelper.getInstance(activity).isVibrate());
        mLockPatternView.setInStealthMode(PreferencesHelper.getInstance(activity).isPatternHidden());
        mLockPatternView.setOnPatternListener(mLockPatternViewListener);

        if (pattern != null && displayMode != null)
            mLockPatternView.setPattern(displayMode, pattern);


        if (TextUtils.isEmpty(infoText))
            mTextInfo.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
        else
            mTextInfo.setText(infoText);
    }


    private final LockPatternView.OnPatternListener mLockPatternViewListener = new LockPatternView.OnPatternListener() {
        // Cancelling the reloader here stops a one-second clear, queued by an earlier miss, from
        // wiping a pattern the user has just started.
        @Override
        public void onPatternStart() {
            // Remove all pending callbacks.
            mLockPatternView.removeCallbacks(mLockPatternViewReloader);

            // Restores normal colors and the prompt, undoing the Wrong mode shown after a miss.
            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
            mTextInfo.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
        }

        @Override
        public void onPatternCleared() {
            // Remove all pending callbacks.
            mLockPatternView.removeCallbacks(mLockPatternViewReloader);

            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
            mTextInfo.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            doComparePattern(pattern);
        }
    };

    private void doComparePattern(final List<LockPatternView.Cell> pattern) {
        // A null pattern is ignored and does not count as a miss.
        if (pattern == null)
            return;

        new LoadingView<Void, Void, Boolean>(activity, loadingView) {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs in the background. With no stored pattern the result is false, which counts
                // as a miss.
                char[] savedPattern = PreferencesHelper.getInstance(activity).getPattern();
                if (savedPattern != null) {
                    if (mEncrypter != null) {
                        List<LockPatternView.Cell> patternInDb = mEncrypter.decrypt(activity, savedPattern);
                        return pattern.equals(patternInDb);
                    }
                    // Without an Encrypter, the stored chars are compared one by one with the
                    // SHA-1 string of the drawn pattern.
                    return Arrays.equals(savedPattern, LockPatternUtils.patternToSha1(pattern).toCharArray());
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    activity.remove(true);
                } else {
                    // Example with mMaxRetries at 5: misses one to four show the Wrong mode and
                    // the try-again message; the fifth calls onPinFailedToCreate instead.
                    mRetryCount++;
                    if (mRetryCount >= mMaxRetries)
                        activity.onPinFailedToCreate();
                    else {
                        mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                        mTextInfo.setText(R.string.alp_42447968_msg_try_again);
                        // Clears the wrong pattern after 1000 ms unless onPatternStart or
                        // onPatternCleared cancels it first.
                        mLockPatternView.postDelayed(mLockPatternViewReloader, 1000);
                    }
                }
            }
        }.execute();
    }

    /**
     * Clears the pattern view; posted via
     * {@link LockPatternView#postDelayed(Runnable, long)}.
     */
    private final Runnable mLockPatternViewReloader = new Runnable() {
        @Override
        public void run() {
            // Also runs the listener's onPatternCleared, which resets the display mode and the
            // message.
            mLockPatternView.clearPattern();
            mLockPatternViewListener.onPatternCleared();
        }
    };
}
