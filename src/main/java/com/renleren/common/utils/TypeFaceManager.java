/*
 * Keeps one Typeface per enum constant name in a static map, so getTypeFace reads the asset only
 * on the first request for each name. Both setTypeFace overloads fetch the typeface once and then
 * apply it to each view, skipping null entries.
 */
package com.renleren.common.utils;

import android.graphics.Typeface;
import android.widget.TextView;

import com.renleren.common.CFApp;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from the app's assets, named by an enum constant: the constant "name" is the font
 * file "fonts/name.ttf". Each is loaded once.
 */
public class TypeFaceManager {

    private static final String FONTS_FOLDER = "fonts/";
    private static final String FONT_EXTENSION = ".ttf";

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    /**
     * Synchronized so that the lookup and the put on the shared HashMap act as one step; otherwise
     * two threads could both load the same font.
     */
    public static synchronized Typeface getTypeFace(Enum font) {
        String name = font.name();
        Typeface typeface = typefaces.get(name);
        if (typeface == null) {
            // The path uses the constant's exact name, so the constant BOLD reads
            // "fonts/BOLD.ttf".
            typeface = Typeface.createFromAsset(CFApp.getContext().getAssets(), FONTS_FOLDER + name + FONT_EXTENSION);
            typefaces.put(name, typeface);
        }
        return typeface;
    }

    public static void setTypeFace(Enum font, TextView... views) {
        Typeface typeface = getTypeFace(font);
        for (TextView view : views) {
            if (view != null) view.setTypeface(typeface);
        }
    }

    public static void setTypeFace(Enum font, Iterable<? extends TextView> views) {
        Typeface typeface = getTypeFace(font);
        for (TextView view : views) {
            if (view != null) view.setTypeface(typeface);
        }
    }
}
