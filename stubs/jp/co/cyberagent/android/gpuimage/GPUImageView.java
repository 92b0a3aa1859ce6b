// Stand-in for the GPUImage renderer's view: a plain view that shows the image that it is given
// and keeps the filter, which a GPU would draw with.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GPUImageView extends ImageView {

    private final GPUImage gpuImage = new GPUImage();

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Bitmap bitmap) {
        gpuImage.image = bitmap;
        setImageBitmap(bitmap);
    }

    /**
     * Only stores the filter; the real view also re-renders.
     */
    public void setFilter(GPUImageFilter filter) {
        gpuImage.filter = filter;
    }

    public GPUImageFilter getFilter() {
        return gpuImage.filter;
    }

    /** Asks for a new frame. */
    public void requestRender() {
        // Redraws the unfiltered bitmap, not a GPU frame.
        invalidate();
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }
}
