/*
 * Resizes bitmaps, and cuts a region of one bitmap to the shape of a mask.
 */
package com.almevio.womenapp.photoeditor.android.imaging;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class BitmapUtils {

    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        // true turns on bilinear filtering. The aspect ratio isn't kept, so the caller must give
        // both sides.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The part of source that lies under the mask placed at (x, y), cut to the mask's shape: a
     * bitmap of the mask's size.
     */
    public static Bitmap applyMask(Bitmap source, Bitmap mask, int x, int y) {
        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The mask is drawn first. SRC_IN then keeps source pixels only where the mask has alpha,
        // taking the mask's alpha. Drawing the source at (-x, -y) puts source pixel (x, y) at the
        // result's top left.
        canvas.drawBitmap(mask, 0, 0, null);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, -x, -y, paint);
        return result;
    }
}
