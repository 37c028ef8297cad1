/*
 * Builds the zipper lock screen from three image layers: a background clipped by a sliding mask, a
 * tinted zipper and a pendant. init loads the bitmaps, draws everything at rest shifted up by
 * marginPendant, and attaches a touch listener to the zipper view; reset, the listener and release
 * all rely on init having run first. A drag that starts on the pendant moves the mask, zipper and
 * pendant down by the drag distance. Letting go after at least 77% of the screen height calls
 * unlockZipper; any other ending snaps everything back. unlockZipper and onStatusChange do nothing
 * here, and a subclass can override them to react.
 */
package com.jalrilio.zipper.lock.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.jalrilio.zipper.lock.R;
import com.jalrilio.zipper.lock.common.ImageHelper;
import com.jalrilio.zipper.lock.common.PreferencesHelper;

/**
 * Draws the zipper, pendant and revealed background and handles the pull gesture.
 */
public class ZipperViewHelper {

    private PreferencesHelper helper;

    /**
     * Where the current touch went down, in view coordinates; the drag distance is measured from
     * startY.
     */
    private int startX, startY;
    private boolean isTouched = false;// true while a drag that started on the pendant is in progress

    private int screenHeight, screenWidth;
    /**
     * canvas draws into resultBitmapZipper, canvasBackground into resultBitmapBackground and
     * canvasPendant into resultBitmapPendant; each result bitmap is screen-sized and shown by one
     * of the three image views.
     */
    private Canvas canvas, canvasBackground, canvasPendant;
    private Bitmap bitmapZipper, bitmapPendant, bitmapAlpha, bitmapBackground;
    private Bitmap resultBitmapZipper, resultBitmapBackground, resultBitmapPendant;
    private Paint mPaint, mPaintBackground;
    private int mCurrentLoadedSound;

    /**
     * Upward offset of every layer at rest, set in init to 22% of the zipper bitmap's height.
     */
    private int marginPendant;
    private Context mContext;
    private boolean isSound;
    private SoundPool soundPool;

    private ImageView imageViewZipper;
    private ImageView imageViewBackground;
    private ImageView imageViewPendant;

    /**
     * Touch area of the pendant in screen coordinates.
     */
    private RectF rect = null;

    /**
     * Constructor.
     */
    public ZipperViewHelper(Context context, int screenHeight, int screenWidth, ImageView imageViewZipper,
                            ImageView imageViewBackground, ImageView imageViewPendant, PreferencesHelper helper) {
        this.mContext = context;
        this.imageViewZipper = imageViewZipper;
        this.imageViewBackground = imageViewBackground;
        this.imageViewPendant = imageViewPendant;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        this.helper = helper;
        this.isSound = helper.isSound();
    }

    /**
     * Decodes a resource, resizes it to the screen width by twice the screen height, and returns a
     * mutable copy.
     */
    private Bitmap getMutableBitmapFromDrawable(int resId, Bitmap.Config config) {
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
        bitmap = ImageHelper.resize(bitmap, screenWidth, screenHeight * 2);
        return bitmap.copy(config, true);
    }

