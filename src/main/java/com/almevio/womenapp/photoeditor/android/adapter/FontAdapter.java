/*
 * Fills a RecyclerView with fixed "Abc" samples, each drawn in a typeface loaded from an asset
 * path, and reports the tapped sample's path to one optional listener. Each view is built in code
 * once per holder. Its typeface and click handler are set again on every bind, because a recycled
 * view still carries the previous row's.
 */
package com.almevio.womenapp.photoeditor.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.almevio.womenapp.photoeditor.android.common.DisplayUtils;

/**
 * Lists fonts, each as a sample written in it; a tap hands the font's asset path to the listener.
 */
public class FontAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String[] fontPaths;
    private final Context context;
    /**
     * This may be null. Taps are then ignored, because the click handler checks it each time.
     */
    private OnFontClickListener listener;

    public interface OnFontClickListener {
        void onFontClick(View v, String font);
    }

    public FontAdapter(String[] fontPaths, Context context) {
        this.fontPaths = fontPaths;
        this.context = context;
    }

    public void setOnFontClickListener(OnFontClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView sample = new TextView(context);
        // Each sample is 96 dp wide and fills the list's height. setTextSize(20) is in sp, the
        // TextView default unit.
        sample.setLayoutParams(new RecyclerView.LayoutParams(DisplayUtils.dpToPx(context, 96.0f), ViewGroup.LayoutParams.MATCH_PARENT));
        sample.setGravity(Gravity.CENTER);
        sample.setTextColor(Color.WHITE);
        sample.setTextSize(20);
        sample.setText("Abc");
        return new RecyclerView.ViewHolder(sample) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The path is relative to the assets folder, such as "fonts/Roboto-Light.ttf".
        // Typeface.createFromAsset runs on every bind, and this class caches nothing.
        final String font = fontPaths[position];
        ((TextView) holder.itemView).setTypeface(Typeface.createFromAsset(context.getAssets(), font));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is captured per bind, so a recycled view reports its current row, not
                // the earlier one.
                if (listener != null) {
                    listener.onFontClick(v, font);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return fontPaths.length;
    }
}
