/*
 * Feeds a RecyclerView with plain coloured squares, one per colour string, and reports taps to a
 * single optional listener. Swatches are built in code, not inflated, so their size comes from the
 * adapter: 48 dp unless a subclass passes its own.
 */
package com.almevio.womenapp.photoeditor.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.almevio.womenapp.photoeditor.android.common.DisplayUtils;

/**
 * Lists colours as swatches; a tap hands the colour's code to the listener.
 */
public class ColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String[] colors;
    private final Context context;
    /**
     * The outer side of a swatch in pixels. The drawn square is 8 px smaller, which leaves a 4 px
     * margin on every side.
     */
    private final int size;
    private OnColorClickListener listener;

    public interface OnColorClickListener {
        void onColorClick(View v, String code);
    }

    public ColorAdapter(String[] colors, Context context) {
        this(colors, context, DisplayUtils.dpToPx(context, 48.0f));
    }

    /** Swatches are squares of the given size, margins included. */
    ColorAdapter(String[] colors, Context context, int size) {
        this.colors = colors;
        this.context = context;
        this.size = size;
    }

    public void setOnColorClickListener(OnColorClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View swatch = new View(context);
        // For example, size 48 gives a 40 px square plus 4 px margins, filling 48 px. The margins
        // are raw pixels, not dp.
        int side = size - 8;
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(side, side);
        params.setMargins(4, 4, 4, 4);
        swatch.setLayoutParams(params);
        // An anonymous subclass is used because RecyclerView.ViewHolder is abstract. It keeps no
        // per-row fields, so binding works on itemView.
        return new RecyclerView.ViewHolder(swatch) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final String code = colors[position];
        // Color.parseColor takes codes such as "#e60012". An unparsable code throws
        // IllegalArgumentException during binding.
        holder.itemView.setBackgroundColor(Color.parseColor(code));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after binding still takes effect.
                // With no listener, taps do nothing.
                if (listener != null) {
                    listener.onColorClick(v, code);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }
}
