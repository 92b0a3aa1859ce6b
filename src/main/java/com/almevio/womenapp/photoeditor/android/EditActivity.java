/*
 * Runs the photo editing screen for an image file given in the launching intent. The image is
 * shown through a GPU filter view inside a square container. Filters, a frame, stickers, text and
 * a local blur can be layered on it. Tool buttons either fill a shared thumbnail list or open a
 * panel and set editMode, and editMode then decides what the menu's action item and the back key
 * do. Stickers are StickerView children of the container, and dispatchTouchEvent routes taps to
 * their handles. Saving captures the whole container as a JPEG, registers it with the media store
 * and opens SaveActivity.
 */
package com.almevio.womenapp.photoeditor.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.almevio.womenapp.photoeditor.android.adapter.ColorAdapter;
import com.almevio.womenapp.photoeditor.android.adapter.ColorPanelAdapter;
import com.almevio.womenapp.photoeditor.android.adapter.FontAdapter;
import com.almevio.womenapp.photoeditor.android.adapter.ThumbnailAdapter;
import com.almevio.womenapp.photoeditor.android.common.DisplayUtils;
import com.almevio.womenapp.photoeditor.android.common.PassThroughFilter;
import com.almevio.womenapp.photoeditor.android.common.StickerView;
import com.almevio.womenapp.photoeditor.android.common.ViewPositionUtils;
import com.almevio.womenapp.photoeditor.android.imaging.BitmapLoader;
import com.almevio.womenapp.photoeditor.android.imaging.BitmapUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import image.processing.blur.BlurHelper;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

import me.grantland.widget.AutofitTextView;

/**
 * Holds all editing state in fields shared by the listeners, so a tool's panel, the menu and the
 * back key all work on the same levels, tags and stickers.
 */
public class EditActivity extends BaseActivity {

    /**
     * Tinted in onCreate with the toolbar widget colour. The action item shows doneIcon while a
     * text, blur or adjust panel is open and saveIcon otherwise.
     */
    private Drawable doneIcon;
    private Drawable saveIcon;
    /**
     * False while a BlurTask runs. moveBlurSpot starts a pass only when this is true, so touches
     * that arrive during a pass are dropped.
     */
    private boolean blurReady;
    /**
     * Chooses between the loader item and the save item in onPrepareOptionsMenu. It starts true
     * and setupToolbar clears it during onCreate.
     */
    private boolean showLoader = true;
    private boolean saveRequested;
    /**
     * Set during ACTION_DOWN when the touch lands on a sticker or one of its handles. ACTION_UP
     * reads it to decide whether to unfocus every sticker.
     */
    private boolean touchOnSticker;
    /**
     * Works with lastTapTime to record a first tap on a sticker's content, so that a second tap
     * within 300 ms counts as a double tap. The pair is shared by all stickers.
     */
    private boolean doubleTapPending = false;
    private int toolbarHeight;
    private int toolbarColor;
    private int toolbarWidgetColor;
    /**
     * Blur spot in blurImage coordinates: first the touch point, then, after moveBlurSpot, the
     * mask's top-left corner.
     */
    private int touchX;
    private int touchY;
    /**
     * Adjustment levels stored as slider positions. Exposure and temperature use 6 as neutral and
     * the others use 0. applyFilters adds a filter only for a level away from neutral.
     */
    private int contrast = 0;
    private int exposure = 6;
    /**
     * Levels as last confirmed with the action item in adjust mode. Cancelling or pressing back
     * copies them back into the live levels.
     */
    private int savedContrast;
    private int savedExposure = 6;
    private int savedHighlight;
    private int savedShadow;
    private int savedSharpen;
    private int savedTemperature = 6;
    private int savedVignette;
    private int screenWidth;
    /**
     * Which panel is open: 0 none, 1 text editing, 2 blur, 3 adjust. onOptionsItemSelected and
     * onKeyDown branch on it.
     */
    private int editMode;
    private int highlight;
    private int shadow;
    private int sharpen;
    private int temperature = 6;
    /**
     * Adjustment the slider edits: 1 exposure, 2 contrast, 3 sharpen, 4 highlight, 5 shadow, 6
     * temperature, 7 vignette, and 0 for none.
     */
    private int selectedControl;
    private int vignette;
    /**
     * Slider geometry in pixels, computed by setupSeekBar. updateSliderValue uses it to place the
     * value label over the thumb.
     */
    private int itemSpacing;
    private int sliderCenter;
    private int sliderThumbSize;
    private long lastTapTime;
    private GPUImageView gpuImageView;
    private ImageView adjustButton;
    private ImageView blurButton;
    private ImageView captionButton;
    private ImageView contrastButton;
    private ImageView effectButton;
    private ImageView exposureButton;
    private ImageView frameButton;
    private ImageView highlightButton;
    private ImageView shadowButton;
    private ImageView sharpenButton;
    private ImageView stickerButton;
    private ImageView temperatureButton;
    private ImageView textButton;
    private ImageView frameImage;
    private ImageView alignButton;
    private ImageView circleButton;
    private ImageView previewImage;
    private ImageView blurImage;
    private ImageView vignetteButton;
    private LinearLayout changeLayout;
    private LinearLayout controlLayout;
    /**
     * Asset path of the chosen lookup effect. A path containing thumb_effect_00000 means no lookup
     * filter is added.
     */
    private String effectName = "thumb_effect_00000";
    private String fontName;
    private String savedPath;
    private RelativeLayout photoContainer;
    private RelativeLayout sliderLayout;
    private RelativeLayout blurLayout;
    private RelativeLayout textLayout;
    private RecyclerView selectRecycler;
    private ThumbnailAdapter thumbnailAdapter;
    private ColorPanelAdapter colorAdapter;
    private RecyclerView textRecycler;
    /**
     * Shared by the caption, effect, frame and jewellery loaders. Each call replaces it with the
     * new folder's prefixed paths.
     */
    private String[] assetNames;
    private String[] fontNames;
    private EditText textInput;
    /**
     * Hex colours offered by both the text colour list and the sticker colour panel. Each is
     * passed through Color.parseColor when picked.
     */
    private String[] colors = new String[]{"#ffffff", "#000000", "#e60012", "#499157",
            "#f44444", "#d38f23", "#0099cc", "#f9d1fa", "#c3e2cc", "#50e3c2", "#f24c4c",
            "#ffa0f5", "#3ebde0", "#f8d9f7", "#e3ac55", "#00cc9e", "#cc5200", "#8b00cc",
            "#cc008b", "#a3cc00"};
    /**
     * Live preview of the text being edited. When editing is confirmed it is rendered to a bitmap,
     * which becomes the sticker image.
     */
    private AutofitTextView overlayText;
    /**
     * Style of the text being edited. updateTextStyle keeps it, and it is copied onto the sticker
     * when editing is confirmed.
     */
    private String textContent;
    private String textColor;
    private String toolbarTitle;
    private TextView valueView;
    private TextView titleView;
    /**
     * Menu action item that acts as save in mode 0 and as done in modes 1 to 3. It is assigned in
     * onCreateOptionsMenu, so handlers that change its icon rely on the menu already existing.
     */
    private MenuItem cropMenuItem;
    /**
     * Image loaded from the intent, never wider than the screen. Every blur pass starts from it.
     */
    private Bitmap sourceBitmap;
    private SeekBar seekBar;
    /**
     * Square blur mask, two fifths of the screen width on each side.
     */
    private Bitmap maskBitmap;
    /**
     * Result of the latest blur pass, or null when none has run since the blur tool opened.
     * Confirming in blur mode applies it only when it is non-null.
     */
    private Bitmap blurredBitmap;

    /**
     * Adds a StickerView over the image for a caption asset. The full image is loaded from the
     * thumbnail path with thumb_ removed, within 720x720 bounds. It is then scaled so its longer
     * side is half the screen width. Example: screenWidth 1080 and a 400x200 asset give 540 by
     * 200*540/400 = 270.
     */
    private void addTextSticker(String thumbPath) {
        StickerView stickerView = new StickerView(this, true);
        // The sticker fills the container's width, and its top and bottom are aligned with the
        // image view, so its touch coordinates share the container's frame.
        RelativeLayout.LayoutParams params_stickerView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params_stickerView.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        params_stickerView.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        photoContainer.addView(stickerView, params_stickerView);
        Bitmap localImage = BitmapLoader.loadFromAssets(this, new int[]{720, 720}, thumbPath.replace("thumb_", ""));

        // Landscape and square images get a fixed width of half the screen, and portrait images a
        // fixed height. screenWidth / 2 is integer division done first, so an odd width rounds
        // down.
        if (localImage.getWidth() >= localImage.getHeight()) {
            localImage = BitmapUtils.scale(localImage, screenWidth / 2, localImage.getHeight() * (screenWidth / 2) / localImage.getWidth());
        } else {
            localImage = BitmapUtils.scale(localImage, localImage.getWidth() * (screenWidth / 2) / localImage.getHeight(), screenWidth / 2);
        }

        stickerView.setBitmap(localImage, true);
        // The tag keeps the asset path. Text stickers made from typed text use the tag text
        // instead.
        stickerView.setTag(thumbPath);
    }

