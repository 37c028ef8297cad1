/*
 * Draws a zipper lock screen across three ImageViews and drives it from touch. init loads a mask,
 * a zipper and a pendant bitmap, scaled through ImageHelper toward screen width and twice the
 * screen height. Each redraw clears three screen-sized result bitmaps and paints those sources at
 * one shared vertical offset, with the background clipped to the mask. The touch listener starts a
 * drag only on the pendant, moves the offset with the finger, and on release reports the new lock
 * state through unlockZipper. init must run before setEnable, reset or any touch, because it
 * creates every canvas and bitmap they draw on.
 */
package com.jalrilio.zipper.lock.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.jalrilio.zipper.lock.R;
import com.jalrilio.zipper.lock.common.ImageHelper;

public class HomeZipperViewHelper {

    /**
     * Vertical shift taken off every draw offset. init sets it to 32% of the zipper bitmap height
     * before building the pendant hit rectangles, which subtract it too.
     */
    private int marginPendant;

    private int startX, startY;


    private Bitmap bitmapZipper;
    private Bitmap bitmapPendant;
    private Bitmap bitmapAlpha;
    private Bitmap bitmapBackground;

    private Canvas canvasBackground;
    private Canvas canvas;
    private Canvas canvasPendant;

    /**
     * Screen-sized bitmaps that the views show. canvas, canvasPendant and canvasBackground draw
     * into them, and each redraw clears them first.
     */
    private Bitmap resultBitmapZipper;
    private Bitmap resultBitmapPendant;
    private Bitmap resultBitmapBackground;

    private Paint mPaintBackground;

    /**
     * Pendant hit areas in view pixels. One is for the locked pose; the other is the same box
     * moved down by 58% of the screen height. Both stay null until init builds them.
     */
    private RectF rect = null;
    private RectF rectUnlocked = null;

    private boolean locked = true;
    private int screenHeight = 0;
    private int screenWidth = 0;

    /**
     * STATE_TOUCH means a drag began on the pendant. STATE_UNLOCKED and STATE_LOCKED mean the drag
     * crossed the 58% threshold in that direction. STATE_NONE is a touch that missed.
     */
    private int STATE_TOUCH = 1;
    private int STATE_NONE = -1;
    private int STATE_LOCKED = 3;
    private int STATE_UNLOCKED = 2;
    private int state = STATE_LOCKED;

    private Paint mPaint;
    private Context mContext;

    private ImageView imageViewZipper;
    private ImageView imageViewBackground;
    private ImageView imageViewPendant;

    public HomeZipperViewHelper(Context context, int screenHeight, int screenWidth, ImageView imageViewZipper, ImageView imageViewBackground, ImageView imageViewPendant) {
        this.mContext = context;
        this.imageViewZipper = imageViewZipper;
        this.imageViewBackground = imageViewBackground;
        this.imageViewPendant = imageViewPendant;

        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        Log.e("w:h", this.screenWidth + ":" + this.screenHeight);
    }

