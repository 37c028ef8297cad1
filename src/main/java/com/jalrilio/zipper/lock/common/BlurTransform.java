/*
 * Glide bitmap transformation that shrinks each loaded image to 60% and blurs it with the
 * RenderScript blur intrinsic. transform draws the source into a smaller ARGB_8888 bitmap taken
 * from Glide's pool and passes it to the static blur, which overwrites that same bitmap's pixels
 * and returns it. getId supplies the cache key, so results made with other settings are stored
 * apart.
 */
package com.jalrilio.zipper.lock.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class BlurTransform extends BitmapTransformation {

    /**
     * Applied to both sides before blurring, so 1000x800 becomes 600x480 and the blur processes
     * far fewer pixels.
     */
    private final static float BITMAP_SCALE = 0.6f;

    // Default radius = 15
    private int radius = 15;
    Context context;

    public BlurTransform(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        int scaledWidth = Math.round(width * BITMAP_SCALE);
        int scaledHeight = Math.round(height * BITMAP_SCALE);

        Bitmap bitmap = pool.get(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas by the same factor maps the whole source onto the smaller bitmap when
        // it is drawn at (0,0), and the filter flag smooths the downscale.
        canvas.scale(BITMAP_SCALE, BITMAP_SCALE);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(toTransform, 0, 0, paint);

        return blur(context, bitmap, radius);

    }

    /**
     * Blurs the bitmap in place using RenderScript.
     *
     * @param context : Context
     * @param bmp     : The source bitmap
     * @param radius  : Blur radius
     * @return : The bitmap after blur
     */
    public static Bitmap blur(Context context, Bitmap bmp, int radius) {

        RenderScript rs = null;
        Allocation input = null;
        Allocation output = null;
        ScriptIntrinsicBlur blur = null;

        try {
            // The intrinsic writes into a second allocation of the same type, and copyTo then puts
            // the result back into bmp, so the caller's bitmap is changed in place.
            rs = RenderScript.create(context);
            rs.setMessageHandler(new RenderScript.RSMessageHandler());
            input = Allocation.createFromBitmap(
                    rs, bmp, Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_SCRIPT
            );
            output = Allocation.createTyped(rs, input.getType());

            // U8_4 matches the four 8-bit channels of ARGB_8888, and this intrinsic accepts radii
            // above 0 up to 25.
            blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            blur.setInput(input);
            blur.setRadius(radius);
            blur.forEach(output);
            output.copyTo(bmp);

        } catch (RSRuntimeException e) {
            // RenderScript unavailable: return the bitmap as it is
        } finally {
            // Each object is released only if it was created, so a failure partway through the try
            // still frees what exists.
            if (rs != null) {
                rs.destroy();
            }
            if (input != null) {
                input.destroy();
            }
            if (output != null) {
                output.destroy();
            }
            if (blur != null) {
                blur.destroy();
            }
        }

        return bmp;
    }

    @Override
    public String getId() {
        // A different radius or scale gives a new key, for example "blur_15BITMAP_SCALE0.6", so
        // cached blurs made with other settings are not reused.
        return "blur_" + radius + "BITMAP_SCALE" + BITMAP_SCALE;
    }

}
