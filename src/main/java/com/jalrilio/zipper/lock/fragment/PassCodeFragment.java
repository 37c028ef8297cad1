/*
 * Shows a four-digit PIN keypad, checks the entered code against the stored PIN, and locks input
 * for 30 seconds after too many misses. Every digit or cancel tap goes through one click listener
 * into mPassword. onPwdChange then updates the four indicator dots and, once four digits are
 * entered, onPinLockInserted decides the outcome. A match calls remove(true) on the host activity
 * after half a second. A miss shakes the dots and then reset clears the input; the sixth miss
 * instead starts a once-per-second countdown on mHandler that zeroes attempt and startTime after
 * 30 seconds.
 */
package com.jalrilio.zipper.lock.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;
import androidx.core.content.ContextCompat;

import com.jalrilio.zipper.lock.PSecureActivity;
import com.jalrilio.zipper.lock.R;
import com.jalrilio.zipper.lock.common.LockUtils;

import java.util.ArrayList;
import java.util.List;

public class PassCodeFragment extends Fragment {

    /**
     * Misses allowed before lockout. The check is attempt > MAX_ATTEMPT, so misses one to five
     * shake the dots and the sixth starts the 30-second wait.
     */
    private static final int MAX_ATTEMPT = 5;
    private PSecureActivity mActivity;

    private TextView mTvTopMessage;
    private View mLinPinGroup;
    private ImageView mPinStep1, mPinStep2, mPinStep3, mPinStep4;
    private TextView mTvCancel;

