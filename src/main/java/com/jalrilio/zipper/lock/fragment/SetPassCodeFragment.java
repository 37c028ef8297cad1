/*
 * Sets up a four-digit PIN in two rounds. Digit taps append to mPassword, and each change
 * refreshes four indicator dots. At four digits, the first round stores the entry in enteredPin
 * and switches to confirm mode. In the second round a match is saved through the activity's
 * preferences and reported with onLockCreated(0). A mismatch sends the mode back to create and
 * shakes the dots. The slide-out/slide-in animation then clears the buffer and retitles the
 * screen, and isAnimating blocks taps until the slide-in ends.
 */
package com.jalrilio.zipper.lock.fragment;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

public class SetPassCodeFragment extends Fragment {

    private PSecureActivity activity;

    /**
     * Digit key ids in digit order, so index i is the key for digit i. resIds uses the same index
     * for that key's drawable, so both arrays must stay aligned and of equal length.
     */
    private int[] btnIds = {R.id.btn_key_0, R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3, R.id.btn_key_4,
            R.id.btn_key_5, R.id.btn_key_6, R.id.btn_key_7, R.id.btn_key_8, R.id.btn_key_9};//layout文件中数字按键的id

    private Integer[] resIds = {R.drawable.key_button0, R.drawable.key_button1, R.drawable.key_button2,
            R.drawable.key_button3, R.drawable.key_button4, R.drawable.key_button5, R.drawable.key_button6,
            R.drawable.key_button7, R.drawable.key_button8, R.drawable.key_button9};//Drawable中数字按钮的id

    /**
     * Maps a key's view id to the digit string it types. initView fills it so that btnIds[i] maps
     * to the string of i. A click from an id not in the map adds nothing.
     */
    private SparseArrayCompat<String> randoms = new SparseArrayCompat<>(10);
    private TextView cancel;

    /**
     * Digits typed in the current round. The cancel key trims it one digit at a time, and reset
     * empties it after each four-digit round.
     */
    public StringBuilder mPassword = new StringBuilder();

    enum MODE {MODE_CREATE, MODE_CONFIRM}


    private MODE currentMode = MODE.MODE_CREATE;

    /**
     * The first four-digit entry, held while currentMode is MODE_CONFIRM so the second entry can
     * be compared with it. It is overwritten by the next first entry after a mismatch.
     */
    private String enteredPin = null;

    private TextView topMessage;
    private View linPinGroup;
    private ImageView mPinStep1, mPinStep2, mPinStep3, mPinStep4;

