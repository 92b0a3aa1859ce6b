// Stand-in for the GPUImage renderer (OpenGL ES), which Robolectric can't run: a filter only
// keeps the values that it is given.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
}
