/*
 * Keeps one Matrix that maps the bitmap's own pixels to view pixels. Drawing, hit testing and
 * gestures all read or change that matrix, so the handles follow the bitmap however it is moved,
 * scaled or turned. Mirroring is a separate flag applied only at draw time, so hit tests and
 * content bounds ignore it. The text, colour, font, align and circle values are only stored here
 * for the caller and never affect drawing. Focusable doubles as the active state: it gates both
 * the handles and touch handling.
 */
package com.almevio.womenapp.photoeditor.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A view, laid full size over the photo, that draws one bitmap which can be moved, scaled,
 * rotated and mirrored. Its handles sit on the bitmap's corners: close at the top left, flip at
 * the top right, scale and rotate at the bottom right and, on text stickers, edit at the bottom
 * left. They show and answer only while the sticker is focusable.
 */
public class StickerView extends View {

    /**
     * Handle indices are also corner indices into the array from corners(): 0 top left, 1 top
     * right, 2 bottom right, 3 bottom left.
     */
    private static final int CLOSE = 0;
    private static final int FLIP = 1;
    private static final int MOVE = 2;
    private static final int EDIT = 3;
    /**
     * Indexed by handle number. The fourth colour is drawn only on text stickers.
     */
    private static final int[] HANDLE_COLORS = {Color.RED, Color.BLUE, Color.rgb(255, 152, 0), Color.rgb(0, 160, 0)};

    private final boolean textSticker;
    /**
     * Maps bitmap pixels to view pixels. Only setBitmap and onTouchEvent change it.
     */
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This is 12 dp in pixels. Hit tests accept 1.5 times this radius, a larger target than the
     * drawn circle.
     */
    private final float handleRadius;
    /**
     * Null until setBitmap is called. Drawing, hit tests and touches do nothing while it is null,
     * and getContentRect needs it set.
     */
    private Bitmap bitmap;
    /**
     * Applied only in onDraw, so the matrix, the corners and the content rect never change when it
     * toggles.
     */
    private boolean flipped;
    /**
     * Set through setEdit and read only by isSelectedSticker; nothing else in this class uses it.
     */
    private boolean selected;
    /**
     * Decided on ACTION_DOWN: true when the press began on the bottom-right handle, so the whole
     * drag scales and rotates instead of moving.
     */
    private boolean scaling;
    /**
     * The pointer's position, and its distance and angle from the centre, at the last accepted
     * event. The next ACTION_MOVE measures its change from these.
     */
    private float lastX;
    private float lastY;
    private float lastDistance;
    private float lastAngle;
    private String text = "";
    private String color = "";
    private String font = "";
    private int align = 1;
    private int circle;

    /**
     * @param textSticker true for captions and typed text, which have an edit handle and take a
     *                    colour.
     */
    public StickerView(Context context, boolean textSticker) {
        super(context);
        this.textSticker = textSticker;
        handleRadius = DisplayUtils.dpToPx(context, 12.0f);
        handlePaint.setStrokeWidth(DisplayUtils.dpToPx(context, 1.0f));
    }

    /**
     * True places a new bitmap in the middle of the parent; false swaps the bitmap and keeps its
     * centre where it stands.
     */
    public void setBitmap(Bitmap newBitmap, boolean placeNew) {
        // Swapping with no earlier bitmap leaves no centre to keep, so the bitmap is placed as a
        // new one. Placing reads the parent's size, so the view must already be added to a
        // laid-out parent.
        if (placeNew || bitmap == null) {
            View parent = (View) getParent();
            // For example, a 320 by 320 parent and a 160 by 160 bitmap give a translation of (80,
            // 80), so the content rect is (80, 80, 240, 240). Any earlier scale or rotation is
            // dropped.
            matrix.setTranslate((parent.getWidth() - newBitmap.getWidth()) / 2f, (parent.getHeight() - newBitmap.getHeight()) / 2f);
        } else {
            // preTranslate shifts in bitmap coordinates, before the existing scale and rotation,
            // so the centres stay aligned. For example, a 100 px-wide bitmap replaced by a 140
            // px-wide one moves by -20 in its own x.
            matrix.preTranslate((bitmap.getWidth() - newBitmap.getWidth()) / 2f, (bitmap.getHeight() - newBitmap.getHeight()) / 2f);
        }
        bitmap = newBitmap;
        invalidate();
    }

    public boolean isTextColorTarget() {
        return textSticker;
    }

