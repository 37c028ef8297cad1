/*
 * Shows a four-digit PIN keypad for the lock screen and decides whether a typed code unlocks it.
 * The factory inflates the layout, and inflation calls onFinishInflate, which sizes the keypad,
 * maps each key to a digit (shuffled when random layout is on) and applies the theme colour. Each
 * key tap changes mPassword and goes through onPwdChange, which lights the dots and checks the
 * code once it is four digits long. A match unlocks through the shared ILocker. A miss shakes the
 * dots and counts toward a 30 second lockout. mPassword, attempt and startTime are shared by the
 * click listener, the countdown runnable and reset.
 */
package com.jalrilio.zipper.lock.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;
import androidx.core.content.ContextCompat;

import com.jalrilio.zipper.lock.BlankActivity;
import com.jalrilio.zipper.lock.R;
import com.jalrilio.zipper.lock.common.LockUtils;
import com.jalrilio.zipper.lock.lockscreen.ILocker;
import com.jalrilio.zipper.lock.lockscreen.Locker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PasscodeView extends LinearLayout {

    /**
     * The check is ++attempt > MAX_ATTEMPT, so the lockout starts on the sixth wrong code, not the
     * fifth.
     */
    private static final int MAX_ATTEMPT = 5;
    /**
     * This field is static, so every instance shares it. fromXml sets it to the application
     * context; initView falls back to the view's own context only while it is still null.
     */
    private static Context mContext;
    private TextView cancel;
    private TextView emergency;
    private TextView forget;
    /**
     * A position in this array is a key's place on the pad; the digit that key enters comes from
     * randoms.
     */
    private Integer[] btnIds = {R.id.btn_key_0, R.id.btn_key_1,
            R.id.btn_key_2, R.id.btn_key_3, R.id.btn_key_4, R.id.btn_key_5,
            R.id.btn_key_6, R.id.btn_key_7, R.id.btn_key_8, R.id.btn_key_9};
    private StringBuilder mPassword = new StringBuilder();
    /**
     * Indexed by digit value, so initTheme can give each key the image of the digit it actually
     * enters.
     */
    private Integer[] resIds = {R.drawable.key_button0,
            R.drawable.key_button1, R.drawable.key_button2,
            R.drawable.key_button3, R.drawable.key_button4,
            R.drawable.key_button5, R.drawable.key_button6,
            R.drawable.key_button7, R.drawable.key_button8,
            R.drawable.key_button9};
    // Maps each key button id to the digit it enters (shuffled when random layout is on)
    private SparseArrayCompat<Integer> randoms = new SparseArrayCompat<Integer>(
            10);
    private View linPinGroup;
    private ImageView mPinStep1;
    private ImageView mPinStep2;
    private ImageView mPinStep3;
    private ImageView mPinStep4;
    /**
     * Counts wrong four-digit codes; it returns to zero only when the countdown runnable ends a
     * lockout.
     */
    private int attempt = 0;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The emergency and forget links are handled before the lockout check, so they still
            // work while digits and cancel are blocked.
            if (view.getId() == R.id.tv_forget) {
                launchEmergency(mContext);
                return;
            }
            if (view.getId() == R.id.forget) {
                launchForget(mContext);
                return;
            }
            // A nonzero startTime means a lockout is running, so every key and cancel tap is
            // ignored.
            if (startTime > 0)
                return;
            // Cancel works as backspace; on an empty code it resets the whole locker instead.
            if (view.getId() == R.id.tv_keypad_cancel) {
                if (mPassword.length() > 0) {
                    mPassword.delete(mPassword.length() - 1, mPassword.length());
                    onPwdChange(mPassword.toString());
                } else
                    lockView.reset();
                return;
            }
            if (randoms.get(view.getId()) != null) {
                mPassword.append("" + randoms.get(view.getId()));
            }
            onPwdChange(mPassword.toString());
        }
    };
    private TextView topMessage;
    private ILocker lockView;

    public PasscodeView(Context context) {
        super(context);
    }

    public PasscodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasscodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PasscodeView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * mContext is stored before inflating because inflation runs onFinishInflate and initView,
     * which read it. The cast needs the layout's root element to be this class.
     */
    public static PasscodeView fromXml(Context context,
                                       ViewGroup parent) {
        mContext = context.getApplicationContext();
        return (PasscodeView) LayoutInflater.from(context).inflate(
                R.layout.layout_passcodeview, parent, false);
    }

    public void updateLayout() {
        LinearLayout layoutKeypad = this.findViewById(R.id.keypad);
        FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) layoutKeypad.getLayoutParams();
        DisplayMetrics dispay = getResources().getDisplayMetrics();

        int w = dispay.widthPixels;
        int h = dispay.heightPixels;

        // Thirty dp of margin on each side, so it is doubled.
        int margin = (int) LockUtils.DpiUtil.dipToPx(mContext, 30) * 2;

        // Worked case: if the margin came to 180 px and the 240 dp and 320 dp floors to 720 and
        // 960 px, a 1080×1920 screen gives width 900 and height 1740. The 4:3 check then needs
        // only 1199, so 1740 stays, and 60 dp is added on top.
        int newWidth = Math.max(w - margin, (int) LockUtils.DpiUtil.dipToPx(mContext, 240));
        int newHeight = Math.max(h - margin, (int) LockUtils.DpiUtil.dipToPx(mContext, 320));
        // Keeps the keypad at least four thirds as tall as it is wide.
        newHeight = Math.max(newHeight, (int) (newWidth * 1.3333333333f));

        parms.width = newWidth;
        parms.height = newHeight + (int) LockUtils.DpiUtil.dipToPx(mContext, 60);
        parms.gravity = Gravity.CENTER;
        layoutKeypad.setLayoutParams(parms);
        layoutKeypad.requestLayout();

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView(this);
    }

    /**
     * The order matters. lockView must be set before any preference is read, and randoms must be
     * filled before initTheme, which looks up every key's digit there.
     */
    private void initView(View v) {
        updateLayout();
        lockView = Locker.getInstance();
        if (mContext == null) {
            mContext = getContext();
        }
        // Below Honeycomb the view gets a mostly opaque black background (alpha 0xb4).
        if (LockUtils.API < Build.VERSION_CODES.HONEYCOMB) {
            setBackgroundColor(0xb4000000);
        }
        topMessage = v.findViewById(R.id.keypad_title);
        linPinGroup = v.findViewById(R.id.keypad_indicate);
        mPinStep1 = v.findViewById(R.id.keydot_1);
        mPinStep2 = v.findViewById(R.id.keydot_2);
        mPinStep3 = v.findViewById(R.id.keydot_3);
        mPinStep4 = v.findViewById(R.id.keydot_4);
        cancel = v.findViewById(R.id.tv_keypad_cancel);
        emergency = v.findViewById(R.id.tv_forget);
        forget = v.findViewById(R.id.forget);
        // This is the normal state; a lockout swaps it, showing forget and hiding emergency until
        // reset.
        emergency.setVisibility(View.VISIBLE);
        forget.setVisibility(View.GONE);
        LockUtils.setOnClickListener(emergency, clickListener);
        LockUtils.setOnClickListener(forget, clickListener);
        LockUtils.setOnClickListener(cancel, clickListener);
        topMessage.setText(R.string.keypad_enter_passcode);
        // shuffles holds the digits 0 to 9 in order. Key k is then mapped to the k-th entry, so if
        // the shuffle starts with 3, btn_key_0 enters 3. Without random layout each key enters its
        // own number.
        List<Integer> shuffles = new ArrayList<Integer>();
        for (int i = 0; i < btnIds.length; i++) {
            View btn = v.findViewById(btnIds[i]);
            LockUtils.setOnClickListener(btn, clickListener);
            shuffles.add(i);
        }
        if (lockView.getPreferenceHelper().isRandomLock())
            Collections.shuffle(shuffles);
        int k = 0;
        for (Integer shuffle : shuffles) {
            randoms.put(btnIds[k], shuffle);
            k++;
        }
        initTheme(v);
    }

    @SuppressLint("NewApi")
    private void initTheme(View v) {
        // A value of -1 means no theme colour. Later it is still passed to setTextColor, where -1
        // is the ARGB value 0xFFFFFFFF, opaque white.
        int passcode_theme_color = lockView.getPreferenceHelper().getPasscodeThemeColor();
        boolean isSetColor = false;
        if (passcode_theme_color != -1) {
            isSetColor = true;
        }
        for (int i = 0; i < btnIds.length; i++) {
            Button btn = v.findViewById(btnIds[i]);
            // Every key id was put into randoms by initView, so this unboxing has a value. It
            // picks the image of the digit this key enters.
            int idx = randoms.get(btnIds[i]);
            Drawable drawable = ContextCompat.getDrawable(mContext,resIds[idx]);
            // SRC_ATOP paints the theme colour over only the drawable's non-transparent pixels.
            if (isSetColor)drawable.setColorFilter(passcode_theme_color, PorterDuff.Mode.SRC_ATOP);
            else drawable.clearColorFilter();

            if (LockUtils.API >= Build.VERSION_CODES.JELLY_BEAN){
                // Change button background
                btn.setBackground(drawable);
            } else
                btn.setBackgroundDrawable(drawable);
        }

        initPinSelector(passcode_theme_color, mPinStep1);
        initPinSelector(passcode_theme_color, mPinStep2);
        initPinSelector(passcode_theme_color, mPinStep3);
        initPinSelector(passcode_theme_color, mPinStep4);

        // With on-screen navigation keys, pin_frame gets a 33 dp bottom margin. The cast to
        // LinearLayout.LayoutParams needs pin_frame's parent to be a LinearLayout.
        if (LockUtils.SoftKeyHelper.hasSoftKeys(mContext, Locker.getInstance().getWindowManager())) {
            LayoutParams lp = (LayoutParams) v.findViewById(R.id.pin_frame).getLayoutParams();
            lp.bottomMargin = (int) LockUtils.DpiUtil.dipToPx(mContext,33);
            v.findViewById(R.id.pin_frame).setLayoutParams(lp);
        }
        cancel.setTextColor(passcode_theme_color);
        emergency.setTextColor(passcode_theme_color);
        forget.setTextColor(passcode_theme_color);
        topMessage.setTextColor(passcode_theme_color);
    }

    /**
     * Each dot gets its own freshly loaded selector drawable, tinted only when a theme colour is
     * set. onStepChange then switches how it looks through setSelected.
     */
    private void initPinSelector(int passcode_theme_color, ImageView dot) {
        boolean isSetColor = false;
        if (passcode_theme_color != -1) {
            isSetColor = true;
        }
        if (!isSetColor) {
            Drawable drawable = ContextCompat.getDrawable(mContext,R.drawable.pin_selector);
            drawable.clearColorFilter();
            dot.setImageDrawable(drawable);
            return;
        }
        Drawable drawable = ContextCompat.getDrawable(mContext,R.drawable.pin_selector);
        drawable.setColorFilter(passcode_theme_color, PorterDuff.Mode.SRC_ATOP);
        dot.setImageDrawable(drawable);
    }

    /**
     * Finishes any running BlankActivity first, then starts a new one in emergency mode. NEW_TASK
     * is needed because mContext may be the application context rather than an Activity. Any
     * exception is caught and ignored.
     */
    private void launchEmergency(Context context) {
        try {
            if (BlankActivity.getInstance() != null)
                BlankActivity.getInstance().onFinish();
            Intent intent = new Intent(context, BlankActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(BlankActivity.EXTRA_LOCK_KEY, BlankActivity.EXTRA_LOCK_EMER);
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Same flow as launchEmergency but in forget mode, and the exception's stack trace is printed.
     */
    private void launchForget(Context context) {
        try {
            if (BlankActivity.getInstance() != null)
                BlankActivity.getInstance().onFinish();
            Intent intent = new Intent(context, BlankActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(BlankActivity.EXTRA_LOCK_KEY, BlankActivity.EXTRA_LOCK_FRGT);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Only a length of exactly 4 triggers the check. The cancel label switches to clear at one
     * digit and back to cancel at zero; at two or three it keeps the clear label.
     */
    public void onPwdChange(String pwd) {
        onStepChange(pwd.length());
        if (pwd.length() == 4) {
            onPinLockInserted();
        } else {
            if (pwd.length() == 1)
                cancel.setText(R.string.keypad_clear);
            else if (pwd.length() == 0)
                cancel.setText(R.string.keypad_cancel);
        }
    }

    /**
     * new Handler() is bound to the calling thread's looper, so the unlock runs on that thread 500
     * ms later. A wrong code always shakes the dots; only once attempt passes MAX_ATTEMPT does it
     * also start the countdown.
     */
    private void onPinLockInserted() {
        if (mPassword.toString().equals(
                lockView.getPreferenceHelper().getPinPassword())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    lockView.unlockScreen(true);
                }
            }, 500);
        } else {
            if (++attempt > MAX_ATTEMPT) {
                if (startTime > 0){
                    return;
                }
                forget.setVisibility(View.VISIBLE);
                emergency.setVisibility(View.GONE);
                startTime = System.currentTimeMillis();
                mHandler.postDelayed(runnable, 1000);
                topMessage.setText(R.string.wait_sec);
            }
            shakeView(linPinGroup);
        }
    }

    /**
     * Nonzero while a lockout runs; it holds the lockout's start time and also acts as the lockout
     * flag.
     */
    private long startTime = 0;
    private Handler mHandler = new Handler();
    // Counts down the 30 second lockout, then re-enables input
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Both attempt and startTime are cleared before reset, because reset skips restoring
            // the links and prompt while startTime is nonzero.
            if (System.currentTimeMillis() - startTime >= 30000) {
                attempt = 0;
                startTime = 0;
                reset();
                return;
            }
            // Seconds left come from whole elapsed seconds: after 12.4 s, 12400 / 1000 = 12, so
            // the prompt shows 18 before the more_wait text.
            long wait_sec = 30 - (System.currentTimeMillis() - startTime) / 1000;
            String more_wait = " " + mContext.getString(R.string.more_wait);
            topMessage.setText(String.valueOf(wait_sec) + more_wait);
            mHandler.postDelayed(runnable, 1000);

        }
    };

    /**
     * The dots move 5 px sideways. CycleInterpolator(5) makes that five back-and-forth swings over
     * 400 ms. When the animation ends, reset clears the typed digits; during a lockout the
     * countdown text stays.
     */
    private void shakeView(View view) {
        if (lockView.getPreferenceHelper().isVibrate()){
            LockUtils.DeviceUtil.runVibrate(mContext);
        }
        TranslateAnimation shake = new TranslateAnimation(0, 5, 0, 0);
        shake.setInterpolator(new CycleInterpolator(5));
        shake.setDuration(400);
        shake.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                reset();
            }
        });
        view.startAnimation(shake);
    }

    /**
     * All four dots are cleared first, then the first step dots are selected and only the newest
     * one zooms. A step of 0, or above 4, leaves every dot cleared. Any positive step vibrates
     * when vibration is on.
     */
    public void onStepChange(int step) {
        mPinStep1.setSelected(false);
        mPinStep2.setSelected(false);
        mPinStep3.setSelected(false);
        mPinStep4.setSelected(false);

        if (step > 0 && lockView.getPreferenceHelper().isVibrate())
            LockUtils.DeviceUtil.runVibrateDot(mContext);

        switch (step) {
            case 1:
                mPinStep1.setSelected(true);
                LockUtils.AnimUtil.animZoom(mContext, mPinStep1);
                break;

            case 2:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                LockUtils.AnimUtil.animZoom(mContext, mPinStep2);
                break;

            case 3:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                mPinStep3.setSelected(true);
                LockUtils.AnimUtil.animZoom(mContext, mPinStep3);
                break;

            case 4:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                mPinStep3.setSelected(true);
                mPinStep4.setSelected(true);
                LockUtils.AnimUtil.animZoom(mContext, mPinStep4);
                break;
        }
    }

    /**
     * The dots and typed code are always cleared. During a lockout it returns early, leaving the
     * forget link and the countdown text to the runnable.
     */
    public void reset() {
        onStepChange(0);
        mPassword.delete(0, mPassword.length());
        if (startTime > 0)
            return;
        forget.setVisibility(View.GONE);
        emergency.setVisibility(View.VISIBLE);
        topMessage.setText(R.string.keypad_enter_passcode);
    }

}
