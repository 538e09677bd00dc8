/*
 * Resolves theme attributes in two ways: by attribute id against the context's current theme, or
 * against an explicit theme resource through obtainStyledAttributes. getThemeTextColors packs the
 * primary and secondary text colours into a TextColors. Its two getters return them, and the
 * secondary getter uses a colour the caller supplies when the theme has none.
 */
package com.mivorio.dev842139.app1004651;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/** Reads colours and resource ids from the current theme or from a given theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The text colours of a theme; a missing secondary colour is left to the caller's fallback. */
    public static final class TextColors {
        final int primary;
        final int secondary;
        final boolean hasSecondary;

        TextColors(int primary, int secondary, boolean hasSecondary) {
            this.primary = primary;
            this.secondary = secondary;
            this.hasSecondary = hasSecondary;
        }
    }

    public static int getColorFromAttr(Context ctx, int attrResId) {
        TypedValue value = new TypedValue();
        ctx.getTheme().resolveAttribute(attrResId, value, true);
        // A reference (non-zero resourceId) is loaded as a colour resource; otherwise the
        // attribute held a literal colour in data.
        if (value.resourceId != 0) {
            return ContextCompat.getColor(ctx, value.resourceId);
        }
        return value.data;
    }

    /** 0 when the theme doesn't set the attribute. */
    public static int getResourceIdFromAttr(Context ctx, int attrResId) {
        TypedValue value = new TypedValue();
        if (ctx.getTheme().resolveAttribute(attrResId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static TextColors getThemeTextColors(Context ctx, int themeResId) {
        // obtainStyledAttributes wants the attributes in ascending order.
        TypedArray a = ctx.obtainStyledAttributes(themeResId,
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        // getColor returns the default 0 for a missing colour, so hasValue(1) is what tells a
        // missing secondary colour apart from a real transparent one.
        TextColors colors = new TextColors(a.getColor(0, 0), a.getColor(1, 0), a.hasValue(1));
        // Recycle only after every read; the array must not be touched after it.
        a.recycle();
        return colors;
    }

    public static int getPrimaryTextColor(TextColors c) {
        return c.primary;
    }

    public static int getSecondaryTextColor(TextColors c, int fallback) {
        return c.hasSecondary ? c.secondary : fallback;
    }
}
