/*
 * Resolves theme attributes of a context to resource ids and colours, and wraps a context in
 * another theme.
 */
package com.ralvitro.atiajur;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values from the theme of a context.
 */
public class ThemeUtils {

    /**
     * The resource id that the theme attribute points at, or 0 when the attribute is absent.
     */
    public static int getResourceId(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references to the final value; resourceId is 0 when that
        // value is a literal and not a resource.
        if (context.getTheme().resolveAttribute(attrResId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        // The wrapper applies themeResId over the base context, using the support library's
        // ContextThemeWrapper.
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColorPrimary(Context context) {
        // A missing attribute gives 0, which as an ARGB colour is fully transparent.
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    public static int getTextColorSecondary(Context context, int fallbackColor) {
        return getColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    /**
     * The colour of a theme attribute, or 0 when the attribute is absent.
     */
    public static int getColor(Context context, int attrResId) {
        return getColor(context, attrResId, 0);
    }

    private static int getColor(Context context, int attrResId, int fallbackColor) {
        // A one-entry attribute array, so the colour is at index 0; recycle must come after the
        // read, because the array goes back to a shared pool.
        TypedArray a = context.obtainStyledAttributes(new int[]{attrResId});
        int color = a.getColor(0, fallbackColor);
        a.recycle();
        return color;
    }
}
