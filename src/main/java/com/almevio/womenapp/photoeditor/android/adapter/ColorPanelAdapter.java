/*
 * Reuses ColorAdapter with a swatch size given by the caller, and turns its click callback into a
 * pick callback.
 */
package com.almevio.womenapp.photoeditor.android.adapter;

import android.content.Context;
import android.view.View;

/**
 * The colour panel in the list row: swatches sized to the row's height; a tap hands the colour's
 * code to the listener.
 */
public class ColorPanelAdapter extends ColorAdapter {

    public interface OnColorPickListener {
        void onColorPick(View v, String code);
    }

    /**
     * height becomes the outer side of each swatch, so the swatches stay square at the row's
     * height.
     */
    public ColorPanelAdapter(String[] colors, Context context, int height) {
        super(colors, context, height);
    }

    public void setOnColorPickListener(final OnColorPickListener listener) {
        // This replaces any click listener set earlier, because ColorAdapter holds only one.
        setOnColorClickListener(new OnColorClickListener() {
            @Override
            public void onColorClick(View v, String code) {
                listener.onColorPick(v, code);
            }
        });
    }
}