    /**
     * Backgrounds for the digit buttons, index-aligned with btnIds so that entry i styles button
     * i.
     */
    private Integer[] resIds = new Integer[]{
            R.drawable.key_button0,
            R.drawable.key_button1,
            R.drawable.key_button2,
            R.drawable.key_button3,
            R.drawable.key_button4,
            R.drawable.key_button5,
            R.drawable.key_button6,
            R.drawable.key_button7,
            R.drawable.key_button8,
            R.drawable.key_button9
    };
    private Integer[] btnIds = new Integer[]{
            R.id.btn_key_0,
            R.id.btn_key_1,
            R.id.btn_key_2,
            R.id.btn_key_3,
            R.id.btn_key_4,
            R.id.btn_key_5,
            R.id.btn_key_6,
            R.id.btn_key_7,
            R.id.btn_key_8,
            R.id.btn_key_9
    };
    /**
     * Maps a button's view id to the digit string it types. onClick looks up the tapped view here,
     * so a view whose id is not in the map adds no digit.
     */
    private SparseArrayCompat<String> randoms = new SparseArrayCompat<>(10);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock_pin, container, false);
        // Assumes the host is a PSecureActivity; any other host fails this cast.
        mActivity = (PSecureActivity) getActivity();
        // Opaque dark grey behind the keypad.
        view.setBackgroundColor(0xff303030);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mTvTopMessage = view.findViewById(R.id.keypad_title);
        mLinPinGroup = view.findViewById(R.id.keypad_indicate);
        mPinStep1 = view.findViewById(R.id.keydot_1);
        mPinStep2 = view.findViewById(R.id.keydot_2);
        mPinStep3 = view.findViewById(R.id.keydot_3);
        mPinStep4 = view.findViewById(R.id.keydot_4);
        mTvCancel = view.findViewById(R.id.tv_keypad_cancel);
        mTvCancel.setOnClickListener(mClickListener);
        mTvTopMessage.setText(R.string.keypad_enter_passcode);
        mTvTopMessage.setTextColor(Color.WHITE);

        List<String> numbers = new ArrayList<>();
        // Registers every digit button with the shared listener and collects "0" to "9" in button
        // order.
        for (int i = 0; i < btnIds.length; i++) {
            view.findViewById(btnIds[i]).setOnClickListener(mClickListener);
            numbers.add(i + "");
        }
        // Pairs btnIds[i] with numbers.get(i), so the button at index 7 types "7".
        int i = 0;
        for (String num : numbers) {
            randoms.put(btnIds[i], num);
            i++;
        }
        initTheme(view);
    }

    private void initTheme(View view) {
        for (int i = 0; i < btnIds.length; i++) {
            Button btn = view.findViewById(btnIds[i]);
            int res = resIds[i];
            Drawable drawable = ContextCompat.getDrawable(mActivity, res);
            // Clears any color filter on the drawable before it becomes the button background.
            drawable.clearColorFilter();
            // setBackground is used on JELLY_BEAN and later; older releases only offer
            // setBackgroundDrawable.
            if (LockUtils.API >= Build.VERSION_CODES.JELLY_BEAN) {
                btn.setBackground(drawable);
            } else {
                btn.setBackgroundDrawable(drawable);
            }
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cancel text also works as backspace. With digits entered it drops the last one
            // and refreshes the dots; with none entered it calls onPinFailedToCreate on the
            // activity.
            if (v.getId() == R.id.tv_keypad_cancel) {
                if (mPassword.length() > 0) {
                    mPassword.delete(mPassword.length() - 1, mPassword.length());
                    onPwdChange(mPassword.toString());
                } else {
                    mActivity.onPinFailedToCreate();
                }
            } else {
                // Only ids found in randoms append a digit, but onPwdChange runs either way.
                if (randoms.get(v.getId()) != null)
                    mPassword.append(randoms.get(v.getId()));
                onPwdChange(mPassword.toString());
            }
        }
    };

    private int attempt = 0;

    /**
     * The dots are refreshed first. Length 4 triggers the check, length 1 relabels cancel as
     * clear, length 0 sets it back to cancel, and lengths 2 and 3 leave the label unchanged.
     */
    public void onPwdChange(String password) {
        onStepChange(password.length());
        if (password.length() == 4) {
            onPinLockInserted();
        } else if (password.length() == 1) {
            mTvCancel.setText(R.string.keypad_clear);
        } else if (password.length() == 0) {
            mTvCancel.setText(R.string.keypad_cancel);
        }
    }

    public StringBuilder mPassword = new StringBuilder();

    private void onPinLockInserted() {
        // A match counts only while no lockout is running (startTime == 0), so even the right PIN
        // is refused during the countdown.
        if (startTime == 0 && mPassword.toString().equals(mActivity.getAppPreference().getPinPassword())) {
            // remove(true) runs 500 ms later, posted to the looper of the thread handling the tap.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mActivity.remove(true);
                }
            }, 500);
        } else {
            attempt++;
            // Example: five misses leave attempt at 5 and shake the dots; the sixth makes 6 > 5
            // and starts the countdown. Misses during the wait return here without restarting it,
            // because startTime is already set.
            if (attempt > MAX_ATTEMPT) {
                if (startTime > 0)
                    return;
                // startTime marks when the lockout began; the runnable measures elapsed time from
                // it.
                startTime = System.currentTimeMillis();
                mHandler.postDelayed(runnable, 1000);
                mTvTopMessage.setText(R.string.wait_sec);
            } else {
                shakeView(mLinPinGroup);
            }
        }

    }

    private void shakeView(View view) {
        // Moves the view 5 px to the right and back; CycleInterpolator(5) repeats this five times
        // within 400 ms.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 5, 0, 0);
        translateAnimation.setInterpolator(new CycleInterpolator(5));
        translateAnimation.setDuration(400);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The input is cleared only when the shake ends, so the wrong entry stays on
                // screen while the dots shake.
                reset();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(translateAnimation);
    }

    /**
     * Deselects all four dots, then selects the first step dots and zooms the newest one. A step
     * of 0, or any value above 4, leaves every dot deselected.
     */
    public void onStepChange(int step) {
        mPinStep1.setSelected(false);
        mPinStep2.setSelected(false);
        mPinStep3.setSelected(false);
        mPinStep4.setSelected(false);

        switch (step) {
            case 4:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                mPinStep3.setSelected(true);
                mPinStep4.setSelected(true);
                LockUtils.AnimUtil.animZoom(mActivity, mPinStep4);
                break;
            case 3:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                mPinStep3.setSelected(true);
                LockUtils.AnimUtil.animZoom(mActivity, mPinStep3);
                break;
            case 2:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                LockUtils.AnimUtil.animZoom(mActivity, mPinStep2);
                break;
            case 1:
                mPinStep1.setSelected(true);
                LockUtils.AnimUtil.animZoom(mActivity, mPinStep1);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the keypad to its empty state: no dots selected, the enter-passcode prompt, and an
     * empty buffer.
     */
    public void reset() {
        onStepChange(0);
        mTvTopMessage.setText(R.string.keypad_enter_passcode);
        mPassword.delete(0, mPassword.length());
    }

    @Override
    public void onDestroy() {
        // Drops any pending countdown tick so that it cannot touch views or call getString after
        // the fragment is destroyed.
        mHandler.removeCallbacks(runnable);
        super.onDestroy();
    }

    /**
     * Created together with the fragment, so it posts to the looper of the thread that built the
     * fragment.
     */
    private Handler mHandler = new Handler();
    /**
     * 0 means no lockout; a positive value is the wall-clock time at which the lockout began.
     */
    private long startTime = 0;
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Once 30 000 ms have elapsed the lockout ends: both counters are zeroed, the keypad
            // is reset, and no further tick is posted.
            if (System.currentTimeMillis() - startTime >= 1000 * 30) {
                attempt = 0;
                startTime = 0;
                reset();
            } else {
                // Remaining seconds use integer division. At 4 500 ms elapsed, 4 500 / 1000 = 4,
                // so 26 is shown.
                int count = (int) (30 - (System.currentTimeMillis() - startTime) / 1000);
                String message = count + " " + getString(R.string.more_wait);
                mTvTopMessage.setText(message);
                // Re-posts itself every second until the 30-second check passes.
                mHandler.postDelayed(this, 1000);
            }
        }
    };


}
