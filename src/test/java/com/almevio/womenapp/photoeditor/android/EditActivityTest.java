/*
 * Drives EditActivity the way a user would. Each test opens it on a generated JPEG, clicks tool
 * icons, picks list rows, sends touches and menu items, then checks filters, stickers, overlays
 * and saved files. The helpers idle the main looper after each action, so posted work finishes
 * before any assertion. Touches go through the activity in window coordinates, offset by the photo
 * area's origin, so test coordinates are relative to the photo area. The blur and save tests run
 * AsyncTask work inline, so its results are ready as soon as the looper idles.
 */
package com.almevio.womenapp.photoeditor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.almevio.womenapp.photoeditor.android.adapter.ColorPanelAdapter;
import com.almevio.womenapp.photoeditor.android.common.PassThroughFilter;
import com.almevio.womenapp.photoeditor.android.common.StickerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

/**
 * Robolectric runs the activity on the JVM, with shadows standing in for the Android framework.
 */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    /**
     * Gives each test a fresh folder for its generated photo, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EditActivity activity;

    /** Opens a 400x300 checkerboard JPEG, as Android would hand it to the editor. */
    private void start(Intent intent) throws Exception {
        // A checkerboard of 4 px squares: pixel (x, y) is blue when x / 4 + y / 4 is even. So (0,
        // 0) is blue and (4, 0) is yellow.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                photo.setPixel(x, y, (x / 4 + y / 4) % 2 == 0 ? Color.BLUE : Color.YELLOW);
            }
        }
        File file = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps colours close, but JPEG still shifts them a little, which is why
            // pixel checks on saved files use assertNear.
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // setup() runs create, start, resume and makes the activity visible, so its views are laid
        // out before the test reads their sizes.
        activity = Robolectric.buildActivity(EditActivity.class, intent.setData(Uri.fromFile(file))).setup().get();
        idle();
    }

    private void start() throws Exception {
        start(new Intent(Intent.ACTION_EDIT));
    }

    private static void idle() {
        // Runs every message and runnable queued on the main looper, so posted UI work is done
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Taps the item at the position in the list with the given id. */
    private void pick(int listId, int position) {
        // Idles first so the list lays out its rows after an adapter change. Without this,
        // findViewHolderForAdapterPosition can return null.
        idle();
        ((RecyclerView) view(listId)).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private void menu(int itemId) {
        // Simulates choosing an options-menu item. In these tests menu_crop acts as done and
        // android.R.id.home as the toolbar's up button.
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    private GPUImageFilter filter() {
        return ((GPUImageView) view(R.id.gpuview)).getFilter();
    }

    /**
     * Casts the current filter to a group, so it must not be called while a PassThroughFilter is
     * set. It returns null when no filter in the group has the type.
     */
    private <T extends GPUImageFilter> T filterOf(Class<T> type) {
        for (GPUImageFilter filter : ((GPUImageFilterGroup) filter()).getFilters()) {
            if (type.isInstance(filter)) {
                return type.cast(filter);
            }
        }
        return null;
    }

    /** A touch at (x, y) of the photo area, sent to the screen in the window's coordinates. */
    private void touch(int action, float x, float y) {
        // The photo area's origin in the window. Adding it turns photo-area coordinates into the
        // window coordinates that dispatchTouchEvent expects.
        int[] origin = new int[2];
        view(R.id.rlphoto).getLocationInWindow(origin);
        long now = SystemClock.uptimeMillis();
        // Dispatching through the activity runs any handling it does before the views see the
        // event, which is how a tap reaches the right sticker.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, origin[0] + x, origin[1] + y, 0));
        idle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * There is only one ACTION_MOVE, so StickerView applies the whole drag as a single step.
     */
    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    private void back() {
        // Calls onKeyDown directly, so only the activity's own key handling runs.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Counts only StickerView children, in child order. Index 0 is the lowest sticker, and a
     * sticker raised to the top takes the last index.
     */
    private StickerView sticker(int index) {
        RelativeLayout photo = view(R.id.rlphoto);
        int found = 0;
        for (int i = 0; i < photo.getChildCount(); i++) {
            if (photo.getChildAt(i) instanceof StickerView && found++ == index) {
                return (StickerView) photo.getChildAt(i);
            }
        }
        return null;
    }

    private int stickerCount() {
        int count = 0;
        // Relies on sticker returning null past the last sticker.
        while (sticker(count) != null) {
            count++;
        }
        return count;
    }

    private static Bitmap drawn(View view) {
        // Stickers fill the photo area, so pixel coordinates in this bitmap match the photo-area
        // coordinates used for touches.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** JPEG keeps colours only roughly. */
    private static void assertNear(int expected, int actual) {
        // Each channel may differ by up to 15.
        assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
    }

    @Test
    public void opensPhotoInSquareWithTitleAndEffectsAndBackCloses() throws Exception {
        // The title comes from the uCrop toolbar-title extra when one is given.
        start(new Intent(Intent.ACTION_EDIT).putExtra("com.yalantis.ucrop.UcropToolbarTitleText", "My photo"));

        assertEquals("My photo", ((TextView) view(R.id.toolbar_title)).getText().toString());
        View photo = view(R.id.rlphoto);
        // The photo area is square and as wide as Robolectric's default 320 px screen. The 400 by
        // 300 photo comes out 320 wide in the GPU view.
        assertEquals(320, photo.getWidth());
        assertEquals(320, photo.getHeight());
        assertEquals(320, ((GPUImageView) view(R.id.gpuview)).getGPUImage().getBitmapWithFilterApplied().getWidth());
        // The selection list starts filled with three effect rows.
        assertEquals(3, ((RecyclerView) view(R.id.rvselect)).getAdapter().getItemCount());

        back();
        // Back with no tool open finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toolbarCloseButtonClosesScreen() throws Exception {
        start();
        assertEquals("Edit photo", ((TextView) view(R.id.toolbar_title)).getText().toString());
        Toolbar toolbar = view(R.id.toolbar);
        // The toolbar's navigation icon is an ImageButton child, so clicking every ImageButton
        // child presses it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileThatIsNoImageShowsToastAndCloses() throws Exception {
        // An empty file can't be decoded, so the activity shows a toast and finishes during setup
        // itself.
        File file = folder.newFile("notes.jpg");
        activity = Robolectric.buildActivity(EditActivity.class, new Intent(Intent.ACTION_EDIT, Uri.fromFile(file))).setup().get();

        // The text is compared exactly, so any change to the message breaks this check.
        assertEquals("Couldn't handle this image, It has large size!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void effectAppliesItsLookupAndNoneClearsIt() throws Exception {
        start();
        click(R.id.iceffect);
        pick(R.id.rvselect, 1);

        // Row 1 sets a filter group whose lookup filter has its lookup bitmap loaded.
        assertNotNull(filterOf(GPUImageLookupFilter.class).getBitmap());

        pick(R.id.rvselect, 0);
        // Row 0 clears the effect. The filter becomes a bare PassThroughFilter, not a group.
        assertTrue(filter() instanceof PassThroughFilter);
    }

    @Test
    public void adjustKeepsValuesOnDoneAndRestoresThemOnBackOrClose() throws Exception {
        start();
        SeekBar slider = view(R.id.sbslider);
        TextView label = view(R.id.tvslider);
        click(R.id.icadjust);
        assertEquals(View.VISIBLE, view(R.id.llchange).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rlslider).getVisibility());
        // The slider runs from 0 to 12 for each adjustment.
        assertEquals(12, slider.getMax());

        click(R.id.ivchangecontrast);
        // setProgress alone doesn't apply the change. The activity acts on onStopTrackingTouch, so
        // the test calls it by hand.
        slider.setProgress(4);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertEquals("4", label.getText().toString());
        assertEquals(1.4f, filterOf(GPUImageContrastFilter.class).getContrast(), 0.001f);
        // Done closes the adjust panel and keeps contrast at 1.4 for the later steps.
        menu(R.id.menu_crop);
        assertEquals(View.GONE, view(R.id.llchange).getVisibility());

        click(R.id.icadjust);
        click(R.id.ivchangetemperature);
        // Progress 0 on temperature is labelled -6 and sets 3800. The contrast label above showed
        // the raw progress instead.
        slider.setProgress(0);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertEquals("-6", label.getText().toString());
        assertEquals(3800f, filterOf(GPUImageWhiteBalanceFilter.class).getTemperature(), 0.001f);

        // Back while adjusting drops the unconfirmed temperature, keeps the contrast confirmed
        // earlier, and leaves the screen open.
        back();
        assertNull(filterOf(GPUImageWhiteBalanceFilter.class));
        assertEquals(1.4f, filterOf(GPUImageContrastFilter.class).getContrast(), 0.001f);
        assertFalse(activity.isFinishing());

        click(R.id.icadjust);
        click(R.id.ivchangecontrast);
        slider.setProgress(0);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        // Taking contrast back to 0 leaves a PassThroughFilter, with no group left.
        assertTrue(filter() instanceof PassThroughFilter);
        // The toolbar's home button cancels like back and restores the confirmed contrast.
        menu(android.R.id.home);
        assertEquals(1.4f, filterOf(GPUImageContrastFilter.class).getContrast(), 0.001f);
    }

    @Test
    public void frameLaysOverPhotoAndFirstClearsIt() throws Exception {
        start();
        click(R.id.icframe);
        // There are three frame rows, and the first one clears the frame.
        assertEquals(3, ((RecyclerView) view(R.id.rvselect)).getAdapter().getItemCount());

        pick(R.id.rvselect, 1);
        assertNotNull(((ImageView) view(R.id.ivframe)).getDrawable());

        pick(R.id.rvselect, 0);
        // Clearing leaves a BitmapDrawable with a null bitmap rather than removing the drawable.
        assertNull(((BitmapDrawable) ((ImageView) view(R.id.ivframe)).getDrawable()).getBitmap());
    }

    @Test
    public void jewelleryStickerFocusesMovesScalesFlipsAndCloses() throws Exception {
        start();
        click(R.id.icjewellerys);
        assertEquals(3, ((RecyclerView) view(R.id.rvselect)).getAdapter().getItemCount());
        pick(R.id.rvselect, 0);
        StickerView sticker = sticker(0);
        Rect rect = sticker.getContentRect();
        // A 160 px sticker centred in the 320 px area: (320 - 160) / 2 = 80 on each side.
        assertEquals(new Rect(80, 80, 240, 240), rect);
        // New stickers start unfocused, so their handles neither show nor respond.
        assertFalse(sticker.isFocusable());

        // A tap inside focuses the sticker. A tap outside, at (20, 260), unfocuses it again.
        tap(160, 160);
        assertTrue(sticker.isFocusable());
        tap(20, 260);
        assertFalse(sticker.isFocusable());

        // The sticker is unfocused at this point, yet the drag moves it, so the press itself
        // focuses it. The move of (20, -10) shifts both corners by that amount.
        drag(160, 160, 180, 150);
        assertEquals(new Rect(100, 70, 260, 230), sticker.getContentRect());

        // (260, 230) is the bottom-right corner, the scale handle, and the centre is (180, 150).
        // The distance from the centre grows from about 113 to about 170, a ratio of 1.5, so the
        // width goes from 160 to about 240 with no rotation.
        drag(260, 230, 300, 270);
        assertTrue(sticker.getContentRect().width() > 200);

        // The top-left corner is the close handle. With no rotation, the rect's corner is exactly
        // on it.
        tap(sticker.getContentRect().left, sticker.getContentRect().top);
        assertNull(sticker(0));
    }

    @Test
    public void flipHandleMirrorsSticker() throws Exception {
        start();
        click(R.id.icjewellerys);
        pick(R.id.rvselect, 0);
        StickerView sticker = sticker(0);
        // Focuses first, because the flip handle responds only while the sticker is focused.
        tap(160, 160);
        // The triangle fills the lower left half of its image.
        assertNotEquals(0, Color.alpha(drawn(sticker).getPixel(110, 200)));

        // (240, 80) is the top-right corner, the flip handle. Mirroring about x = 160 moves x 110
        // to 210, so the filled half changes sides.
        tap(240, 80);
        assertEquals(0, Color.alpha(drawn(sticker).getPixel(110, 200)));
        assertNotEquals(0, Color.alpha(drawn(sticker).getPixel(210, 200)));
    }

    @Test
    public void tapFocusesOneStickerAloneAndRaisesIt() throws Exception {
        start();
        click(R.id.icjewellerys);
        pick(R.id.rvselect, 0);
        // Both stickers sit at (80, 80, 240, 240), and the second is drawn on top.
        pick(R.id.rvselect, 2);
        StickerView first = sticker(0);
        StickerView second = sticker(1);
        // The tap focuses the top sticker, the second. The drag moves it down 100 to (80, 180,
        // 240, 340), so the two overlap only between y 180 and 240.
        tap(160, 160);
        drag(160, 160, 160, 260);
        assertTrue(second.isFocusable());

        // (160, 100) lies only on the first sticker. Tapping it focuses that sticker alone and
        // moves it last in child order, which is the top.
        tap(160, 100);
        assertTrue(first.isFocusable());
        assertFalse(second.isFocusable());
        assertSame(first, sticker(1));

        // Where the two overlap, the one on top keeps the touch.
        tap(160, 200);
        // Without the raise above, the second sticker would be on top here and take the tap.
        assertTrue(first.isFocusable());
        assertFalse(second.isFocusable());
        assertSame(first, sticker(1));
    }

    @Test
    public void captionEditHandleShowsColourPanelThatRecoloursIt() throws Exception {
        start();
        click(R.id.icabc);
        // The caption tool offers two rows.
        assertEquals(2, ((RecyclerView) view(R.id.rvselect)).getAdapter().getItemCount());
        pick(R.id.rvselect, 0);
        StickerView caption = sticker(0);
        Rect rect = caption.getContentRect();
        // The first tap focuses the caption. The second hits its bottom-left corner, the edit
        // handle that only text stickers have.
        tap(rect.centerX(), rect.centerY());
        tap(rect.left, rect.bottom);
        assertTrue(((RecyclerView) view(R.id.rvselect)).getAdapter() instanceof ColorPanelAdapter);

        // Row 2 of the panel is #e60012, the same colour the text test's row 2 gives. The exact
        // pixel match works because a SRC_IN tint paints opaque pixels in exactly the tint colour.
        pick(R.id.rvselect, 2);
        Bitmap drawn = drawn(caption);
        int red = 0;
        for (int x = rect.left; x < rect.right; x++) {
            for (int y = rect.top; y < rect.bottom; y++) {
                if (drawn.getPixel(x, y) == Color.parseColor("#e60012")) {
                    red++;
                }
            }
        }
        // Over 100 pixels must match exactly, which is more than stray edge pixels would give.
        assertTrue(red > 100);
    }

    @Test
    public void textEditorAddsStyledStickerAndDoubleTapRewritesIt() throws Exception {
        start();
        TextView overlay = view(R.id.afltext);
        EditText input = view(R.id.edtext);
        click(R.id.ictext);
        assertEquals(View.VISIBLE, view(R.id.rltext).getVisibility());
        // Done with empty text closes the editor and adds no sticker.
        menu(R.id.menu_crop);
        assertEquals(0, stickerCount());

        click(R.id.ictext);
        input.setText("Hi");
        // The preview overlay follows the input as it is typed.
        assertEquals("Hi", overlay.getText().toString());
        click(R.id.ivchangefont);
        // Font row 1 is the one the sticker later reports as fonts/Roboto-Light.ttf.
        pick(R.id.rvtext, 1);
        click(R.id.ivchangecolor);
        pick(R.id.rvtext, 2);
        assertEquals(Color.parseColor("#e60012"), overlay.getCurrentTextColor());
        click(R.id.ivalign);
        // One press of align moves from centre to left. The sticker stores this as 2.
        assertEquals(Gravity.LEFT, overlay.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        click(R.id.ivcircle);
        // The circle toggle turns on a 1.6 shadow radius. The sticker stores this as 1.
        assertEquals(1.6f, overlay.getShadowRadius(), 0.001f);
        // Lets the preview's posted updates finish before done reads them.
        idle();
        menu(R.id.menu_crop);

        StickerView text = sticker(0);
        assertEquals(View.GONE, view(R.id.rltext).getVisibility());
        // Done turns the preview into a sticker that carries every chosen style value.
        assertEquals("Hi", text.getText());
        assertEquals("fonts/Roboto-Light.ttf", text.getFont());
        assertEquals("#e60012", text.getColor());
        assertEquals(2, text.getAlign());
        assertEquals(1, text.getCircle());

        Rect rect = text.getContentRect();
        // The first tap focuses the sticker. The second opens the editor on it, loaded with its
        // text.
        tap(rect.centerX(), rect.centerY());
        tap(rect.centerX(), rect.centerY());
        assertEquals(View.VISIBLE, view(R.id.rltext).getVisibility());
        assertEquals("Hi", input.getText().toString());
        input.setText("Hello");
        idle();
        menu(R.id.menu_crop);
        // Done rewrites the same sticker object, so the count stays at 1.
        assertEquals(1, stickerCount());
        assertEquals("Hello", text.getText());

        // Emptied text keeps the sticker as it was, and the next text is a new sticker.
        tap(rect.centerX(), rect.centerY());
        tap(rect.centerX(), rect.centerY());
        input.setText("");
        menu(R.id.menu_crop);
        click(R.id.ictext);
        input.setText("Bye");
        idle();
        menu(R.id.menu_crop);
        // The emptied edit left the sticker unchanged, and "Bye" became a second sticker.
        assertEquals(2, stickerCount());
        assertEquals("Hello", text.getText());
    }

    @Test
    public void blurKeepsMaskSpotSharpAndDoneHandsItOn() throws Exception {
        // AsyncTask work then runs inline on the calling thread, so blur results exist as soon as
        // the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start();
        GPUImageView gpu = view(R.id.gpuview);
        Bitmap source = gpu.getGPUImage().getBitmapWithFilterApplied();
        ImageView blur = view(R.id.ivblur);
        click(R.id.icblur);
        assertEquals(View.VISIBLE, blur.getVisibility());
        // Blur mode shows the very bitmap that the GPU view holds.
        assertSame(source, ((BitmapDrawable) blur.getDrawable()).getBitmap());

        long now = SystemClock.uptimeMillis();
        // Sent to the blur view directly, in its own coordinates, not through the activity.
        blur.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        idle();
        Bitmap blurred = ((BitmapDrawable) blur.getDrawable()).getBitmap();
        // The pressed spot keeps the original pixel, while (250, 200), away from the spot, has
        // changed.
        assertEquals(source.getPixel(100, 100), blurred.getPixel(100, 100));
        assertNotEquals(source.getPixel(250, 200), blurred.getPixel(250, 200));

        menu(R.id.menu_crop);
        // Done hands that same blurred bitmap to the GPU image.
        assertSame(blurred, gpu.getGPUImage().getBitmapWithFilterApplied());
    }

    @Test
    public void backOrUntouchedDoneLeavesBlurUndone() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start();
        GPUImageView gpu = view(R.id.gpuview);
        Bitmap source = gpu.getGPUImage().getBitmapWithFilterApplied();
        click(R.id.icblur);
        // Done with no touch keeps the original bitmap.
        menu(R.id.menu_crop);
        assertSame(source, gpu.getGPUImage().getBitmapWithFilterApplied());

        click(R.id.icblur);
        long now = SystemClock.uptimeMillis();
        view(R.id.ivblur).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        idle();

        // Back after a touch discards the blur, hides the panel and keeps the screen open.
        back();
        assertEquals(View.GONE, view(R.id.rlblur).getVisibility());
        assertSame(source, gpu.getGPUImage().getBitmapWithFilterApplied());
        assertFalse(activity.isFinishing());

        click(R.id.icblur);
        menu(R.id.menu_crop);
        // A new blur session starts again from the original bitmap.
        assertSame(source, gpu.getGPUImage().getBitmapWithFilterApplied());
    }

    @Test
    public void saveAsksPermissionThenWritesPhotoAreaAndOpensIt() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Storage is marked mounted so the save path can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        click(R.id.icframe);
        pick(R.id.rvselect, 1);
        click(R.id.icjewellerys);
        pick(R.id.rvselect, 1);
        // The folder name matches ViewPositionUtils.saveFolder under Pictures.
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/PhotoEditor");

        menu(R.id.menu_crop);
        // Done first asks for write permission, and nothing is written before the answer.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(dir.exists());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Feeds the grant back with request code 102, the code the activity's save request uses.
        activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();

        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        // The file name is today's date as yyyyMMdd, then 13 digits, then .jpg.
        assertTrue(files[0].getName().matches(new SimpleDateFormat("yyyyMMdd").format(new Date()) + "\\d{13}\\.jpg"));
        Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
        // The photo area is saved at its own 320 by 320 size, not the source's 400 by 300.
        assertEquals(320, saved.getWidth());
        assertEquals(320, saved.getHeight());
        // The frame's border at the edge, the jewel in the middle.
        assertNear(Color.rgb(0xd3, 0x8f, 0x23), saved.getPixel(10, 160));
        assertNear(Color.rgb(0xff, 0xd5, 0x4f), saved.getPixel(160, 160));

        ContentValues registered = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The saved file is registered with the media store by its path in the DATA column.
        assertEquals(files[0].getPath(), registered.getAsString(MediaStore.Images.Media.DATA));

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(files[0].getPath(), opened.getData().getPath());
        // Starting SaveActivity from that intent decodes the saved file into its image view.
        Activity shown = Robolectric.buildActivity(SaveActivity.class, opened).setup().get();
        assertNotNull(((ImageView) shown.findViewById(R.id.ivsave)).getDrawable());
    }

    @Test
    public void saveRefusedBeforeShowsRationaleFirst() throws Exception {
        start();
        // Marks the permission as refused before, so the rationale dialog comes first.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        menu(R.id.menu_crop);
        // No request has been made yet; it waits for the dialog's OK.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // OK on the rationale makes the request, through BaseActivity's dialog listener.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