    /** Tints what the sticker shows. */
    public void applyColor(int tint) {
        // SRC_IN keeps each pixel's alpha and takes the tint's colour, so the opaque shape is
        // repainted in exactly that colour. This replaces any earlier filter.
        paint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    /** 1 centre, 2 left, 3 right. */
    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    /** 1 with the text's shadow, 0 without. */
    public int getCircle() {
        return circle;
    }

    public void setCircle(int circle) {
        this.circle = circle;
    }

    /** Marks the sticker as the one that the text editor rewrites. */
    public void setEdit(boolean edit) {
        selected = edit;
    }

    public boolean isSelectedSticker() {
        return selected;
    }

    /** The bounds of the drawn bitmap in the view's coordinates. */
    public Rect getContentRect() {
        // Takes the bounding box of the four mapped corners, so after a rotation this is the
        // axis-aligned box around the turned bitmap. roundOut rounds outward to whole pixels.
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(bounds);
        Rect rect = new Rect();
        bounds.roundOut(rect);
        return rect;
    }

    public boolean hitsCloseButton(float x, float y) {
        return hitsHandle(CLOSE, x, y);
    }

    public boolean hitsFlipButton(float x, float y) {
        return hitsHandle(FLIP, x, y);
    }

    public boolean hitsEditButton(float x, float y) {
        // Only text stickers have an edit handle, so other stickers always report false here.
        return textSticker && hitsHandle(EDIT, x, y);
    }

    public boolean hitsMoveArea(float x, float y) {
        return hitsHandle(MOVE, x, y);
    }

    /** The corners of the drawn bitmap: top left, top right, bottom right, bottom left. */
    private float[] corners() {
        // The points are x, y pairs in clockwise order from the top left, so handle i sits at
        // indices 2i and 2i+1.
        float[] points = {0, 0, bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), 0, bitmap.getHeight()};
        matrix.mapPoints(points);
        return points;
    }

    private boolean hitsHandle(int handle, float x, float y) {
        // Handles answer only while the sticker is focusable, which matches when onDraw shows
        // them.
        if (!isFocusable() || bitmap == null) {
            return false;
        }
        float[] points = corners();
        // For example, with handleRadius 18 px (12 dp at density 1.5), taps within 27 px of the
        // corner count.
        return Math.hypot(x - points[handle * 2], y - points[handle * 2 + 1]) <= handleRadius * 1.5f;
    }

    @Override
    public void setFocusable(boolean focusable) {
        // Redraws so the outline and handles appear or vanish as soon as focus changes.
        super.setFocusable(focusable);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.save();
        canvas.concat(matrix);
        if (flipped) {
            // Mirrors across the vertical line through the bitmap's centre, inside the matrix
            // transform. The flip therefore turns with the sticker and leaves its position
            // unchanged.
            canvas.scale(-1, 1, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        }
        canvas.drawBitmap(bitmap, 0, 0, paint);
        // Restores before drawing the handles, so they are drawn in view coordinates at the mapped
        // corners and aren't scaled or mirrored.
        canvas.restore();

        if (isFocusable()) {
            float[] points = corners();
            handlePaint.setColor(Color.WHITE);
            for (int i = 0; i < 4; i++) {
                // Wraps from the bottom-left corner back to the top left to close the outline.
                int next = (i + 1) % 4;
                canvas.drawLine(points[i * 2], points[i * 2 + 1], points[next * 2], points[next * 2 + 1], handlePaint);
            }
            // Plain stickers get three handles and text stickers four. The circles use the paint's
            // default fill style.
            for (int i = 0; i < (textSticker ? 4 : 3); i++) {
                handlePaint.setColor(HANDLE_COLORS[i]);
                canvas.drawCircle(points[i * 2], points[i * 2 + 1], handleRadius, handlePaint);
            }
        }
    }

    /**
     * While focusable: the close handle removes the sticker, the flip handle mirrors it, a drag
     * from the move handle scales and rotates it about its centre and a drag inside it moves it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch pass to the parent or to views below while this sticker
        // isn't active.
        if (!isFocusable() || bitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        // The bitmap's centre, mapped to view coordinates, is the pivot for scaling and rotation.
        // distance and angle are measured from it.
        float[] centre = {bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
        matrix.mapPoints(centre);
        float distance = (float) Math.hypot(x - centre[0], y - centre[1]);
        float angle = (float) Math.toDegrees(Math.atan2(y - centre[1], x - centre[0]));

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The handles are checked before the body test, because the corners lie on the edge of
            // the content rect. Removing the view ends the gesture.
            if (hitsCloseButton(x, y)) {
                ((ViewGroup) getParent()).removeView(this);
                return true;
            }
            if (hitsFlipButton(x, y)) {
                flipped = !flipped;
                invalidate();
                return true;
            }
            // Kept for the whole gesture, so a drag begun on the bottom-right handle keeps scaling
            // even after the pointer leaves it.
            scaling = hitsMoveArea(x, y);
            // A press outside the bitmap's box that isn't on the handle is refused. Because
            // ACTION_DOWN returns false, the rest of that gesture doesn't come here.
            if (!scaling && !getContentRect().contains((int) x, (int) y)) {
                return false;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (scaling) {
                // The ratio of distances from the centre sets the scale: pulling the pointer from
                // 100 px away to 150 px away enlarges the sticker 1.5 times. The pivot is the
                // centre, so the centre stays where it is.
                matrix.postScale(distance / lastDistance, distance / lastDistance, centre[0], centre[1]);
                // The rotation follows the change in the pointer's angle around the same centre.
                matrix.postRotate(angle - lastAngle, centre[0], centre[1]);
            } else {
                // For example, a drag from (160, 160) to (180, 150) shifts the content rect by
                // (20, -10), from (80, 80, 240, 240) to (100, 70, 260, 230).
                matrix.postTranslate(x - lastX, y - lastY);
            }
            invalidate();
        }
        // Stored on every accepted event, ACTION_DOWN included, so the first move measures from
        // the press point.
        lastX = x;
        lastY = y;
        lastDistance = distance;
        lastAngle = angle;
        return true;
    }
}
