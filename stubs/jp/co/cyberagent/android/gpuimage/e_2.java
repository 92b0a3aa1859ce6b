// Stand-in for the GPUImage renderer: the exposure (gamma) filter under the name EditActivity
// calls it by; p sets its value.
package jp.co.cyberagent.android.gpuimage;

public class e_2 extends GPUImageFilter {

    private float gamma = 1.0f;

    public void p(float gamma) {
        this.gamma = gamma;
    }

    public float getGamma() {
        return gamma;
    }
}
