/*
 * Every loader decodes its source twice. The first pass reads only the image's size. fitSampleSize
 * then picks a power-of-two sample size from it, and the second pass decodes pixels at that
 * reduced size.
 */
package com.almevio.womenapp.photoeditor.android.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images within the bounds asked for ({width, height}), halving them until they fit.
 * Gives null where the image can't be read or decoded.
 */
public class BitmapLoader {

    public static Bitmap loadFromFile(Context context, int[] bounds, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // While inJustDecodeBounds is set, decoding returns no bitmap and only fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // This depends on the bounds pass having filled outWidth and outHeight, and it also clears
        // the flag for the real decode.
        fitSampleSize(options, bounds);
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap loadFromAssets(Context context, int[] bounds, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getAssets().open(path)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
        fitSampleSize(options, bounds);
        // The first stream was consumed and closed, so the second pass opens the asset again.
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap loadFromResource(Context context, int[] bounds, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        fitSampleSize(options, bounds);
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    private static void fitSampleSize(BitmapFactory.Options options, int[] bounds) {
        int sampleSize = 1;
        // For example, a 4000 by 3000 image with bounds {1440, 1440} tries 1 (4000 wide), 2
        // (2000), then 4 (1000 by 750) and stops at 4. Integer division counts, so 2900 / 2 = 1450
        // still exceeds 1440.
        while (options.outWidth / sampleSize > bounds[0] || options.outHeight / sampleSize > bounds[1]) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        // Clearing the flag is what makes the next decode return pixels.
        options.inJustDecodeBounds = false;
    }
}
