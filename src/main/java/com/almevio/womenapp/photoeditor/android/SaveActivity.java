/*
 * Shows a saved photo, read from the file path in the intent's data URI.
 */
package com.almevio.womenapp.photoeditor.android;

import android.os.Bundle;
import android.widget.ImageView;

import com.almevio.womenapp.photoeditor.android.imaging.BitmapLoader;

/**
 * Shows the saved photo whose path is the intent's data.
 */
public class SaveActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);

        ImageView savedImage = findViewById(R.id.ivsave);
        // Decoding is bounded to 1440 by 1440 by halving, so a large saved photo is shown smaller
        // rather than at full size.
        savedImage.setImageBitmap(BitmapLoader.loadFromFile(this, new int[]{1440, 1440}, getIntent().getData().getPath()));
    }
}
