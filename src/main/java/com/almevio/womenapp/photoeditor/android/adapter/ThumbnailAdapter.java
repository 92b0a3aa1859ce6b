/*
 * Shows asset images as thumbnails in a RecyclerView and reports the tapped image's asset path.
 * Each bind decodes the image again through BitmapLoader on the calling thread. The decode is
 * bounded to 256 by 256, so the list never holds full-size images.
 */
package com.almevio.womenapp.photoeditor.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.almevio.womenapp.photoeditor.android.common.DisplayUtils;
import com.almevio.womenapp.photoeditor.android.imaging.BitmapLoader;

/**
 * Lists asset images; a tap hands the asset's path to the listener.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String[] paths;
    private final Context context;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(View v, String path);
    }

    public ThumbnailAdapter(String[] paths, Context context) {
        this.paths = paths;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        // Each thumbnail is 64 dp wide and as tall as the list. The 6 px padding is raw pixels and
        // shrinks the image inside.
        imageView.setLayoutParams(new RecyclerView.LayoutParams(DisplayUtils.dpToPx(context, 64.0f), ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setPadding(6, 6, 6, 6);
        return new RecyclerView.ViewHolder(imageView) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // If the asset can't be opened or decoded, BitmapLoader returns null. The row then shows
        // no image but still reports its path on tap.
        final String path = paths[position];
        ((ImageView) holder.itemView).setImageBitmap(BitmapLoader.loadFromAssets(context, new int[]{256, 256}, path));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, path);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return paths.length;
    }
}
