/*
 * Gives ViewPager pages a parallax slide: while a page moves, a child view found by id is shifted
 * against the motion by a fraction of its width, and the moving page can be shrunk by a border
 * amount. The pager calls transformPage for each page on every scroll step; setBorder and setSpeed
 * tune the effect beforehand.
 */
package com.jalrilio.zipper.lock.common;

import android.os.Build;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

public class ParallaxEffectTransformer implements ViewPager.PageTransformer {
    /**
     * Id of the child view in each page that gets the parallax shift; pages without it are left
     * untouched.
     */
    private int id;
    /**
     * Pixels taken off the page width when computing a moving page's scale; 0 keeps pages at full
     * size.
     */
    private int border = 0;
    /**
     * Fraction of the child's width it shifts per page of scrolling.
     */
    private float speed = 0.2f;

    public ParallaxEffectTransformer(int id) {
        this.id = id;
    }

    @Override
    public void transformPage(View view, float position) {

        View parallaxView = view.findViewById(id);

        if (parallaxView != null) {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {

                // position is the page's offset from the centred page (0 centred, -1 and 1 fully
                // off-screen). Only partly visible pages change, so pages beyond that range keep
                // their last transform. With width 400, speed 0.2 and position 0.5, the child
                // moves by -40 px.
                if (position > -1 && position < 1) {
                    float width = parallaxView.getWidth();
                    parallaxView.setTranslationX(-(position * width * speed));

                    // With border 40 on a 400 px page the scale is 0.9, and the centred page is
                    // reset to 1.
                    float sc = ((float) view.getWidth() - border) / (float) view.getWidth();

                    if (position == 0) {
                        view.setScaleX(1);
                        view.setScaleY(1);
                    } else {
                        view.setScaleX(sc);
                        view.setScaleY(sc);
                    }
                }
            } else {

                // Same transform applied through ViewCompat on API levels up to 11.
                if (position > -1 && position < 1) {

                    float width = parallaxView.getWidth();
                    ViewCompat.setTranslationX(parallaxView, -(position * width * speed));

                    float sc = ((float) view.getWidth() - border) / (float) view.getWidth();
                    if (position == 0) {
                        ViewCompat.setScaleX(view, 1);
                        ViewCompat.setScaleY(view, 1);
                    } else {
                        ViewCompat.setScaleY(view, sc);
                        ViewCompat.setScaleX(view, sc);
                    }
                }
            }
        }
    }

    public void setBorder(int border) {
        this.border = border;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
