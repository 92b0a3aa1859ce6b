// Stand-in for the GPUImage renderer: keeps the vignette's centre, colour, start and end.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

public class GPUImageVignetteFilter extends GPUImageFilter {

    private final float vignetteEnd;

    /**
     * Keeps only the end; the real filter uses all four.
     */
    public GPUImageVignetteFilter(PointF center, float[] color, float start, float end) {
        vignetteEnd = end;
    }

    public float getVignetteEnd() {
        return vignetteEnd;
    }
}