    private String getTitleForMode(MODE mode) {
        if (mode == MODE.MODE_CREATE) {
            return getString(R.string.create_pass);
        } else {
            return getString(R.string.confirm_pass);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host activity to be a PSecureActivity; any other host throws
        // ClassCastException here.
        activity = (PSecureActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_lock_pin, container, false);
        view.setBackgroundColor(0xff303030);
        initView(view);

        return view;
    }

    private void initView(View view) {
        topMessage = view.findViewById(R.id.keypad_title);
        linPinGroup = view.findViewById(R.id.keypad_indicate);

        mPinStep1 = view.findViewById(R.id.keydot_1);
        mPinStep2 = view.findViewById(R.id.keydot_2);
        mPinStep3 = view.findViewById(R.id.keydot_3);
        mPinStep4 = view.findViewById(R.id.keydot_4);

        cancel = view.findViewById(R.id.tv_keypad_cancel);
        cancel.setOnClickListener(clickListener);

        initTheme(view);

        List<String> numList = new ArrayList<>();
        // 初始化button
        for (int i = 0; i < btnIds.length; i++) {
            View btn = view.findViewById(btnIds[i]);
            btn.setOnClickListener(clickListener);
            numList.add("" + i);
        }
        // 按键id对应数字
        int i = 0;
        // Pairs each key id with the string of its index, e.g. btnIds[3] (btn_key_3) maps to "3".
        for (String num : numList) {
            randoms.put(btnIds[i], num);
            i++;
        }
    }

    private void initTheme(View view) {
        for (int i = 0; i < btnIds.length; i++) {
            Button btn = view.findViewById(btnIds[i]);
            int resId = resIds[i];
            Drawable drawable = ContextCompat.getDrawable(activity, resId);
            drawable.clearColorFilter();// 清理掉原来的filter
            // Uses setBackground when LockUtils.API is JELLY_BEAN or later, and the older
            // setBackgroundDrawable otherwise.
            if (LockUtils.API >= Build.VERSION_CODES.JELLY_BEAN) {
                btn.setBackground(drawable);
            } else {
                btn.setBackgroundDrawable(drawable);
            }
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // 是否正在跳转动画，是则不能点击
            if (isAnimating) {
                return;
            }
            // The cancel key also acts as backspace. With digits present it drops the last one and
            // refreshes the dots; with an empty buffer it abandons setup through
            // onPinFailedToCreate.
            if (view.getId() == R.id.tv_keypad_cancel) {// 清除或返回
                if (mPassword.length() > 0) {// 能删
                    mPassword.delete(mPassword.length() - 1, mPassword.length());
                    onPwdChange(mPassword.toString());
                } else {//退出
                    activity.onPinFailedToCreate();
                }
            } else {
                // 输入密码
                if (randoms.get(view.getId()) != null) {
                    mPassword.append(randoms.get(view.getId()));
                }
                // Runs even when the id was not a digit key, which simply redraws the dots for the
                // unchanged length.
                onPwdChange(mPassword.toString());
            }
        }
    };

    /**
     * Redraws the dots for the new length, then at length four hands off to onPinLockInserted. At
     * length 1 the cancel label becomes clear, and at 0 it returns to cancel: typing "7" shows
     * clear, deleting it shows cancel. Lengths 2 and 3 leave the label as it is.
     */
    public void onPwdChange(String pwd) {
        onStepChange(pwd.length());
        if (pwd.length() == 4) {
            onPinLockInserted();
        } else if (pwd.length() == 1) {
            cancel.setText(R.string.keypad_clear);
        } else if (pwd.length() == 0) {
            cancel.setText(R.string.keypad_cancel);
        }
    }


    /**
     * 输入pin码
     */
    private void onPinLockInserted() {
        // Taken for the first entry and again after a mismatch has set the mode back to
        // MODE_CREATE. It keeps the entry and plays the slide animation, whose end clears the
        // buffer and shows the confirm title.
        if (currentMode == MODE.MODE_CREATE || enteredPin == null) {//第一次进来
            currentMode = MODE.MODE_CONFIRM;
            enteredPin = mPassword.toString();
            startAgainAnim(linPinGroup);
        } else if (currentMode == MODE.MODE_CONFIRM && enteredPin != null) {//第二次进来
            String code = mPassword.toString();
            // Both rounds must give the same four digits, e.g. "1234" then "1234", before the PIN
            // is saved and setup reported complete.
            if (code.equals(enteredPin)) {
                //设置成功
                activity.getAppPreference().setPinPassword(code);

                activity.onLockCreated(0);
            } else {
                // Returning to MODE_CREATE makes the next four digits a fresh first entry. The
                // title changes before the shake, and the shake's end runs startAgainAnim to clear
                // the buffer.
                currentMode = MODE.MODE_CREATE;
                topMessage.setText(getTitleForMode(currentMode));
                shakeView(linPinGroup);
            }
        }
    }

    private void shakeView(final View src) {
        isAnimating = true;

        // Moves 0 to 10 px horizontally. CycleInterpolator(5) turns the 400 ms into five
        // back-and-forth swings around the start position.
        Animation shakeAnim = new TranslateAnimation(0.0f, 10.0f, 0.0f, 0.0f);
        shakeAnim.setInterpolator(new CycleInterpolator(5.0f));
        shakeAnim.setDuration(400);

        shakeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Chains into the slide animation, which keeps isAnimating true until its slide-in
                // finishes.
                startAgainAnim(linPinGroup);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        src.startAnimation(shakeAnim);
    }

    /**
     * Clears all four dots, then selects the first currentStep of them and zooms the newest. For
     * example, 2 selects dots 1 and 2 and zooms dot 2. A value of 0, or any value above 4, leaves
     * every dot unselected.
     */
    public void onStepChange(int currentStep) {
        mPinStep1.setSelected(false);
        mPinStep2.setSelected(false);
        mPinStep3.setSelected(false);
        mPinStep4.setSelected(false);
        switch (currentStep) {
            case 1:
                mPinStep1.setSelected(true);
                LockUtils.AnimUtil.animZoom(activity, mPinStep1);
                break;
            case 2:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                LockUtils.AnimUtil.animZoom(activity, mPinStep2);
                break;
            case 3:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                mPinStep3.setSelected(true);
                LockUtils.AnimUtil.animZoom(activity, mPinStep3);
                break;
            case 4:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                mPinStep3.setSelected(true);
                mPinStep4.setSelected(true);
                LockUtils.AnimUtil.animZoom(activity, mPinStep4);
                break;
        }

    }


    private void reset() {
        onStepChange(0);
        mPassword.delete(0, mPassword.length());
    }


    /**
     * reset后设置文字
     */
    private void onAnimEnd() {

        // Runs after currentMode has already changed, so the title matches the round that is about
        // to start.
        reset();
        topMessage.setText(getTitleForMode(currentMode));

    }

    /**
     * Set true when a shake or slide-out starts and cleared only when the slide-in ends; the click
     * listener drops every tap in between.
     */
    private boolean isAnimating = false;

    /**
     * 再来一次的动画
     */
    private void startAgainAnim(final View src) {
        isAnimating = true;
        Animation startRightOutAnim = AnimationUtils.loadAnimation(src.getContext(), R.anim.set_pin_right_out);
        startRightOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // At slide-out end the slide-in starts and the buffer and title are reset, so the
                // group comes back empty with the new heading.
                startEndAnim(src);
                onAnimEnd();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        src.startAnimation(startRightOutAnim);

    }

    private void startEndAnim(View src) {
        Animation startRightInAnim = AnimationUtils.loadAnimation(src.getContext(), R.anim.set_pin_in_anim);
        startRightInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        src.startAnimation(startRightInAnim);
    }


}
