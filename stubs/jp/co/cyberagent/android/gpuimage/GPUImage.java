// Stand-in for the GPUImage renderer: holds the image and gives it back, as nothing renders here.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImage {

    Bitmap image;
    GPUImageFilter filter;

    /**
     * Returns the image unfiltered; the real GPUImage renders the filter.
     */
    public Bitmap getBitmapWithFilterApplied() {
        return image;
    }
}
