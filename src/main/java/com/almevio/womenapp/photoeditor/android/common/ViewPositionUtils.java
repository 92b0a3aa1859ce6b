/*
 * Holds two shared settings, the save folder and the title font, and reads where a view sits in
 * window coordinates.
 */
package com.almevio.womenapp.photoeditor.android.common;

import android.view.View;

public class ViewPositionUtils {

    /** The folder under Pictures that edited photos are saved in. */
    public static String saveFolder = "PhotoEditor";
    /** The toolbar title's font, an asset path. */
    public static String fontPath = "fonts/Comfortaa-Regular.ttf";

    /** The view's left edge in the window's coordinates, as touch events give them. */
    public static int getViewX(View view) {
        // getLocationInWindow writes x at index 0 and y at index 1. Each getter makes its own
        // call, so both read the view's current position.
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[0];
    }

    /** The view's top edge in the window's coordinates, as touch events give them. */
    public static int getViewY(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[1];
    }
}