    /**
     * Always decodes the zipper drawable. The resId argument serves as the multiply colour of a
     * LightingColorFilter, so each RGB channel of the zipper is scaled by the matching channel of
     * that colour. The result is drawn into a new bitmap of the same size.
     */
    private Bitmap getZipperMutableBitmapFromDrawable(int resId, Bitmap.Config config) {
        Bitmap bitmapOld = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.zipper);
        bitmapOld = ImageHelper.resize(bitmapOld, screenWidth, screenHeight * 2);
        bitmapOld = bitmapOld.copy(config, true);
        Bitmap newbitmap = Bitmap.createBitmap(bitmapOld.getWidth(), bitmapOld.getHeight(), config);
        Paint paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(resId, 1));
        Canvas canvas = new Canvas(newbitmap);
        canvas.drawBitmap(bitmapOld, 0, 0, paint);
        return newbitmap;
    }

    /**
     * Centres the pendant image on a 720 by 2100 canvas at y 461 and scales that canvas like the
     * other layers. It records the touch rectangle by mapping the image's x range from the
     * 720-wide canvas to the screen width, with a height scaled against 1280 and starting at 0.
     * Example: a screen width of 1080 and a 120 px wide image give x = 300, so the rectangle spans
     * 450 to 630 horizontally.
     */
    private Bitmap getPendantMutableBitmapFromDrawable(int resId, Bitmap.Config config) {
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
        Bitmap pendant = Bitmap.createBitmap(720, 2100, config);
        Canvas canvas = new Canvas(pendant);
        float x = 360 - (bitmap.getWidth() / 2.0f);
        canvas.drawBitmap(bitmap, (int) x, 461, null);
        Bitmap scalePendant = ImageHelper.resize(pendant, screenWidth, screenHeight * 2);
        scalePendant = scalePendant.copy(config, true);
        int xPos = (int) (screenWidth * (x / 720));
        int yPos = 0;
        int xPendantEndPos = (int) (screenWidth * ((x + bitmap.getWidth()) / 720));
        int yPendantEndPos = (int) (screenHeight * (bitmap.getHeight() * 1.0f / 1280));

        rect = new RectF(xPos, yPos, xPendantEndPos, yPendantEndPos);

        // The temporary canvas bitmap and the decoded source are recycled, since only the scaled
        // copy is used after this.
        if (!pendant.isRecycled()) {
            pendant.recycle();
            pendant = null;
        }
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        return scalePendant.copy(config, true);
    }

    /**
     * initial zipper bitmap.
     */
    public void init() {
        // The pool holds a single stream; SoundPool.Builder exists only from API 21, so older
        // releases use the constructor.
        if (isSound) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            } else {
                soundPool = new SoundPool.Builder().setMaxStreams(1).build();
            }
            mCurrentLoadedSound = soundPool.load(mContext, R.raw.sound01, 0);
        }
        // The saved pendant id indexes the pendant image table, and the saved zipper colour tints
        // the zipper.
        int pendantResource = ImageHelper.pendants_images[helper.getPendantId()];
        int zipperColor = helper.getZipperColor();
        mPaint = new Paint();
        bitmapAlpha = getMutableBitmapFromDrawable(R.drawable.mask, Bitmap.Config.ARGB_8888);
        bitmapZipper = getZipperMutableBitmapFromDrawable(zipperColor, Bitmap.Config.ARGB_8888);
        bitmapPendant = getPendantMutableBitmapFromDrawable(pendantResource, Bitmap.Config.ARGB_8888);
        bitmapBackground = ImageHelper.loadBitmap(mContext, helper, screenWidth, screenHeight);

        resultBitmapZipper = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(resultBitmapZipper);
        marginPendant = (int) (bitmapZipper.getHeight() * 0.22);

        resultBitmapBackground = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        canvasBackground = new Canvas(resultBitmapBackground);

        mPaintBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintBackground.reset();
        mPaintBackground.setFilterBitmap(false);
        // SRC_IN keeps background pixels only where the mask already drawn into the target is
        // opaque, so the revealed area follows the mask while the background itself stays fixed.
        mPaintBackground.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvasBackground.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // At rest the mask is drawn marginPendant pixels above the top of the view.
        canvasBackground.drawBitmap(bitmapAlpha, 0, -marginPendant, mPaint);
        canvasBackground.drawBitmap(bitmapBackground, 0, 0, mPaintBackground);
        imageViewBackground.setImageBitmap(resultBitmapBackground);

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(bitmapZipper, 0, -marginPendant, mPaint);
        // At rest the pendant is drawn into the zipper layer; the pendant layer stays empty until
        // a drag or a reset draws into it.
        canvas.drawBitmap(bitmapPendant, 0, -marginPendant, mPaint);
        imageViewZipper.setImageBitmap(resultBitmapZipper);

        resultBitmapPendant = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        canvasPendant = new Canvas(resultBitmapPendant);

        imageViewZipper.setOnTouchListener(new ZipperOnTouchListener());
    }

    /**
     * Redraws every layer at rest. Unlike init, it draws the pendant into its own layer. It needs
     * init to have run, because it uses the canvases and bitmaps made there.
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
    }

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
                    // rect is set during init, so the pixel test is only a fallback; it counts a
                    // hit wherever the pendant layer's pixel is not zero.
                    if (rect != null) {
                        isTouched = rect.contains(startX, startY);
                    } else {
                        isTouched = (resultBitmapPendant.getPixel(x, y) != 0);
                    }
                    onStatusChange(isTouched);
                    // A loop value of -1 repeats the sound until autoPause runs when the touch
                    // ends; the playback rate is 0.99.
                    if (isSound && isTouched) {
                        soundPool.play(mCurrentLoadedSound, 1, 1, 0, -1, 0.99f);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Only a downward drag of more than 5 px, from a touch that began on the
                    // pendant, moves the layers; upward moves leave them where they last were.
                    if ((y - startY) > 5 && isTouched) {
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        // Example: with marginPendant 600 and a 200 px drag, every layer is drawn
                        // at y -400, which is 200 px below its rest position.
                        int ypos = (y - startY) - marginPendant;

                        canvasBackground.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        canvasBackground.drawBitmap(bitmapAlpha, 0, ypos, mPaint);
                        canvasBackground.drawBitmap(bitmapBackground, 0, 0, mPaintBackground);
                        imageViewBackground.setImageBitmap(resultBitmapBackground);

                        canvas.drawBitmap(bitmapZipper, 0, ypos, mPaint);
                        canvasPendant.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        canvasPendant.drawBitmap(bitmapPendant, 0, ypos, mPaint);

                        imageViewZipper.setImageBitmap(resultBitmapZipper);
                        imageViewPendant.setImageBitmap(resultBitmapPendant);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (isSound) {
                        soundPool.autoPause();
                    }
                    // Unlocking needs a real lift, not a cancel, after a drag of at least 77% of
                    // the screen height: on a 1920 px screen that is 1478.4, so 1479 px or more.
                    if (event.getAction() == MotionEvent.ACTION_UP && (y - startY) >= screenHeight * 0.77 && isTouched) {
                        unlockZipper();
                    } else {
                        // Any other ending redraws all layers at rest.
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
                    }
                    isTouched = false;
                    onStatusChange(isTouched);
                    break;

                default:
                    break;
            }
            // Returning true consumes the down event, which keeps the move and up events coming to
            // this listener.
            return true;
        }

    }

    /**
     * Does nothing here; it is called when a pull is long enough to unlock.
     */
    protected void unlockZipper() {

    }

    /**
     * Frees the sound pool; when sound is off no pool was created, so there is nothing to free.
     */
    void release() {
        if (soundPool != null)
            soundPool.release();
    }

    /**
     * Called on every touch down with whether the pendant was hit, and with false when the touch
     * ends; does nothing here.
     */
    public void onStatusChange(boolean isTouched) {

    }

}
