/*
 * Reads colours and resource ids from a context's theme: attribute lookups give 0 when the theme
 * lacks the attribute, and the inactive colour is derived by blending the toolbar colour with the
 * active one.
 */
package com.garnonia.mccaradabrazil;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and styles from the current theme, for the screens' toolbar-coloured controls. */
public class ThemeUtils {
    /** The resource id that a theme attribute points at, or 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed, so an attribute that points at another attribute yields the
        // final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the given style applied on top of its theme. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the context's theme, for active controls. */
    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour of inactive controls: the theme's toolbar colour blended half with the active colour. */
    public static int getSecondaryTextColor(Context context, int activeColor) {
        // Each ARGB channel is averaged and truncated: a black toolbar colour and a white active
        // colour give 0xFF7F7F7F.
        return ColorUtils.blendARGB(getAttrColor(context, R.attr.colorPrimary), activeColor, 0.5f);
    }

    /** The colour a theme attribute gives (a colour list gives its default colour), or 0. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            // Recycled in the finally, so the typed array is released even if reading the colour
            // throws.
            values.recycle();
        }
    }
}
