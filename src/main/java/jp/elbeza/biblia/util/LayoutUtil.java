/*
 * Sets a view's width, height and optionally its margins by editing the params it already has and
 * setting them back. All three public methods end in the private one. setSize leaves margins as
 * they are. setPositionAndSize sets left and top and zeroes right and bottom.
 */
package jp.elbeza.biblia.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Sets a view's size and margins through its own LinearLayout or FrameLayout params, keeping the rest
 * (gravity, weight) as the layout gave them.
 */
public class LayoutUtil {

    public enum LayoutType { LINEAR, FRAME }

    public static void setSize(LayoutType type, View view, int width, int height) {
        setMarginAndSize(type, view, null, width, height);
    }

    public static void setPositionAndSize(LayoutType type, View view, int left, int top, int width, int height) {
        setMarginAndSize(type, view, new int[]{left, top, 0, 0}, width, height);
    }

    public static void setMarginAndSize(LayoutType type, View view, int left, int top, int right, int bottom, int width, int height) {
        setMarginAndSize(type, view, new int[]{left, top, right, bottom}, width, height);
    }

    private static void setMarginAndSize(LayoutType type, View view, int[] margins, int width, int height) {
        ViewGroup.LayoutParams current = view.getLayoutParams();
        // The cast only checks the params' class, and a mismatch throws ClassCastException. Both
        // classes extend MarginLayoutParams, so setMargins works either way.
        ViewGroup.MarginLayoutParams params = (type == LayoutType.LINEAR)
                ? (LinearLayout.LayoutParams) current : (FrameLayout.LayoutParams) current;
        params.width = width;
        params.height = height;
        if (margins != null) {
            params.setMargins(margins[0], margins[1], margins[2], margins[3]);
        }
        // Setting the params back makes the view request a new layout; changing the fields alone
        // would not.
        view.setLayoutParams(params);
    }
}
