/*
 * Hosts a single LockAdLayout below the status bar and passes loading, listener and teardown calls
 * on to it. closeAd, reached from the child's close button, fades the whole strip out before
 * destroying the child. Below Lollipop the view hides itself and never creates the child. Every
 * later call then finds the child null and does nothing.
 */
package com.jalrilio.lockscreen.action;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ActionLayout extends LinearLayout {

    private LockAdLayout layout;

    public ActionLayout(Context context) {
        super(context);
        init();
    }

    public ActionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ActionLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Returns the platform status_bar_height dimension in pixels. When getIdentifier finds no id
     * (it returns 0) or the lookup throws, it returns 24 instead; that fallback is a raw pixel
     * count and is not scaled by density.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 24;
        try {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId >= 1) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
        }
        return result;
    }

    private void init() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setVisibility(GONE);
            return;
        }

        // Top padding makes the child start below the status bar, so the two do not overlap.
        int statusBarHeight = getStatusBarHeight(getContext());
        if (statusBarHeight > 0) {
            setPadding(0, statusBarHeight, 0, 0);
        }

        layout = new LockAdLayout(getContext());
        addView(layout);

    }

    void closeAd() {
        // Fades alpha from 1 to 0 over 300 ms. The child is destroyed and dropped, and this view
        // set to GONE, only when the fade ends, so the ad stays drawn for the whole animation.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 1F, 0F);
        animator.setDuration(300);
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (layout != null)
                    layout.onDestroy();
                layout = null;
                setVisibility(GONE);
            }
        });
        animator.start();
    }

    public void load() {

        // Also returns when the child was never created, which happens below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || layout == null) {
            return;
        }

        layout.loadAd(this);
    }

    public void destroy() {
        if (layout != null) {
            layout.onDestroy();
        }
    }

    public interface IOnAction {

        void onAction();
    }

    /**
     * src is not used. The listener reaches the child only when the child exists, so the call is
     * dropped below Lollipop.
     */
    public void setListener(String src, IOnAction l) {

        if (layout != null) {
            layout.setListener(l);
        }

    }

}
