package com.zenrivo.easysquare.util.widget;

import android.content.Context;
import android.graphics.Typeface;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import timber.log.Timber;

/**
 * Loads each icon font once: the typeface from assets/fonts/NAME.ttf and its glyph table, a JSON
 * object from glyph name to the text that draws the glyph, from assets/fonts/NAME.json. A font
 * that is not shipped gives the default typeface and an empty table.
 */
public class FontCache {
    private static final String FONT_DIRECTORY = "fonts/";
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();
    private static final HashMap<String, JSONObject> glyphTables = new HashMap<>();

    public static synchronized Typeface get(String fontName, Context context) {
        Typeface typeface = typefaces.get(fontName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), FONT_DIRECTORY + fontName + ".ttf");
            } catch (RuntimeException e) {
                Timber.e(e, "no icon font %s", fontName);
                typeface = Typeface.DEFAULT;
            }
            typefaces.put(fontName, typeface);
        }
        return typeface;
    }

    public static synchronized JSONObject getGlyphNameTable(String fontName, Context context) {
        JSONObject table = glyphTables.get(fontName);
        if (table == null) {
            try (InputStream in = context.getAssets().open(FONT_DIRECTORY + fontName + ".json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                table = new JSONObject(out.toString("UTF-8"));
            } catch (IOException | JSONException e) {
                Timber.e(e, "no glyph table for %s", fontName);
                table = new JSONObject();
            }
            glyphTables.put(fontName, table);
        }
        return table;
    }
}
