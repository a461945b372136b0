/*
 * Applies typefaces from the app's assets to text views and switches. Each Typeface is cached by
 * its asset path so an asset is loaded once per process. The icon fonts are private and reached
 * only through their load methods. Letter spacing is applied only on Lollipop and above and does
 * nothing below.
 */
package com.renratix.helpers;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class Font {
    public static final String ROBOTO_REGULAR = "fonts/Roboto regular.ttf";
    public static final String ROBOTO_MEDIUM = "fonts/Roboto-Medium.ttf";
    public static final String ROBOTO_LIGHT = "fonts/Roboto-Light.ttf";
    public static final String ROBOTO_BOLD = "fonts/Roboto-Bold.ttf";
    public static final String ROBOTO_THIN = "fonts/Roboto-Thin.ttf";
    public static final String ROBOTO_SLAB_REGULAR = "fonts/Roboto Slab regular.ttf";
    public static final String ROBOTO_SLAB_LIGHT = "fonts/Roboto Slab 100.ttf";

    private static final String FONT_AWESOME = "fonts/fontawesome-webfont.ttf";
    private static final String MATERIAL_ICONS = "fonts/MaterialIcons-Regular.ttf";
    private static final String WEATHER_ICONS = "fonts/weathericons-regular-webfont.ttf";

    /**
     * The cache is keyed by asset path, and entries are never removed.
     */
    private static Map<String, Typeface> fontCache = new HashMap<>();

    public static void loadFontAwesome(TextView textView) {
        loadFont(textView, FONT_AWESOME);
    }

    public static void loadMaterialIcon(TextView textView) {
        loadFont(textView, MATERIAL_ICONS);
    }

    public static void loadWeatherIcons(TextView textView) {
        loadFont(textView, WEATHER_ICONS);
    }

    public static void loadFont(TextView textView, String resourcePath) {
        textView.setTypeface(getFont(resourcePath, textView.getContext()));
    }

    public static void loadFont(Switch switchButton, String resourcePath) {
        switchButton.setSwitchTypeface(getFont(resourcePath, switchButton.getContext()));
    }

    private static void setLetterSpacing(TextView textView, float spacing) {
        // setLetterSpacing exists only from Lollipop on, so older devices keep their default
        // spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textView.setLetterSpacing(spacing);
        }
    }

    public static void setDefaultLetterSpacing(TextView textView) {
        // Letter spacing is measured in ems, so 0.1 adds a tenth of the text size between
        // characters.
        setLetterSpacing(textView, 0.1f);
    }

    public static void underline(TextView textView) {
        // OR-ing the flag keeps every paint flag already set on the view.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private static Typeface getFont(String path, Context context) {
        // The first request for a path creates the Typeface from assets and stores it; later
        // requests, from any view, get the same instance.
        if (fontCache.containsKey(path)) {
            return fontCache.get(path);
        } else {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), path);
            fontCache.put(path, typeface);
            return typeface;
        }

    }
}
