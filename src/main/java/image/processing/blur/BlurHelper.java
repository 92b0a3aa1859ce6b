/*
 * A separable box blur: one pass along rows, then one down columns, both done by the same loop
 * with strides, on a copy of the ARGB pixels. Each output pixel reads up to 2·radius+1 values per
 * pass, so time grows with radius times pixel count.
 */
package image.processing.blur;

import android.graphics.Bitmap;

public class BlurHelper {

    /**
     * A new, mutable copy of the bitmap, box-blurred across and then down, each pixel averaged
     * with the pixels up to radius away.
     */
    public static Bitmap blur(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The row pass treats lines as width pixels long, with height lines, neighbours 1 apart
        // and lines width apart.
        pixels = boxBlur(pixels, width, height, 1, width, radius);
        pixels = boxBlur(pixels, height, width, width, 1, radius);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /** Blurs each of the lines of length pixels; step is the distance between neighbours. */
    private static int[] boxBlur(int[] pixels, int length, int lines, int step, int lineStep, int radius) {
        int[] out = new int[pixels.length];
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is cut off at the line's ends, so edge pixels average fewer values.
                // With radius 2, pixel 0 averages pixels 0 to 2, three values instead of five.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int pixel = pixels[start + k * step];
                    // >>> keeps alpha unsigned. A signed shift would make alpha above 127
                    // negative.
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                    count++;
                }
                // Integer division rounds each channel down. Radius 0 gives a window of one, so
                // every pixel is copied unchanged.
                out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
        return out;
    }
}