    /**
     * Decodes a drawable, passes screenWidth and twice screenHeight to
     * ImageHelper.resizeWithoutRotation, and returns a mutable copy in the given config.
     */
    private Bitmap getMutableBitmapFromDrawable(int id, Bitmap.Config config) {
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), id);
        bitmap = ImageHelper.resizeWithoutRotation(bitmap, screenWidth, screenHeight * 2);


        return bitmap.copy(config, true);
    }

    /**
     * Decodes the zipper1 drawable, scales it with the same targets as the mask, and returns the
     * scaled bitmap itself.
     */
    private Bitmap getZipperMutableBitmapFromDrawable(int id, Bitmap.Config config) {
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.zipper1);
        bitmap = ImageHelper.resizeWithoutRotation(bitmap, screenWidth, screenHeight * 2);
        return bitmap;
    }

    /**
     * Builds the pendant source bitmap and, as a side effect, both hit rectangles. marginPendant
     * must already be set, because both rectangles subtract it. The layout and decoded bitmaps are
     * recycled, and a mutable copy of the scaled result is returned.
     */
    private Bitmap getPendantMutableBitmapFromDrawable(Bitmap.Config config) {
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_pendant);
        // Lay the pendant out on a 720x1128 base canvas, then scale it to the screen.
        Bitmap canvasResource = Bitmap.createBitmap(720, 1128, config);
        float left = 360.0f - bitmap.getWidth() / 2.0f;
        float top = 450;
        new Canvas(canvasResource).drawBitmap(bitmap, (int) left, (int) top, null);
        Bitmap scaledResource = ImageHelper.resizeWithoutRotation(canvasResource, screenWidth, screenHeight * 2);
        // Layout coordinates are scaled by screenWidth/720 on both axes. With screenWidth 1080 and
        // a 100x200 pendant: left is 310, x1 is 465, x2 is 615, y1 is 675 and y2 is 300, so rect
        // runs vertically from 675-marginPendant to 975-marginPendant.
        int x1 = (int) ((left / 720.0f) * screenWidth);
        int x2 = (int) (((left + bitmap.getWidth()) / 720.0f) * screenWidth);
        int y1 = (int) ((top / 720.0f) * screenWidth);
        int y2 = (int) ((bitmap.getHeight() / 720.0f) * screenWidth);
        rect = new RectF(x1, y1 - marginPendant, x2, y2 + y1 - marginPendant);
        rectUnlocked = new RectF(x1, y1 - marginPendant + screenHeight * 0.58f, x2, y2 + y1 - marginPendant + screenHeight * 0.58f);
        Log.e("RECT", rect.toShortString());
        Log.e("RECT2", rectUnlocked.toShortString());
        if (!canvasResource.isRecycled()) {
            canvasResource.recycle();
        }
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return scaledResource.copy(config, true);
    }

    /**
     * Allocates all sources, result bitmaps and canvases, installs the touch listener and draws
     * the starting pose. The parameter only picks that pose; locked() and unlocked() set the
     * field.
     */
    public void init(boolean locked) {
        mPaint = new Paint();
        bitmapAlpha = getMutableBitmapFromDrawable(R.drawable.mask_1, Bitmap.Config.ARGB_8888);
        bitmapZipper = getZipperMutableBitmapFromDrawable(-1, Bitmap.Config.ARGB_8888);
        bitmapBackground = ImageHelper.loadBitmapDefault(mContext, screenWidth, screenHeight);
        resultBitmapZipper = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(resultBitmapZipper);
        // Must come before the next line, whose hit rectangles read marginPendant.
        marginPendant = (int) (bitmapZipper.getHeight() * 0.32);
        bitmapPendant = getPendantMutableBitmapFromDrawable(Bitmap.Config.ARGB_8888);
        resultBitmapBackground = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        canvasBackground = new Canvas(resultBitmapBackground);
        mPaintBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintBackground.reset();
        mPaintBackground.setFilterBitmap(false);
        // SRC_IN keeps the background only where the mask already drawn on canvasBackground has
        // alpha.
        mPaintBackground.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        resultBitmapPendant = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        canvasPendant = new Canvas(resultBitmapPendant);
        // Installed only after every canvas exists, since the listener draws on all three.
        imageViewZipper.setOnTouchListener(new ZipperOnTouchListener());
        if (locked) {
            locked();
        } else {
            unlocked();
        }
    }

    /**
     * Follows one drag through startX/startY and the shared state and locked fields. Returning
     * true for every event keeps MOVE and UP arriving after DOWN.
     */
    private class ZipperOnTouchListener implements View.OnTouchListener {
        int x, y;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            x = (int) event.getX();
            y = (int) event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = x;
                    startY = y;
                    // The hit test uses the rectangle for the current pose: rect when locked,
                    // rectUnlocked when unlocked.
                    state = (rect != null && locked ? rect.contains(startX, startY) : rectUnlocked != null && !locked && rectUnlocked.contains(startX, startY)) ? STATE_TOUCH : STATE_NONE;
                    if (state == STATE_NONE) {
                        // Fallback: any non-zero pixel of the drawn pendant under the finger also
                        // starts a drag.
                        state = resultBitmapPendant.getPixel(x, y) != 0 ? STATE_TOUCH : STATE_NONE;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Crossing 58% of the screen height (1113.6 px when screenHeight is 1920)
                    // stops the redraws. When locked, a downward drag that long sets
                    // STATE_UNLOCKED and leaves the zipper where it was last drawn. When unlocked,
                    // an upward drag that long sets STATE_LOCKED and snaps at once to the locked
                    // pose.
                    if (locked && state == STATE_TOUCH && (y - startY >= 0.58 * screenHeight)) {
                        state = STATE_UNLOCKED;
                    } else if (!locked && state == STATE_TOUCH && (startY - y >= 0.58 * screenHeight)) {
                        state = STATE_LOCKED;
                        locked();
                    }
                    // Redraws only while state is STATE_TOUCH. In locked mode that needs more than
                    // 5 px of downward drag; in unlocked mode, a finger less than 5 px below the
                    // start point.
                    if ((locked && y - startY > 5) || (!locked && y - startY < 5)) {
                        if (state == STATE_TOUCH) {
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            // The offset follows the finger. Locked, a 300 px drag with
                            // marginPendant 400 gives -100. Unlocked, with screenHeight 1920, a
                            // 300 px upward drag and marginPendant 400 give 1113 - 300 - 400 =
                            // 413.
                            int positionY = y - startY - marginPendant;
                            if (!locked) {
                                positionY = (int) (screenHeight * 0.58f) - (startY - y) - marginPendant;
                            }
                            canvasBackground.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            // The mask goes first so that the SRC_IN background draw shows only
                            // inside the mask at this offset.
                            canvasBackground.drawBitmap(bitmapAlpha, 0, positionY, mPaint);
                            canvasBackground.drawBitmap(bitmapBackground, 0, 0, mPaintBackground);
                            imageViewBackground.setImageBitmap(resultBitmapBackground);
                            canvas.drawBitmap(bitmapZipper, 0, positionY, mPaint);
                            canvasPendant.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            canvasPendant.drawBitmap(bitmapPendant, 0, positionY, mPaint);
                            imageViewZipper.setImageBitmap(resultBitmapZipper);
                            imageViewPendant.setImageBitmap(resultBitmapPendant);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A crossed threshold commits that direction. A pendant drag released at or
                    // below 88% of the screen height unlocks. Any other pendant drag snaps to the
                    // locked pose. Each of these passes the resulting locked value to the hook; a
                    // missed touch changes nothing.
                    if (state == STATE_UNLOCKED) {
                        locked = false;
                        updateMode();
                    } else if (state == STATE_LOCKED) {
                        locked = true;
                        updateMode();
                    } else if (y >= 0.88 * screenHeight && state == STATE_TOUCH) {
                        locked = false;
                        updateMode();
                    } else if (state == STATE_TOUCH) {
                        locked = true;
                        locked();
                        updateMode();
                    } else {
                        state = STATE_NONE;
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Redraws the locked pose with the same draws as locked() and sets the locked state, without
     * calling the unlockZipper hook.
     */
    void reset() {
        canvasBackground.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvasBackground.drawBitmap(bitmapAlpha, 0, -marginPendant, mPaint);
        canvasBackground.drawBitmap(bitmapBackground, 0, 0, mPaintBackground);
        imageViewBackground.setImageBitmap(resultBitmapBackground);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvasPendant.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(bitmapZipper, 0, -marginPendant, mPaint);
        canvasPendant.drawBitmap(bitmapPendant, 0, -marginPendant, mPaint);
        imageViewZipper.setImageBitmap(resultBitmapZipper);
        imageViewPendant.setImageBitmap(resultBitmapPendant);
        state = STATE_LOCKED;
        locked = true;
    }

    /**
     * Passes the current locked field to the hook; ACTION_UP sets that field just before calling
     * this.
     */
    private void updateMode() {
        unlockZipper(locked);
    }

    // Hook for subclasses, called when a gesture ends with the new lock state.
    protected void unlockZipper(boolean locked) {

    }

    /**
     * Draws every layer at -marginPendant, which is the closed pose, and sets state and locked.
     * Callers that want the hook call updateMode themselves.
     */
    private void locked() {
        canvasBackground.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvasBackground.drawBitmap(bitmapAlpha, 0, -marginPendant, mPaint);
        canvasBackground.drawBitmap(bitmapBackground, 0, 0, mPaintBackground);
        imageViewBackground.setImageBitmap(resultBitmapBackground);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvasPendant.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(bitmapZipper, 0, -marginPendant, mPaint);
        canvasPendant.drawBitmap(bitmapPendant, 0, -marginPendant, mPaint);
        imageViewZipper.setImageBitmap(resultBitmapZipper);
        imageViewPendant.setImageBitmap(resultBitmapPendant);
        state = STATE_LOCKED;
        locked = true;
    }

    /**
     * Draws every layer 58% of the screen height below the locked pose, for example at 1113 -
     * marginPendant when screenHeight is 1920. It sets locked but leaves state alone; the next
     * ACTION_DOWN overwrites state.
     */
    private void unlocked() {
        locked = false;
        int positionY = (int) (screenHeight * 0.58f) - marginPendant;
        canvasBackground.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvasBackground.drawBitmap(bitmapAlpha, 0, positionY, mPaint);
        canvasBackground.drawBitmap(bitmapBackground, 0, 0, mPaintBackground);
        imageViewBackground.setImageBitmap(resultBitmapBackground);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(bitmapZipper, 0, positionY, mPaint);
        canvasPendant.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvasPendant.drawBitmap(bitmapPendant, 0, positionY, mPaint);
        imageViewZipper.setImageBitmap(resultBitmapZipper);
        imageViewPendant.setImageBitmap(resultBitmapPendant);

    }

    /**
     * true draws the locked pose and false the unlocked one; neither path calls unlockZipper.
     */
    public void setEnable(boolean enable) {
        if (enable)
            locked();
        else
            unlocked();
    }
}