    /**
     * Shows the chosen frame image in the overlay above the photo. The frame_00001 entry clears
     * the overlay instead. Each call replaces the bitmap, so only one frame shows at a time.
     */
    private void addFrameView(String thumbPath) {
        if (thumbPath.contains("frame_00001")) {
            frameImage.setImageBitmap(null);
        } else {
            // The full frame asset is the thumbnail path without thumb_, loaded within 1440x1440
            // bounds.
            Bitmap frameBitmap = BitmapLoader.loadFromAssets(this, new int[]{1440, 1440}, thumbPath.replace("thumb_", ""));
            frameImage.setImageBitmap(frameBitmap);
        }
    }

    /**
     * Registers a saved JPEG with the media store by its file path so galleries can list it.
     * saveImage catches and logs any failure here, and the written file remains.
     */
    private void insertImageIntoGallery(String imagePath) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, imagePath);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        ContentResolver resolver = getContentResolver();
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Adds a StickerView for a snap asset. The listed path is loaded unchanged within 512x512
     * bounds and scaled so its longer side is half the screen width.
     */
    private void addSnapSticker(String thumbPath) {
        StickerView stickerView = new StickerView(this, false);
        RelativeLayout.LayoutParams params_stickerView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params_stickerView.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        params_stickerView.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        photoContainer.addView(stickerView, params_stickerView);
        Bitmap stickerBitmap = BitmapLoader.loadFromAssets(this, new int[]{512, 512}, thumbPath);

        if (stickerBitmap.getWidth() >= stickerBitmap.getHeight()) {
            stickerBitmap = BitmapUtils.scale(stickerBitmap, screenWidth / 2, stickerBitmap.getHeight() * (screenWidth / 2) / stickerBitmap.getWidth());
        } else {
            stickerBitmap = BitmapUtils.scale(stickerBitmap, stickerBitmap.getWidth() * (screenWidth / 2) / stickerBitmap.getHeight(), screenWidth / 2);
        }

        stickerView.setBitmap(stickerBitmap, true);
        stickerView.setTag(thumbPath);
    }

    /**
     * Adds a StickerView for a sticker asset, loading the listed path unchanged within 512x512
     * bounds. Scaling keeps the aspect ratio: a 300x600 image on a 1080 px screen becomes
     * 300*540/600 = 270 by 540.
     */
    private void addStickerView(String thumbPath) {
        StickerView stickerView = new StickerView(this, false);
        RelativeLayout.LayoutParams params_stickerView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params_stickerView.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        params_stickerView.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        photoContainer.addView(stickerView, params_stickerView);
        Bitmap localImage = BitmapLoader.loadFromAssets(this, new int[]{512, 512}, thumbPath);

        if (localImage.getWidth() >= localImage.getHeight()) {
            localImage = BitmapUtils.scale(localImage, screenWidth / 2, localImage.getHeight() * (screenWidth / 2) / localImage.getWidth());
        } else {
            localImage = BitmapUtils.scale(localImage, localImage.getWidth() * (screenWidth / 2) / localImage.getHeight(), screenWidth / 2);
        }

        stickerView.setBitmap(localImage, true);
        stickerView.setTag(thumbPath);
    }

    /**
     * Adds a new text sticker that holds the rendered text bitmap. The text, colour, font,
     * alignment and shadow tags are stored on the sticker, so dispatchTouchEvent can restore them
     * when the sticker is opened for editing again.
     */
    private void addTextOverlay(Bitmap localImage) {

        StickerView stickerView = new StickerView(this, true);

        RelativeLayout.LayoutParams params_stickerView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params_stickerView.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        params_stickerView.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        photoContainer.addView(stickerView, params_stickerView);

        stickerView.setBitmap(localImage, true);
        stickerView.setTag("text");
        stickerView.setColor(textColor);
        stickerView.setFont(fontName);
        stickerView.setText(textContent);

        // The button tags are Integers set by the text editor. Alignment is 1 centre, 2 left, 3
        // right. Shadow is 0 off, 1 on.
        stickerView.setAlign((Integer) alignButton.getTag());
        stickerView.setCircle((Integer) circleButton.getTag());
    }

    /**
     * Starts a save when write access is already granted. Otherwise it asks for access with
     * request code 102, and onRequestPermissionsResult calls back here after a grant.
     */
    private void checkStoragePermissionAndSave() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionWithRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.permission_write_storage_rationale), 102);
        } else {
            new SaveTask().execute();
        }
    }

    /**
     * Switches the tool buttons and the photo container on or off together. Panels disable them
     * when they open and re-enable them when they close.
     */
    private void setButtonsClickable(boolean aClickable) {
        frameButton.setClickable(aClickable);
        stickerButton.setClickable(aClickable);
        effectButton.setClickable(aClickable);
        textButton.setClickable(aClickable);
        captionButton.setClickable(aClickable);
        blurButton.setClickable(aClickable);
        adjustButton.setClickable(aClickable);
        photoContainer.setClickable(aClickable);
    }

    /**
     * Hides the soft keyboard using the window token of the focused view. With no focused view,
     * nothing happens.
     */
    private void hideKeyboard() {
        final View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Rebuilds the whole GPU filter chain from the current levels and effect each time it runs, so
     * it can be called after any single change. A filter is added only for a level away from
     * neutral. The order is exposure, contrast, sharpen, highlight and shadow, white balance,
     * vignette, lookup. If no filter is added, a pass-through filter replaces the group. Any
     * exception leaves the previous filter in place.
     */
    private void applyFilters() {
        try {
            Boolean status = false;
            GPUImageFilterGroup baseFilterGroup = new GPUImageFilterGroup();
            if (exposure != 6) {
                status = true;
                GPUImageExposureFilter exposureF = new GPUImageExposureFilter();
                // Works out to 1 - (exposure - 6) * 0.1. Exposure 8 gives 2.0 - 1.2 = 0.8, and
                // exposure 3 gives 1.3.
                exposureF.setExposure(2.0f - (1.0f + ((exposure - 6) * 0.1f)));
                baseFilterGroup.addFilter(exposureF);
            }
            if (contrast != 0) {
                status = true;
                GPUImageContrastFilter contrastF = new GPUImageContrastFilter();
                // Contrast 5 gives 1.5. Zero is skipped above, since it would give 1.0.
                contrastF.setContrast(1.0f + (contrast * 0.1f));
                baseFilterGroup.addFilter(contrastF);
            }
            if (sharpen != 0) {
                status = true;
                GPUImageSharpenFilter sharpenF = new GPUImageSharpenFilter();
                // Sharpen 3 gives a sharpness of 0.3.
                sharpenF.setSharpness(sharpen * 0.1f);
                baseFilterGroup.addFilter(sharpenF);
            }
            // One filter carries both values, so it is added when either is set. Highlight 5 gives
            // 1 - 0.4 = 0.6 for highlights, and shadow 5 gives 0.4 for shadows.
            if (highlight != 0 || shadow != 0) {
                status = true;
                GPUImageHighlightShadowFilter shadowHighlight = new GPUImageHighlightShadowFilter();
                shadowHighlight.setHighlights(1.0f - (highlight * 0.08f));
                shadowHighlight.setShadows(shadow * 0.08f);
                baseFilterGroup.addFilter(shadowHighlight);
            }

            if (temperature != 6) {
                status = true;
                int tempK = 5000;
                // Below neutral each step takes 200 K from 5000, and above it each step adds 400
                // K. Level 3 gives 4400, level 0 gives 3800, and level 12 gives 7400.
                if (temperature < 6) {
                    tempK = tempK + (temperature - 6) * 200;
                } else {
                    tempK = tempK + (temperature - 6) * 400;
                }

                GPUImageWhiteBalanceFilter whiteBalanceF = new GPUImageWhiteBalanceFilter();
                whiteBalanceF.setTemperature(tempK);
                baseFilterGroup.addFilter(whiteBalanceF);
            }

            if (vignette != 0) {
                status = true;
                PointF centerPoint = new PointF();
                centerPoint.x = 0.5f;
                centerPoint.y = 0.5f;

                // The vignette is centred on the image, coloured black, starts at 0.3 and ends at
                // 1 - 0.01 * vignette. Vignette 10 ends at 0.9.
                GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter(centerPoint,
                        new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 1.0f - (0.01f * vignette));
                baseFilterGroup.addFilter(vignetteFilter);
            }

            if (!effectName.contains("thumb_effect_00000")) {
                status = true;
                GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
                // The lookup image is loaded from the effect path without thumb_, within 512x512
                // bounds, on every rebuild.
                Bitmap lutSource = BitmapLoader.loadFromAssets(this, new int[]{512, 512}, effectName.replace("thumb_", ""));
                lutFilter.setBitmap(lutSource);
                baseFilterGroup.addFilter(lutFilter);
            }

            // requestRender asks the GPU view to draw again with the new filter.
            if (status) {
                gpuImageView.setFilter(baseFilterGroup);
                gpuImageView.requestRender();
            } else {
                gpuImageView.setFilter(new PassThroughFilter());
                gpuImageView.requestRender();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills the shared list with every file under the texts asset folder, each prefixed with the
     * folder so it can be loaded and matched later. It then attaches the click handler to the new
     * adapter.
     */
    private void loadCaptionAssets() {

        try {
            assetNames = getAssets().list("texts");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (assetNames != null) {

            for (int i = 0; i < assetNames.length; i++) {
                assetNames[i] = "texts/" + assetNames[i];
            }

            thumbnailAdapter = new ThumbnailAdapter(assetNames, this);
            selectRecycler.setAdapter(thumbnailAdapter);
            setupStickerListener();

        }

    }

    /**
     * Lists the effects folder but keeps only names containing thumb_, so the full lookup images
     * in the same folder are not offered. The kept names get the folder prefix.
     */
    private void loadEffectAssets() {
        try {
            assetNames = getAssets().list("effects");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (assetNames != null) {

            List<String> filteredList = new ArrayList<String>();
            for (String path : assetNames) {
                if (path.contains("thumb_")) {
                    filteredList.add("effects/" + path);
                }
            }

            assetNames = filteredList.toArray(new String[filteredList.size()]);

            thumbnailAdapter = new ThumbnailAdapter(assetNames, this);
            selectRecycler.setAdapter(thumbnailAdapter);
            setupStickerListener();
        }
    }

    /**
     * Lists the font files under fonts in the text panel's list. Picking one passes only the font
     * to updateTextStyle, so the empty colour and text arguments leave those unchanged.
     */
    private void loadFontAssets() {
        try {
            fontNames = getAssets().list("fonts");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (fontNames != null) {

            for (int i = 0; i < fontNames.length; i++) {
                fontNames[i] = "fonts/" + fontNames[i];
            }

            FontAdapter adapter = new FontAdapter(fontNames, this);
            textRecycler.setAdapter(adapter);
            adapter.setOnFontClickListener(new FontAdapter.OnFontClickListener() {

                @Override
                public void onFontClick(View v, String font) {
                    updateTextStyle("", font, "");
                }
            });

        }
    }

    /**
     * Works like loadEffectAssets for the frames folder. Only thumbnail names are listed, and
     * addFrameView derives the full frame path from each one.
     */
    private void loadFrameAssets() {

        try {
            assetNames = getAssets().list("frames");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (assetNames != null) {
            List<String> filteredList = new ArrayList<String>();
            for (String path : assetNames) {
                if (path.contains("thumb_")) {
                    filteredList.add("frames/" + path);
                }
            }

            assetNames = filteredList.toArray(new String[filteredList.size()]);

            thumbnailAdapter = new ThumbnailAdapter(assetNames, this);
            selectRecycler.setAdapter(thumbnailAdapter);
            setupStickerListener();
        }

    }

    /**
     * Sets a 30 dp thumb and draws 13 tick marks across the slider, one per position. It then
     * attaches the listener that stores the level and reapplies filters. Example: screenWidth 1080
     * and a 90 px thumb give 30 px ticks at top 120. Spacing is (1080 - 180) / 12 = 75, so ticks
     * sit at left 75, 150 and so on up to 975.
     */
    private void setupSeekBar() {
        try {
            Bitmap rawBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.slidersmall);
            sliderThumbSize = DisplayUtils.dpToPx(this, 30.0f);
            seekBar.setThumb(new BitmapDrawable(getResources(), BitmapUtils.scale(rawBitmap, sliderThumbSize, sliderThumbSize)));

            int lineSize = sliderThumbSize / 3;
            int top = sliderThumbSize + (sliderThumbSize / 3);
            int left = sliderThumbSize - (lineSize / 2);
            // Position 6 sits at sliderCenter, and updateSliderValue offsets the label from there.
            sliderCenter = screenWidth / 2;
            itemSpacing = (screenWidth - (sliderThumbSize * 2)) / 12;

            for (int i = 0; i < 13; i++) {

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(lineSize, lineSize);
                params.setMargins(left, top, 0, 0);
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(params);
                imageView.setImageBitmap(rawBitmap);
                sliderLayout.addView(imageView);
                left += itemSpacing;
            }

            // Keeps the bar above the tick images added after it, so it is drawn on top.
            seekBar.bringToFront();

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar aseekBar, int progress, boolean fromUser) {

                    // Only user drags move the label here. updateSliderValue calls setProgress
                    // itself, and that call reports fromUser as false, so there is no recursion.
                    if (fromUser) {
                        updateSliderValue(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar aseekBar) {
                }

                @Override
                //when user finishes changing slider
                public void onStopTrackingTouch(SeekBar aseekBar) {

                    // Levels are stored and filters rebuilt only when a drag ends, so each drag
                    // causes one render rather than one per step.
                    if (selectedControl == 1) {
                        exposure = aseekBar.getProgress();
                    } else if (selectedControl == 2) {
                        contrast = aseekBar.getProgress();
                    } else if (selectedControl == 3) {
                        sharpen = aseekBar.getProgress();
                    } else if (selectedControl == 4) {
                        highlight = aseekBar.getProgress();
                    } else if (selectedControl == 5) {
                        shadow = aseekBar.getProgress();
                    } else if (selectedControl == 6) {
                        temperature = aseekBar.getProgress();
                    } else if (selectedControl == 7) {
                        vignette = aseekBar.getProgress();
                    }

                    updateSliderValue(aseekBar.getProgress());
                    applyFilters();
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Applies each non-empty argument to the preview and stores it for the sticker; an empty
     * string leaves that property as it is. A font is a path inside assets. Setting content also
     * fills the input field, whose watcher writes the same text to the preview again.
     */
    private void updateTextStyle(String color, String font, String content) {

        if (!content.equals("")) {
            overlayText.setText(content);
            textInput.setText(content);
            textContent = content;
        }

        if (!color.equals("")) {
            // Color.parseColor reads the #rrggbb strings from the palette.
            overlayText.setTextColor(Color.parseColor(color));
            textColor = color;
        }

        if (!font.equals("")) {
            Typeface tf = Typeface.createFromAsset(this.getAssets(), font);
            overlayText.setTypeface(tf);
            fontName = font;
        }
    }

    /**
     * Lists every file in the jewellerys folder, prefixed with the folder, for the sticker tool.
     * setupStickerListener then picks addStickerView or addSnapSticker from each file name.
     */
    private void loadJewelleryAssets() {
        try {
            assetNames = getAssets().list("jewellerys");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (assetNames != null) {
            for (int i = 0; i < assetNames.length; i++) {
                assetNames[i] = "jewellerys/" + assetNames[i];
            }

            thumbnailAdapter = new ThumbnailAdapter(assetNames, this);
            selectRecycler.setAdapter(thumbnailAdapter);
            setupStickerListener();
        }
    }

    /**
     * Chooses where saved photos go. On mounted external storage it is a subfolder of Pictures.
     * Otherwise it is the same subfolder name under the app's internal files directory.
     */
    private String getSaveDirectory() {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            try {
                return Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator +
                        ViewPositionUtils.saveFolder;
            } catch (Exception e) {
                return Environment.getExternalStorageDirectory() + File.separator +
                        ViewPositionUtils.saveFolder;
            }
        } else {
            return getFilesDir() + File.separator +
                    ViewPositionUtils.saveFolder;
        }

    }

    /**
     * Turns the touch point into the mask's top-left corner so the mask is centred on the finger,
     * clamps it to the image, and starts a BlurTask. With a 432 px mask, a touch at (600, 300)
     * gives (384, 84), and a touch at (100, 50) gives negative values that are clamped to (0, 0).
     * Touch values of -1, or a pass still running, skip the call.
     */
    private void moveBlurSpot() {
        if (touchX != -1 && touchY != -1 && blurReady) {
            touchX = touchX - (maskBitmap.getWidth() / 2);
            touchY = touchY - (maskBitmap.getHeight() / 2);
            if (touchX < 0) {
                touchX = 0;
            }
            if (touchY < 0) {
                touchY = 0;
            }
            // A corner past the image's right or bottom edge is pulled back to 10 px inside that
            // edge.
            if (touchX > sourceBitmap.getWidth()) {
                touchX = sourceBitmap.getWidth() - 10;
            }
            if (touchY > sourceBitmap.getHeight()) {
                touchY = sourceBitmap.getHeight() - 10;
            }
            new BlurTask(touchX, touchY).execute();
        }
    }

    /**
     * Clears the edit flag on every sticker. It runs when text editing is cancelled, confirmed
     * with empty text, or left with the back key.
     */
    private void deselectAllStickers() {
        for (int i = 0; i < photoContainer.getChildCount(); i++) {
            try {
                if (photoContainer.getChildAt(i) instanceof StickerView) {
                    ((StickerView) photoContainer.getChildAt(i)).setEdit(false);
                }
            } catch (Exception e) {
                Log.i("Photos to Collage", e.getMessage());
            }
        }
    }

    /**
     * Makes every sticker unfocusable. Focusability marks the active sticker: dispatchTouchEvent
     * answers a sticker's handles only while it is focusable, and the colour panel recolours a
     * focusable one.
     */
    private void unfocusAllStickers() {
        for (int i = 0; i < photoContainer.getChildCount(); i++) {
            try {
                if (photoContainer.getChildAt(i) instanceof StickerView) {
                    photoContainer.getChildAt(i).setFocusable(false);
                }
            } catch (Exception e) {
                Log.i("Photos to Collage", e.getMessage());
            }
        }
    }

    /**
     * Captures the container as shown, with the filtered photo, frame and stickers, as a JPEG at
     * quality 100. It returns the file path, or an empty string on any failure. The file name is
     * the eight-digit date, then the current milliseconds, then .jpg.
     */
    private String saveImage() {
        try {
            // The GPU view's output is copied into the plain image view first, so the container's
            // drawing cache includes the filtered pixels. The copy is cleared again after the file
            // is written.
            previewImage.setImageBitmap(gpuImageView.getGPUImage().getBitmapWithFilterApplied());
            photoContainer.setDrawingCacheEnabled(true);
            photoContainer.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            // The drawing cache has to be enabled before this call. It is disabled again only
            // after a successful write.
            Bitmap bitmap = photoContainer.getDrawingCache();

            String currentDateandTime = new SimpleDateFormat("yyyyMMdd").format(new Date());
            String timestamp = String.valueOf(System.currentTimeMillis());
            String fileName = currentDateandTime + timestamp + ".jpg";
            File dir = new File(getSaveDirectory());
            // Stays empty unless the file is written, so a failed write returns an empty path.
            String path = "";

            // mkdirs creates Pictures and the subfolder as needed. If the directory still does not
            // exist, the write below throws and the empty path is returned.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The JPEG is encoded into memory first and then written in one call.
                // try-with-resources closes the stream.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                File file = new File(dir.getAbsolutePath() + File.separator + fileName);
                file.createNewFile();
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    fileOutputStream.write(bytes.toByteArray());
                    fileOutputStream.flush();
                }
                path = dir.getAbsolutePath() + File.separator + fileName;

                try {
                    insertImageIntoGallery(path);
                } catch (Exception e) {
                    Log.i("Photos to Collage", e.getMessage());
                }

                photoContainer.setDrawingCacheEnabled(false);
                previewImage.setImageBitmap(null);
            } catch (Exception e) {
                Log.i("Photos to Collage", e.getMessage());
            }

            return path;

        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Cycles the align button tag and the preview gravity: centre (1), then left (2), then right
     * (3), then back to centre. The tag holds the state that addTextOverlay copies onto the
     * sticker.
     */
    private void toggleTextAlign() {
        if (alignButton.getTag().equals(1)) {
            overlayText.setGravity(Gravity.LEFT);
            alignButton.setImageResource(R.drawable.icalignleft);
            alignButton.setTag(2);
        } else if (alignButton.getTag().equals(2)) {
            overlayText.setGravity(Gravity.RIGHT);
            alignButton.setImageResource(R.drawable.icalignright);
            alignButton.setTag(3);
        } else if (alignButton.getTag().equals(3)) {
            overlayText.setGravity(Gravity.CENTER);
            alignButton.setImageResource(R.drawable.iccentertextalignment);
            alignButton.setTag(1);
        }
    }

    /**
     * Shows the name of the selected adjustment in the toolbar title. selectedControl 0 leaves the
     * title unchanged.
     */
    private void updateSliderLabel() {
        try {
            if (selectedControl == 1) {
                titleView.setText(getResources().getString(R.string.editexposure));
            } else if (selectedControl == 2) {
                titleView.setText(getResources().getString(R.string.editcontrast));
            } else if (selectedControl == 3) {
                titleView.setText(getResources().getString(R.string.editsharpen));
            } else if (selectedControl == 4) {
                titleView.setText(getResources().getString(R.string.edithightlightsave));
            } else if (selectedControl == 5) {
                titleView.setText(getResources().getString(R.string.editshadowsave));
            } else if (selectedControl == 6) {
                titleView.setText(getResources().getString(R.string.edittemperature));
            } else if (selectedControl == 7) {
                titleView.setText(getResources().getString(R.string.editvignette));
            }
        } catch (Exception e) {

        } catch (OutOfMemoryError e) {

        }

    }

    /**
     * Toggles the shadow tag between 0 and 1. When on, the preview gets a white shadow offset 4 px
     * right and down with radius 1.6. When off, a zero-radius shadow removes it.
     */
    private void toggleCircle() {
        if (circleButton.getTag().equals(0)) {
            circleButton.setImageResource(R.drawable.iccirclepressed);
            circleButton.setTag(1);
            overlayText.setShadowLayer(1.6f, 4, 4, Color.WHITE);
        } else if (circleButton.getTag().equals(1)) {
            circleButton.setTag(0);
            circleButton.setImageResource(R.drawable.iccircle);
            overlayText.setShadowLayer(0f, 0, 0, Color.WHITE);
        }
    }

    /**
     * Attaches the click handler to the current thumbnailAdapter, so each loader calls it right
     * after creating a new adapter. Clicks do nothing while the text, blur or adjust panel is
     * open.
     */
    private void setupStickerListener() {

        thumbnailAdapter.setOnItemClickListener(new ThumbnailAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View v, String sticker_path) {
                if (textLayout.getVisibility() == View.GONE && blurLayout.getVisibility() == View.GONE &&
                        changeLayout.getVisibility() == View.GONE) {
                    // The action is chosen by substring in this order, so a path matching several
                    // patterns goes to the first match. Frames replace the overlay; sticker, text
                    // and snap paths add a StickerView; effects rebuild the filter chain.
                    if (sticker_path.contains("thumb_frame_")) {
                        addFrameView(sticker_path);
                    } else if (sticker_path.contains("sticker_")) {
                        addStickerView(sticker_path);
                    } else if (sticker_path.contains("text_")) {
                        addTextSticker(sticker_path);
                    } else if (sticker_path.contains("snap_")) {
                        addSnapSticker(sticker_path);
                    } else if (sticker_path.contains("thumb_effect_")) {
                        effectName = sticker_path;
                        applyFilters();
                    }
                }
            }
        });
    }

    /**
     * Moves the slider to value, writes the label and places it over the thumb. Exposure and
     * temperature show value - 6, so neutral reads 0 and position 4 shows -2. The label's left
     * margin is sliderCenter - sliderThumbSize + (value - 6) * itemSpacing. With centre 540, thumb
     * 90 and spacing 75, value 8 gives 540 - 90 + 150 = 600.
     */
    private void updateSliderValue(int value) {
        try {
            seekBar.setProgress(value);

            if (selectedControl == 1) {
                valueView.setText(String.valueOf(value - 6));
            } else if (selectedControl == 2) {
                valueView.setText(String.valueOf(value));
            } else if (selectedControl == 3) {
                valueView.setText(String.valueOf(value));
            } else if (selectedControl == 4) {
                valueView.setText(String.valueOf(value));
            } else if (selectedControl == 5) {
                valueView.setText(String.valueOf(value));
            } else if (selectedControl == 6) {
                valueView.setText(String.valueOf(value - 6));
            } else if (selectedControl == 7) {
                valueView.setText(String.valueOf(value));
            }

            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) valueView.getLayoutParams();
            params.setMargins(sliderCenter - sliderThumbSize + ((value - 6) * itemSpacing),
                    DisplayUtils.dpToPx(this, 5.0f), 0, 0);
            valueView.setLayoutParams(params);

        } catch (Exception e) {
        }
    }

    /**
     * Styles the toolbar with the colours read from the intent, sets the title font and a tinted
     * close icon for navigation, and installs it as the action bar. It then clears showLoader, so
     * the menu starts with the save item visible.
     */
    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setBackgroundColor(toolbarColor);
        toolbar.setTitleTextColor(toolbarWidgetColor);

        titleView = toolbar.findViewById(R.id.toolbar_title);
        titleView.setTextColor(toolbarWidgetColor);
        titleView.setText(toolbarTitle);

        Typeface tf = Typeface.createFromAsset(this.getAssets(), ViewPositionUtils.fontPath);
        titleView.setTypeface(tf);
        // Color buttons inside the Toolbar
        Drawable stateButtonDrawable = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_cross).mutate();
        stateButtonDrawable.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(stateButtonDrawable);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The custom title view replaces the action bar's own title.
            actionBar.setDisplayShowTitleEnabled(false);
        }

        showLoader = false;
    }

    /**
     * Reads toolbar colours and the title from intent extras, falling back to app resources, then
     * builds the toolbar. An empty or missing title is replaced by the editphoto string.
     */
    @SuppressLint("PrivateResource")
    private void setupToolbarFromIntent(Intent aIntent) {

        // 50 dp converted to pixels: 150 at a density of 3.
        toolbarHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

        toolbarColor = aIntent.getIntExtra("com.yalantis.ucrop.ToolbarColor",
                ContextCompat.getColor(this, R.color.appcolor));
        toolbarWidgetColor = aIntent.getIntExtra("com.yalantis.ucrop.UcropToolbarWidgetColor",
                ContextCompat.getColor(this, R.color.ucrop_color_toolbar_widget));
        toolbarTitle = aIntent.getStringExtra("com.yalantis.ucrop.UcropToolbarTitleText");
        toolbarTitle = !TextUtils.isEmpty(toolbarTitle) ? toolbarTitle : getResources().getString(R.string.editphoto);

        setupToolbar();
    }

    /**
     * Builds a new interstitial ad on each call, requests it, and shows it from onAdLoaded, so the
     * ad appears only after a successful load. A failed load or any exception does nothing.
     */
    public void showInterstitialAd(Context mcontext) {
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            final InterstitialAd mInterstitialAd = new InterstitialAd(mcontext);
            mInterstitialAd.setAdUnitId(getString(R.string.ads_inter));
            mInterstitialAd.loadAd(adRequest);
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdLoaded() {
                    mInterstitialAd.show();
                }
            });

        } catch (Exception e) {

        }

    }

    /**
     * Handles sticker hits before normal dispatch, but only while no text, blur or adjust panel is
     * showing. On ACTION_DOWN it converts the touch to container coordinates and scans stickers
     * from the top child down. The first sticker that claims the touch ends the scan. On
     * ACTION_UP, a touch that claimed no sticker unfocuses all stickers. Normal dispatch then
     * always runs.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (textLayout.getVisibility() == View.GONE && blurLayout.getVisibility() == View.GONE &&
                changeLayout.getVisibility() == View.GONE) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchOnSticker = false;
                // Subtracting the container's position from ViewPositionUtils gives the
                // coordinates that the StickerView hit tests use.
                int _x = (int) event.getX() - ViewPositionUtils.getViewX(photoContainer);
                int _y = (int) event.getY() - ViewPositionUtils.getViewY(photoContainer);

                // The last child is drawn on top, so scanning backwards tests the visible sticker
                // first.
                for (int i = photoContainer.getChildCount() - 1; i >= 0; i--) {
                    try {

                        if (photoContainer.getChildAt(i) instanceof StickerView) {
                            StickerView stickerView = (StickerView) photoContainer.getChildAt(i);

                            // Close and flip handles count only on the focused sticker. The scan
                            // stops, and normal dispatch delivers the event.
                            if ((stickerView.hitsCloseButton(_x, _y) && stickerView.isFocusable()) ||
                                    (stickerView.hitsFlipButton(_x, _y) && stickerView.isFocusable())) {
                                touchOnSticker = true;
                                break;
                            }

                            // The edit handle opens the colour panel for stickers without text and
                            // the text editor for text stickers. Scanning stops there.
                            if (stickerView.hitsEditButton(_x, _y) && stickerView.isFocusable()) {
                                touchOnSticker = true;
                                // Empty text means an image sticker, so the shared list switches
                                // to the colour panel. colorAdapter is kept so that ACTION_UP can
                                // tell the panel is showing.
                                if (stickerView.getText().equals("")) {
                                    colorAdapter = new ColorPanelAdapter(colors, this, selectRecycler.getHeight());
                                    selectRecycler.setAdapter(colorAdapter);

                                    colorAdapter.setOnColorPickListener(new ColorPanelAdapter.OnColorPickListener() {
                                        @Override
                                        public void onColorPick(View v, String code) {

                                            // Recolours the first sticker that is focusable and
                                            // for which isTextColorTarget is true, then stops.
                                            // Other stickers keep their colours.
                                            for (int i = 0; i < photoContainer.getChildCount(); i++) {
                                                try {
                                                    if (photoContainer.getChildAt(i) instanceof StickerView) {
                                                        if (((StickerView) photoContainer.getChildAt(i)).isFocusable() &&
                                                                ((StickerView) photoContainer.getChildAt(i)).isTextColorTarget()) {

                                                            ((StickerView) photoContainer.getChildAt(i)).applyColor(Color.parseColor(code));
                                                            break;
                                                        }
                                                    }
                                                } catch (Exception e) {

                                                }
                                            }
                                        }
                                    });
                                } else {
                                    // Opens the text editor preloaded with this sticker's stored
                                    // text, colour, font, alignment and shadow. The preview and
                                    // buttons then match the sticker before the keyboard appears.
                                    titleView.setText(getResources().getString(R.string.edittext));
                                    editMode = 1;
                                    stickerView.setEdit(true);
                                    cropMenuItem.setIcon(doneIcon);
                                    textLayout.setVisibility(View.VISIBLE);
                                    textRecycler.setVisibility(View.GONE);
                                    textInput.setVisibility(View.VISIBLE);

                                    // Restores the sticker's alignment tag and shows the matching
                                    // gravity and icon, using the same 1, 2 and 3 meanings as
                                    // toggleTextAlign.
                                    alignButton.setTag(stickerView.getAlign());
                                    textInput.requestFocus();

                                    if (alignButton.getTag().equals(1)) {
                                        overlayText.setGravity(Gravity.CENTER);
                                        alignButton.setImageResource(R.drawable.iccentertextalignment);
                                    } else if (alignButton.getTag().equals(2)) {
                                        overlayText.setGravity(Gravity.LEFT);
                                        alignButton.setImageResource(R.drawable.icalignleft);
                                    } else if (alignButton.getTag().equals(3)) {
                                        overlayText.setGravity(Gravity.RIGHT);
                                        alignButton.setImageResource(R.drawable.icalignright);
                                    }

                                    circleButton.setTag(stickerView.getCircle());

                                    if (circleButton.getTag().equals(0)) {
                                        circleButton.setImageResource(R.drawable.iccircle);
                                        overlayText.setShadowLayer(0f, 0, 0, Color.WHITE);
                                    } else if (circleButton.getTag().equals(1)) {
                                        circleButton.setImageResource(R.drawable.iccirclepressed);
                                        overlayText.setShadowLayer(1.6f, 4, 4, Color.WHITE);
                                    }

                                    updateTextStyle(stickerView.getColor(), stickerView.getFont(), stickerView.getText());
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
                                }
                                break;
                            }

                            // The move area claims the touch without changing focus.
                            if (stickerView.hitsMoveArea(_x, _y) && stickerView.isFocusable()) {
                                touchOnSticker = true;
                                break;
                            }

                            // A tap inside a sticker's content makes it the only focusable sticker
                            // and brings it to the top of the drawing order.
                            if (stickerView.getContentRect().contains(_x, _y)) {

                                touchOnSticker = true;
                                if (!stickerView.isFocusable()) {
                                    unfocusAllStickers();
                                    stickerView.setFocusable(true);
                                    stickerView.bringToFront();
                                }

                                // a second tap within 300 ms opens the text editor
                                if (doubleTapPending && (System.currentTimeMillis() - lastTapTime) <= 300L) {
                                    doubleTapPending = false;

                                    // Only stickers with text open the editor on a double tap. A
                                    // double tap on an image sticker just clears the pending tap.
                                    if (!stickerView.getText().equals("")) {

                                        titleView.setText(getResources().getString(R.string.edittext));

                                        editMode = 1;
                                        stickerView.setEdit(true);
                                        cropMenuItem.setIcon(doneIcon);

                                        textLayout.setVisibility(View.VISIBLE);
                                        textRecycler.setVisibility(View.GONE);
                                        textInput.setVisibility(View.VISIBLE);

                                        alignButton.setTag(stickerView.getAlign());
                                        textInput.requestFocus();

                                        if (alignButton.getTag().equals(1)) {
                                            overlayText.setGravity(Gravity.CENTER);
                                            alignButton.setImageResource(R.drawable.iccentertextalignment);
                                        } else if (alignButton.getTag().equals(2)) {
                                            overlayText.setGravity(Gravity.LEFT);
                                            alignButton.setImageResource(R.drawable.icalignleft);
                                        } else if (alignButton.getTag().equals(3)) {
                                            overlayText.setGravity(Gravity.RIGHT);
                                            alignButton.setImageResource(R.drawable.icalignright);
                                        }

                                        circleButton.setTag(stickerView.getCircle());

                                        if (circleButton.getTag().equals(0)) {
                                            circleButton.setImageResource(R.drawable.iccircle);
                                            overlayText.setShadowLayer(0f, 0, 0, Color.WHITE);
                                        } else if (circleButton.getTag().equals(1)) {
                                            circleButton.setImageResource(R.drawable.iccirclepressed);
                                            overlayText.setShadowLayer(1.6f, 4, 4, Color.WHITE);
                                        }

                                        updateTextStyle(stickerView.getColor(), stickerView.getFont(), stickerView.getText());
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);

                                    }
                                    break;
                                }

                                // First tap: it is remembered so that a second tap within 300 ms
                                // counts as a double tap.
                                doubleTapPending = true;
                                lastTapTime = System.currentTimeMillis();
                                break;

                            }

                        }

                    } catch (Exception e) {
                        Log.i("Photos to Collage", e.getMessage());
                    }
                }
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {

                // A band that spans the shared list's vertical extent across the full screen
                // width.
                Rect rect = new Rect(0, selectRecycler.getTop(), screenWidth, selectRecycler.getTop() + selectRecycler.getHeight());
                if (!touchOnSticker) {
                    // Stickers stay focused when a touch ends on the colour panel, so the picked
                    // colour still reaches the active sticker.
                    if (!(selectRecycler.getAdapter() == colorAdapter) || !rect.contains((int) event.getX(), (int) event.getY())) {
                        unfocusAllStickers();
                    }
                }
            }

        }

        try {
            // Exceptions from normal dispatch are swallowed and reported as unhandled.
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Loads the source image, wires every tool button and panel, and ends by showing the effect
     * thumbnails. The intent must carry a file Uri in its data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        Intent intent = getIntent();
        setupToolbarFromIntent(intent);

        saveRequested = false;

        screenWidth = DisplayUtils.getScreenWidth(this);

        // The source image is loaded with 1440x1440 requested bounds. If it cannot be loaded, the
        // screen shows a message and closes.
        sourceBitmap = BitmapLoader.loadFromFile(this, new int[]{1440, 1440}, new File(intent.getData().getPath()).getAbsolutePath());

        if (sourceBitmap == null) {
            try {
                Toast.makeText(this, "Couldn't handle this image, It has large size!", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
            return;
        }

        // A 1440x1080 image on a 1080 px screen becomes 1080 by 1080*1080/1440 = 810. Images no
        // wider than the screen keep their size.
        if (sourceBitmap.getWidth() > screenWidth) {
            sourceBitmap = BitmapUtils.scale(sourceBitmap, screenWidth, sourceBitmap.getHeight() * screenWidth / sourceBitmap.getWidth());
        }

        doneIcon = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_done).mutate();
        doneIcon.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);

        saveIcon = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_save).mutate();
        saveIcon.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);

        photoContainer = findViewById(R.id.rlphoto);
        // The container is a screen-width square centred in its parent. Stickers, the frame and
        // the blur overlay are all sized against it.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, screenWidth);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        photoContainer.setLayoutParams(params);

        gpuImageView = findViewById(R.id.gpuview);
        gpuImageView.setImage(sourceBitmap);

        previewImage = findViewById(R.id.ivphoto);
        // The mask is loaded within 300x300 bounds, then scaled to a square two fifths of the
        // screen width: 432 px on a 1080 px screen.
        maskBitmap = BitmapLoader.loadFromResource(this, new int[]{300, 300}, R.drawable.mask);
        maskBitmap = BitmapUtils.scale(maskBitmap, screenWidth * 2 / 5, screenWidth * 2 / 5);
        blurReady = true;

        selectRecycler = findViewById(R.id.rvselect);
        frameImage = findViewById(R.id.ivframe);

        selectRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        frameButton = findViewById(R.id.icframe);
        frameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedTool(3);
                titleView.setText(getResources().getString(R.string.frames));

                loadFrameAssets();
            }
        });

        adjustButton = findViewById(R.id.icadjust);
        adjustButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens adjust mode with exposure selected. No snapshot is taken here, so the
                // levels from the last confirm serve as the cancel point.
                setSelectedTool(2);
                editMode = 3;
                selectedControl = 1;
                updateSliderValue(exposure);
                updateSliderLabel();
                changeLayout.setVisibility(View.VISIBLE);
                sliderLayout.setVisibility(View.VISIBLE);

                cropMenuItem.setIcon(doneIcon);
                setButtonsClickable(false);
            }
        });

        effectButton = findViewById(R.id.iceffect);
        effectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setSelectedTool(1);

                // selectedControl 0 means no adjustment is targeted by the slider.
                selectedControl = 0;
                titleView.setText(getResources().getString(R.string.effects));
                loadEffectAssets();
            }
        });

        stickerButton = findViewById(R.id.icjewellerys);
        stickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setSelectedTool(4);

                titleView.setText(getResources().getString(R.string.stickers));
                loadJewelleryAssets();
            }
        });

        captionButton = findViewById(R.id.icabc);
        captionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setSelectedTool(5);

                titleView.setText(getResources().getString(R.string.captions));
                loadCaptionAssets();
            }
        });

        textButton = findViewById(R.id.ictext);
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For new text, the preview is reset, alignment set to centre and shadow to off.
                // White and the Comfortaa-Regular font become the defaults before the keyboard is
                // shown.
                editMode = 1;
                titleView.setText(getResources().getString(R.string.addtext));

                textLayout.setVisibility(View.VISIBLE);
                textRecycler.setVisibility(View.GONE);
                textInput.setVisibility(View.VISIBLE);

                textInput.requestFocus();
                overlayText.setText("");
                textInput.setText("");
                alignButton.setTag(1);

                alignButton.setImageResource(R.drawable.iccentertextalignment);
                circleButton.setTag(0);
                circleButton.setImageResource(R.drawable.iccircle);
                overlayText.setShadowLayer(0f, 0, 0, Color.WHITE);
                setButtonsClickable(false);
                updateTextStyle("#ffffff", "fonts/Comfortaa-Regular.ttf", "");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);

                cropMenuItem.setIcon(doneIcon);

            }
        });

        blurButton = findViewById(R.id.icblur);
        blurButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // blurredBitmap is cleared, so confirming without touching the image leaves the
                // photo unchanged. The blur view gets the container's size and screen position, so
                // its touch coordinates line up with the image.
                editMode = 2;
                blurredBitmap = null;
                titleView.setText(getResources().getString(R.string.blurphoto));

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(photoContainer.getWidth(), photoContainer.getHeight());
                params.setMargins(ViewPositionUtils.getViewX(photoContainer), ViewPositionUtils.getViewY(photoContainer), 0, 0);
                blurImage.setLayoutParams(params);
                blurLayout.setVisibility(View.VISIBLE);
                blurImage.setVisibility(View.VISIBLE);

                // The overlay starts from the unblurred source, which is also where every blur
                // pass starts.
                blurImage.setImageBitmap(sourceBitmap);
                setButtonsClickable(false);
                cropMenuItem.setIcon(doneIcon);
            }
        });


        textLayout = findViewById(R.id.rltext);
        textRecycler = findViewById(R.id.rvtext);
        overlayText = findViewById(R.id.afltext);
        textInput = findViewById(R.id.edtext);
        ImageView toggleInput = findViewById(R.id.ivchangetext);
        toggleInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                textRecycler.setVisibility(View.GONE);
                textInput.setVisibility(View.VISIBLE);
                textInput.requestFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf");
        textInput.setTypeface(tf);
        // Mirrors every change in the input field into the preview text.
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                overlayText.setText(s.toString());
            }
        });

        ImageView toggleFont = findViewById(R.id.ivchangefont);
        toggleFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textRecycler.setVisibility(View.VISIBLE);
                textInput.setVisibility(View.GONE);

                hideKeyboard();

                // A new horizontal layout manager is set each time, before the font adapter
                // replaces the list.
                textRecycler.setLayoutManager(new LinearLayoutManager(
                        EditActivity.this, LinearLayoutManager.HORIZONTAL, false));
                loadFontAssets();
            }
        });
        ImageView toggleColor = findViewById(R.id.ivchangecolor);
        toggleColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textRecycler.setVisibility(View.VISIBLE);
                textInput.setVisibility(View.GONE);
                hideKeyboard();

                textRecycler.setLayoutManager(new LinearLayoutManager(
                        EditActivity.this, LinearLayoutManager.HORIZONTAL, false));
                // A colour choice changes only the colour, because the empty font and text
                // arguments leave the rest unchanged.
                ColorAdapter adapter = new ColorAdapter(colors, EditActivity.this);
                textRecycler.setAdapter(adapter);

                adapter.setOnColorClickListener(new ColorAdapter.OnColorClickListener() {

                    @Override
                    public void onColorClick(View v, String code) {

                        updateTextStyle(code, "", "");
                    }

                });

            }
        });

        alignButton = findViewById(R.id.ivalign);
        alignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTextAlign();
            }
        });

        circleButton = findViewById(R.id.ivcircle);
        circleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCircle();
            }
        });

        blurLayout = findViewById(R.id.rlblur);
        blurImage = findViewById(R.id.ivblur);
        // Every touch event on the overlay, including moves, asks for a blur at the finger, and
        // moveBlurSpot drops the request while a pass is running. Returning true keeps the rest of
        // the gesture coming to this listener.
        blurImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setSelectedTool(6);
                touchX = (int) event.getX();
                touchY = (int) event.getY();
                moveBlurSpot();
                return true;
            }
        });

        exposureButton = findViewById(R.id.ivchangeexposure);
        contrastButton = findViewById(R.id.ivchangecontrast);
        sharpenButton = findViewById(R.id.ivchangesharpen);
        temperatureButton = findViewById(R.id.ivchangetemperature);
        highlightButton = findViewById(R.id.ivchangehighlight);
        shadowButton = findViewById(R.id.ivchangeshadow);
        vignetteButton = findViewById(R.id.ivchangevignette);
        controlLayout = findViewById(R.id.llcontrol);
        changeLayout = findViewById(R.id.llchange);
        sliderLayout = findViewById(R.id.rlslider);
        seekBar = findViewById(R.id.sbslider);
        valueView = findViewById(R.id.tvslider);

        // Must run after seekBar, sliderLayout and valueView are found and after screenWidth is
        // set, since it reads all of them.
        setupSeekBar();

        // Each adjustment button selects its control, moves the slider to that control's level and
        // updates the title. Levels change only when a drag ends.
        exposureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedControl = 1;
                updateSliderValue(exposure);
                updateSliderLabel();
            }
        });
        contrastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedControl = 2;
                updateSliderValue(contrast);
                updateSliderLabel();
            }
        });
        sharpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedControl = 3;
                updateSliderValue(sharpen);
                updateSliderLabel();
            }
        });
        highlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedControl = 4;
                updateSliderValue(highlight);
                updateSliderLabel();
            }
        });
        shadowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedControl = 5;
                updateSliderValue(shadow);
                updateSliderLabel();
            }
        });

        temperatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedControl = 6;
                updateSliderValue(temperature);
                updateSliderLabel();
            }
        });
        vignetteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedControl = 7;
                updateSliderValue(vignette);
                updateSliderLabel();
            }
        });

        // Shows the effect thumbnails in the shared list at start, without highlighting any tool.
        loadEffectAssets();
    }

    /**
     * Inflates the loader and save items, tints the loader icon and starts its animation. It keeps
     * the save item as cropMenuItem with the save icon. onPrepareOptionsMenu decides which of the
     * two is visible.
     */
    @SuppressLint("PrivateResource")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ucrop_menu_activity, menu);

        MenuItem loaderMenuItem = menu.findItem(R.id.menu_loader);
        Drawable menuItemLoadIcon = loaderMenuItem.getIcon();

        if (menuItemLoadIcon != null) {
            try {
                menuItemLoadIcon.mutate();
                menuItemLoadIcon.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
                loaderMenuItem.setIcon(menuItemLoadIcon);
            } catch (IllegalStateException e) {
                Log.i("Photos to Collage", e.getMessage());
            }
            ((Animatable) loaderMenuItem.getIcon()).start();
        }

        cropMenuItem = menu.findItem(R.id.menu_crop);
        cropMenuItem.setIcon(saveIcon);

        return true;
    }

    /**
     * Back closes the open panel instead of the screen; only mode 0 finishes the activity. Text
     * mode clears edit marks, blur mode drops the pending blur, and adjust mode restores the last
     * confirmed levels and rebuilds the filters. For these panels super is not called, so the
     * platform's own back handling does not run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (editMode == 0) {
                saveRequested = false;
                finish();
            } else if (editMode == 1) {
                deselectAllStickers();
                editMode = 0;
                textLayout.setVisibility(View.GONE);
                titleView.setText(getResources().getString(R.string.editphoto));
                setButtonsClickable(true);
                cropMenuItem.setIcon(saveIcon);
                return false;
            } else if (editMode == 2) {
                editMode = 0;
                blurLayout.setVisibility(View.GONE);
                blurImage.setVisibility(View.GONE);
                titleView.setText(getResources().getString(R.string.editphoto));
                setButtonsClickable(true);
                cropMenuItem.setIcon(saveIcon);
                return false;
            } else if (editMode == 3) {
                exposure = savedExposure;
                contrast = savedContrast;
                highlight = savedHighlight;
                shadow = savedShadow;
                sharpen = savedSharpen;
                temperature = savedTemperature;
                vignette = savedVignette;

                applyFilters();

                editMode = 0;
                selectedControl = 0;

                controlLayout.setVisibility(View.VISIBLE);
                selectRecycler.setVisibility(View.VISIBLE);
                changeLayout.setVisibility(View.GONE);
                sliderLayout.setVisibility(View.GONE);

                titleView.setText(getResources().getString(R.string.editphoto));
                setButtonsClickable(true);
                cropMenuItem.setIcon(saveIcon);
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * What the action item and home button do depends on editMode. In mode 0 the action item saves
     * and home closes. In modes 1 to 3 either one closes the panel, with the action item
     * confirming and home cancelling. Afterwards the action item shows the save icon again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (editMode == 0) {
            if (item.getItemId() == R.id.menu_crop) {
                saveRequested = true;
                checkStoragePermissionAndSave();
            } else if (item.getItemId() == android.R.id.home) {
                saveRequested = false;
                finish();
            }
        } else if (editMode == 1) {
            if (item.getItemId() == R.id.menu_crop) {
                // The text is read from the preview, which the watcher keeps equal to the input
                // field.
                textContent = overlayText.getText().toString();
                if (!textContent.equals("")) {

                    overlayText.setDrawingCacheEnabled(true);
                    overlayText.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

                    // Renders the preview view to a bitmap through its drawing cache. The bitmap
                    // is taken before the cache is disabled.
                    Bitmap bitmap = Bitmap.createBitmap(overlayText.getDrawingCache());
                    overlayText.setDrawingCacheEnabled(false);

                    // If a sticker is marked as selected it is rewritten in place with the new
                    // text and style. Otherwise a new text sticker is added. Empty text adds
                    // nothing and unmarks the selected sticker.
                    boolean isNewEntry = true;
                    for (int i = 0; i < photoContainer.getChildCount(); i++) {
                        try {

                            if (photoContainer.getChildAt(i) instanceof StickerView) {

                                if (((StickerView) photoContainer.getChildAt(i)).isSelectedSticker()) {
                                    isNewEntry = false;
                                    ((StickerView) photoContainer.getChildAt(i)).setEdit(false);
                                    ((StickerView) photoContainer.getChildAt(i)).setText(textContent);
                                    ((StickerView) photoContainer.getChildAt(i)).setColor(textColor);
                                    ((StickerView) photoContainer.getChildAt(i)).setFont(fontName);

                                    ((StickerView) photoContainer.getChildAt(i)).setAlign((Integer) alignButton.getTag());
                                    ((StickerView) photoContainer.getChildAt(i)).setCircle((Integer) circleButton.getTag());

                                    ((StickerView) photoContainer.getChildAt(i)).setBitmap(bitmap, false);
                                    isNewEntry = false;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Log.i("Photos to Collage", e.getMessage());
                        }
                    }

                    if (isNewEntry) {
                        addTextOverlay(bitmap);
                    }
                } else {
                    deselectAllStickers();
                }
            } else if (item.getItemId() == android.R.id.home) {
                // Cancelling text editing only clears the edit marks, and no sticker is added or
                // changed.
                deselectAllStickers();
            }

            textLayout.setVisibility(View.GONE);
            editMode = 0;
            titleView.setText(getResources().getString(R.string.editphoto));
            setButtonsClickable(true);
            hideKeyboard();
        } else if (editMode == 2) {
            // Confirming swaps the displayed image for the blurred one. sourceBitmap is not
            // changed, so later blur passes still start from the unblurred image.
            if (item.getItemId() == R.id.menu_crop && blurredBitmap != null) {
                gpuImageView.setImage(blurredBitmap);
            }

            blurLayout.setVisibility(View.GONE);
            blurImage.setVisibility(View.GONE);
            editMode = 0;
            titleView.setText(getResources().getString(R.string.editphoto));
            setButtonsClickable(true);

        } else if (editMode == 3) {
            if (item.getItemId() == R.id.menu_crop) {
                // Confirming snapshots the current levels as the new cancel point. Any other item
                // restores the previous snapshot and rebuilds the filters.
                savedExposure = exposure;
                savedContrast = contrast;
                savedHighlight = highlight;
                savedShadow = shadow;
                savedSharpen = sharpen;
                savedTemperature = temperature;
                savedVignette = vignette;
            } else {
                exposure = savedExposure;
                contrast = savedContrast;
                highlight = savedHighlight;
                shadow = savedShadow;
                sharpen = savedSharpen;
                temperature = savedTemperature;
                vignette = savedVignette;
                applyFilters();
            }

            controlLayout.setVisibility(View.VISIBLE);
            selectRecycler.setVisibility(View.VISIBLE);
            changeLayout.setVisibility(View.GONE);
            sliderLayout.setVisibility(View.GONE);

            editMode = 0;
            selectedControl = 0;
            titleView.setText(getResources().getString(R.string.editphoto));
            setButtonsClickable(true);
        }
        cropMenuItem.setIcon(saveIcon);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of the save and loader items is visible, chosen by showLoader.
        menu.findItem(R.id.menu_crop).setVisible(!showLoader);
        menu.findItem(R.id.menu_loader).setVisible(showLoader);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 102, the storage request, is handled here. A grant reruns the check,
        // which now starts the save; a denial does nothing.
        if (requestCode != 102) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkStoragePermissionAndSave();
        }
    }

    /**
     * Highlights one tool icon by switching it to its h variant and resets the other five: 1
     * effects, 2 adjust, 3 frames, 4 stickers, 5 captions, 6 blur. Any other id changes nothing.
     */
    void setSelectedTool(int buttonId) {
        if (buttonId == 1) {
            effectButton.setImageResource(R.drawable.iceffecth);
            adjustButton.setImageResource(R.drawable.icadjust);
            frameButton.setImageResource(R.drawable.icframe);
            stickerButton.setImageResource(R.drawable.icjewellery);
            captionButton.setImageResource(R.drawable.icabc);

            blurButton.setImageResource(R.drawable.icblur);
        } else if (buttonId == 2) {
            effectButton.setImageResource(R.drawable.iceffect);
            adjustButton.setImageResource(R.drawable.icadjusth);
            frameButton.setImageResource(R.drawable.icframe);
            stickerButton.setImageResource(R.drawable.icjewellery);
            captionButton.setImageResource(R.drawable.icabc);

            blurButton.setImageResource(R.drawable.icblur);
        } else if (buttonId == 3) {
            effectButton.setImageResource(R.drawable.iceffect);
            adjustButton.setImageResource(R.drawable.icadjust);
            frameButton.setImageResource(R.drawable.icframeh);
            stickerButton.setImageResource(R.drawable.icjewellery);
            captionButton.setImageResource(R.drawable.icabc);

            blurButton.setImageResource(R.drawable.icblur);
        } else if (buttonId == 4) {
            effectButton.setImageResource(R.drawable.iceffect);
            adjustButton.setImageResource(R.drawable.icadjust);
            frameButton.setImageResource(R.drawable.icframe);
            stickerButton.setImageResource(R.drawable.icjewelleryh);
            captionButton.setImageResource(R.drawable.icabc);

            blurButton.setImageResource(R.drawable.icblur);
        } else if (buttonId == 5) {
            effectButton.setImageResource(R.drawable.iceffect);
            adjustButton.setImageResource(R.drawable.icadjust);
            frameButton.setImageResource(R.drawable.icframe);
            stickerButton.setImageResource(R.drawable.icjewellery);
            captionButton.setImageResource(R.drawable.icabch);

            blurButton.setImageResource(R.drawable.icblur);
        } else if (buttonId == 6) {
            effectButton.setImageResource(R.drawable.iceffect);
            adjustButton.setImageResource(R.drawable.icadjust);
            frameButton.setImageResource(R.drawable.icframe);
            stickerButton.setImageResource(R.drawable.icjewellery);
            captionButton.setImageResource(R.drawable.icabc);

            blurButton.setImageResource(R.drawable.icblurh);
        }
    }

    /**
     * Runs a save. The background step does no work. onPostExecute calls saveImage, then either
     * reports a failure or opens SaveActivity with the file path and requests an interstitial ad.
     */
    class SaveTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // showLoader is true only while a save is running. onPrepareOptionsMenu then shows the
            // loader in place of the save item.
            showLoader = true;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // saveImage reads views and their drawing cache, which belong to the main thread, so
            // it runs in onPostExecute rather than here.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            savedPath = saveImage();
            showLoader = false;

            // An empty path means saveImage failed at some step.
            if (savedPath.equals("")) {
                Toast.makeText(EditActivity.this, "Couldn't save photo, error", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent().setClass(
                        EditActivity.this, SaveActivity.class);
                // The file path is passed as a Uri without a scheme.
                intent.setData(Uri.parse(savedPath));

                startActivity(intent);

                showInterstitialAd(EditActivity.this);

            }
        }
    }

    /**
     * Blurs the photo around one point off the main thread. The mask-shaped piece of the source at
     * the given corner is drawn back, at the same offset, over a blurred version of the whole
     * source. The result goes to blurredBitmap and the overlay. blurReady stays false from start
     * to finish, which keeps passes from overlapping.
     */
    class BlurTask extends AsyncTask<Void, Void, Bitmap> {

        private int blurX;
        private int blurY;

        public BlurTask(int x, int y) {
            blurX = x;
            blurY = y;
        }

        @Override
        protected void onPreExecute() {
            blurReady = false;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            try {
                // The masked piece is recycled after drawing, since only the combined bitmap is
                // kept.
                Bitmap maskedBitmap = BitmapUtils.applyMask(sourceBitmap, maskBitmap, blurX, blurY);
                blurredBitmap = BlurHelper.blur(sourceBitmap, 8);
                Canvas canvas = new Canvas(blurredBitmap);
                canvas.drawBitmap(maskedBitmap, blurX, blurY, new Paint());
                maskedBitmap.recycle();
                return blurredBitmap;
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the overlay is cleared by the null result, and blurReady is set back
                // to true, so the next touch can try again.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            blurImage.setImageBitmap(result);
            blurReady = true;
        }
    }
}
