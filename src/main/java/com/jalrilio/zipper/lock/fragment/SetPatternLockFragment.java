/*
 * Creates an unlock pattern in two passes. The first valid drawing is encrypted or hashed through
 * a LoadingView task and kept in savedPattern. A tap on the button moves mBtnOkCmd from CONTINUE
 * to DONE for a confirming redraw, which is compared with the stored value in another task. A
 * match enables the button; tapping it in DONE mode writes the pattern to PreferencesHelper and
 * calls onLockCreated(1). Short or mismatched drawings are shown as wrong, and
 * mLockPatternViewReloader clears them after a delay. The pattern listener, the reloader and the
 * button all read and change mBtnOkCmd and savedPattern.
 */
package com.jalrilio.zipper.lock.fragment;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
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
import haibison.android.lockpattern.widget.LockPatternView.DisplayMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SetPatternLockFragment extends Fragment {

    /**
     * The command of button OK. It may be {@link ButtonOkCommand#CONTINUE}, {@link ButtonOkCommand#DONE},
     * {@link ButtonOkCommand#FORGOT_PATTERN}. Default value is {@link ButtonOkCommand#CONTINUE}.
     */
    private SetPatternLockFragment.ButtonOkCommand mBtnOkCmd;


    /**
     * How long a drawing shown as wrong stays on screen before mLockPatternViewReloader clears it.
     */
    private static final long DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW = 1000L; /* ms */

    private TextView mTextInfo;

    private TextView mBtnConfirm;
    private LockPatternView mLockPatternView;

    private View loadingView;

    private View mBtnCancel;


    private PSecureActivity activity;

    /**
     * Encrypter is to encrypt pattern.
     */
    private Encrypter mEncrypter;

    /**
     * The encrypted or SHA-1 form of the first drawing, and the value stored when DONE is tapped.
     * It is null until a drawing is recorded and reset to null when a new drawing starts in
     * CONTINUE mode.
     */
    private char[] savedPattern = null;

    /**
     * Sets isFirst so onViewCreated plays the demonstration pattern. A fragment made with the bare
     * constructor skips it.
     */
    public static SetPatternLockFragment getInstance() {
        SetPatternLockFragment fragment = new SetPatternLockFragment();
        fragment.isFirst = true;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (PSecureActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_pattern, container, false);

        initContentView(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (isFirst) {
            animate();
        }
    }

    private boolean isFirst = false;

    private void initContentView(View view) {
        UI.adjustDialogSizeForLargeScreens(activity.getWindow());
        // Load data begin //

        loadingView = view.findViewById(R.id.progress_bar);
        mTextInfo = view.findViewById(R.id.keypad_title);
        mLockPatternView = view.findViewById(R.id.patternView);
        mBtnConfirm = view.findViewById(R.id.done);

        // end load data.

        // Set up views begin //

        CharSequence msgText = null;
        // Reads the current text, display mode and pattern from the views, so they can be applied
        // again once the listener and size are set up below.
        if (mTextInfo != null) {
            msgText = mTextInfo.getText();
        }
        DisplayMode lpMode = null;
        List<LockPatternView.Cell> lpPattern = null;
        if (mLockPatternView != null) {
            lpMode = mLockPatternView.getDisplayMode();
        }
        if (mLockPatternView != null) {
            lpPattern = mLockPatternView.getPattern();
        }

        // Masks screenLayout down to its size bits. On large and xlarge screens the pattern view
        // becomes a square whose side is the dimension resource.
        int screenLayoutSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                || screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            int size = getResources().getDimensionPixelSize(R.dimen.alp_42447968_lockpatternview_size);
            ViewGroup.LayoutParams lp = mLockPatternView.getLayoutParams();
            lp.width = lp.height = size;
            mLockPatternView.setLayoutParams(lp);
        }

        // Setup lock pattern view

        mLockPatternView.setTactileFeedbackEnabled(PreferencesHelper.getInstance(activity).isVibrate());
        mLockPatternView.setInStealthMode(false);
        // This listener drives the flow: start and clear events reset the prompt and button, and
        // each finished drawing goes to doCheckAndCreatePattern.
        mLockPatternView.setOnPatternListener(mLockPatternViewListener);

        if (lpPattern != null && lpMode != null)
            mLockPatternView.setPattern(lpMode, lpPattern);

        mBtnConfirm.setOnClickListener(mBtnConfirmOnClickListener);

        mBtnCancel = view.findViewById(R.id.tv_keypad_cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                activity.onPinFailedToCreate();
            }
        });
        mBtnCancel.setVisibility(View.VISIBLE);

        // Setup button OK
        if (msgText != null)
            mTextInfo.setText(msgText);
        else
            mTextInfo.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
        // Defaults to CONTINUE when unset, so the first drawing is recorded rather than compared.
        if (mBtnOkCmd == null)
            mBtnOkCmd = ButtonOkCommand.CONTINUE;

        // FORGOT_PATTERN has no case here, so its button keeps the text it was inflated with.
        switch (mBtnOkCmd) {
            case CONTINUE:
                mBtnConfirm.setText(R.string.alp_42447968_cmd_continue);
                break;

            case DONE:
                mBtnConfirm.setText(R.string.alp_42447968_cmd_confirm);
                break;
        }
        Boolean btnEnabled = null;
        if (mBtnConfirm != null)
            btnEnabled = mBtnConfirm.isEnabled();
        if (btnEnabled != null)
            mBtnConfirm.setEnabled(btnEnabled);
    }

    protected void animate() {
        // Plays a four-cell pattern from genCaptchaPattern in Animate mode as a demonstration.
        ArrayList<LockPatternView.Cell> pattern = LockPatternUtils.genCaptchaPattern(4);
        mLockPatternView.setPattern(DisplayMode.Animate, pattern);
    }

    private static enum ButtonOkCommand {
        /**
         * Basically means {@code Continue}.
         */
        CONTINUE,
        /**
         * This value is used to indicate to users that they can go back and
         * redraw Unlock Pattern.
         */
        FORGOT_PATTERN,
        /**
         * Values of this command: {@code OK} and {@code Confirm}.
         */
        DONE,
    }

    /**
     * How many dots to connect in order to make a pattern.
     */
    private int mMinWiredDots = 4;


    /**
     * Checks if pattern was drawn correctly, then records it or compares it
     * with the recorded one.
     */
    private void doCheckAndCreatePattern(final List<LockPatternView.Cell> pattern) {
        // A drawing with fewer than mMinWiredDots cells is flagged wrong with a hint, and the
        // reloader clears it after one second. A three-dot drawing, for example, never reaches the
        // record or compare branches.
        if (pattern.size() < mMinWiredDots) {
            mLockPatternView.setDisplayMode(DisplayMode.Wrong);
            mTextInfo.setText(R.string.alp_42447968_msg_connect_4dots);
            mLockPatternView.postDelayed(mLockPatternViewReloader, DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
        } else {
            // A non-null savedPattern means the first drawing is already recorded, so this drawing
            // is the confirmation.
            if (savedPattern != null) {
                // The savedPattern is not null, so the user is now trying to
                // retype the pattern.

                new LoadingView<Void, Void, Boolean>(activity, loadingView) {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // With an encrypter, the stored value is decrypted back to cells and the
                        // lists are compared. Otherwise this drawing is hashed with patternToSha1
                        // and the char arrays are compared.
                        if (mEncrypter != null) {
                            return pattern.equals(mEncrypter.decrypt(activity, savedPattern));
                        }
                        return Arrays.equals(savedPattern, LockPatternUtils.patternToSha1(pattern).toCharArray());
                    }

                    @Override
                    protected void onPostExecute(Boolean matched) {
                        super.onPostExecute(matched);

                        // A match enables the button, which saves in DONE mode. A mismatch
                        // disables the button, flags the drawing wrong and schedules the reload,
                        // which brings back the redraw-to-confirm prompt.
                        if (matched) {
                            mTextInfo.setText(R.string.alp_42447968_msg_your_new_unlock_pattern);
                            mBtnConfirm.setEnabled(true);
                        } else {
                            mTextInfo.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
                            mBtnConfirm.setEnabled(false);

                            mLockPatternView.setDisplayMode(DisplayMode.Wrong);
                            mLockPatternView.postDelayed(mLockPatternViewReloader,
                                    DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
                        }
                    }
                }.execute();
            } else {
                new LoadingView<Void, Void, char[]>(activity, loadingView) {

                    @Override
                    protected char[] doInBackground(Void... params) {
                        // Encrypts or hashes under the same rule as the comparison branch, so the
                        // first drawing and the confirmation use one representation.
                        return mEncrypter != null ? mEncrypter.encrypt(activity, pattern)
                                : LockPatternUtils.patternToSha1(pattern).toCharArray();
                    }

                    @Override
                    protected void onPostExecute(char[] savedPattern) {
                        super.onPostExecute(savedPattern);

                        // The parameter shadows the field, so the outer instance is named
                        // explicitly to store the result.
                        SetPatternLockFragment.this.savedPattern = savedPattern;

                        mTextInfo.setText(R.string.alp_42447968_msg_pattern_recorded);
                        mBtnConfirm.setEnabled(true);
                    }
                }.execute();
            }
        }
    }

    /**
     * This view listener is activated by {@link #mLockPatternView}.
     */
    private final LockPatternView.OnPatternListener mLockPatternViewListener = new LockPatternView.OnPatternListener() {

        @Override
        public void onPatternStart() {
            // Cancels a pending reload so it cannot wipe the drawing now in progress.
            mLockPatternView.removeCallbacks(mLockPatternViewReloader);
            mLockPatternView.setDisplayMode(DisplayMode.Correct);

            mTextInfo.setText(R.string.alp_42447968_msg_release_finger_when_done);
            mBtnConfirm.setEnabled(false);

            // In CONTINUE mode a new drawing discards the recorded one; in DONE mode the record is
            // kept for comparison.
            if (mBtnOkCmd == ButtonOkCommand.CONTINUE) {
                // User must want to start over
                savedPattern = null;
            }
        }

        @Override
        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mLockPatternViewReloader);

            mLockPatternView.setDisplayMode(DisplayMode.Correct);
            mBtnConfirm.setEnabled(false);

            // In CONTINUE mode a clear restarts from the first prompt with no recorded pattern. In
            // DONE mode it asks again for the confirming redraw.
            if (mBtnOkCmd == ButtonOkCommand.CONTINUE) {
                // Continue means want to start over
                savedPattern = null;
                mTextInfo.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
            } else {
                mTextInfo.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
            }
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            doCheckAndCreatePattern(pattern);
        }
    };

    /**
     * This is to reload {@link #mLockPatternView}, as it may show wrong pattern
     * status.
     */
    private final Runnable mLockPatternViewReloader = new Runnable() {

        @Override
        public void run() {
            // Clears the drawing, then calls the cleared handler directly so the display mode,
            // button and prompt are reset as for a user clear.
            mLockPatternView.clearPattern();
            mLockPatternViewListener.onPatternCleared();
        }
    };

    /**
     * This is to process button OK when user taps on it.
     */
    private final View.OnClickListener mBtnConfirmOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The first tap moves to DONE and clears the board for the confirming drawing. The
            // button stays disabled until a matching redraw enables it.
            if (mBtnOkCmd == ButtonOkCommand.CONTINUE) {
                mBtnOkCmd = ButtonOkCommand.DONE;

                mLockPatternView.clearPattern();

                mTextInfo.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);

                mBtnConfirm.setText(R.string.alp_42447968_cmd_confirm);
                mBtnConfirm.setEnabled(false);
            } else {
                // In DONE mode the value is written only when a pattern has been recorded, and
                // onLockCreated(1) then ends setup.
                if (savedPattern != null) {

                    PreferencesHelper.getInstance(activity).setPattern(savedPattern);
                    activity.onLockCreated(1);
                }
            }
        }
    };
}
