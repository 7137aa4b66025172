package com.zenlatia.fonticon;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * Holds the icon font that MainApp loads once from the assets, for LuFontIcon and the other
 * views that draw glyphs.
 */
public final class TypefaceHolder {
    private static Typeface typeface;

    private TypefaceHolder() {
    }

    public static void init(AssetManager assets, String path) {
        typeface = Typeface.createFromAsset(assets, path);
    }

    public static Typeface getTypeface() {
        return typeface;
    }
}
