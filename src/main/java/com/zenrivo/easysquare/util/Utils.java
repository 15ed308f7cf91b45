/*
 * Static helpers for Android UI code that keep no state of their own. They cover string
 * comparison, deep copying through Java serialization, turning colour names or hex strings into
 * colour ints, toggling text views and the soft keyboard, reading an audio file's duration,
 * checking connectivity, dp/px conversion and escaping leading spaces as HTML. No method calls
 * another, so they can be used in any order.
 */
package com.zenrivo.easysquare.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrivo.easysquare.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import timber.log.Timber;

public class Utils {

    /**
     * True only when a is non-null, non-empty and equal to b, which makes b non-empty too; two
     * nulls or two empty strings give false.
     */
    public static boolean areBothStringsNotEmptyAndEqual(String a, String b) {
        return ((a == null) || a.isEmpty() || !Objects.equals(a, b)) ? false : true;
    }

    /**
     * Same rule but case-insensitive, e.g. "Abc" and "aBC" give true; a null or empty side gives
     * false.
     */
    public static boolean areBothStringsNotEmptyAndEqualIgnoreCase(String a, String b) {
        return ((TextUtils.isEmpty(a) || TextUtils.isEmpty(b) || !a.equalsIgnoreCase(b)) ? false : true);
    }

    /**
     * Copies by writing the object to an in-memory byte stream and reading it back, so every
     * reachable field must be serializable. An IOException (including one for a non-serializable
     * field) or a ClassNotFoundException is logged and null is returned, so callers must handle
     * null.
     */
    public static Serializable deepClone(Serializable serializable) {
        Serializable clone = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(serializable);

            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream in = new ObjectInputStream(bis);
            clone = (Serializable) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Timber.e(e);
        }
        return clone;
    }

    public static int parseColor(Context context, String colorStr, int defaultColor) {
        /* Named colors ("black", "white", "transparent", "none") and theme colors ("text", "title", "warning",
         "brand") are mapped directly. Any other value is parsed as a hex string, otherwise the defaultColor is
         returned.
         */
        if (colorStr != null && !TextUtils.isEmpty(colorStr)) {
            // Keys are matched case-sensitively, so "Black" misses the switch, fails hex parsing
            // and yields defaultColor.
            switch (colorStr) {
                case "black":
                    return Color.BLACK;
                case "white":
                    return Color.WHITE;
                case "transparent":
                case "none":
                    return Color.TRANSPARENT;
                case "text":
                    return ContextCompat.getColor(context, R.color.black);
                case "title":
                    return ContextCompat.getColor(context, R.color.colorFormElementTitleBarText);
                case "warning":
                    return ContextCompat.getColor(context, R.color.colorFormElementInvalid);
                case "brand":
                    return ContextCompat.getColor(context, R.color.colorPrimary);
            }
            try {
                // The '#' is optional: "ff0000" and "#ff0000" both give opaque red.
                // Color.parseColor accepts #RRGGBB or #AARRGGBB and throws
                // IllegalArgumentException otherwise, which the catch turns into defaultColor.
                if (colorStr.startsWith("#")) {
                    return Color.parseColor(colorStr);
                }
                return Color.parseColor("#" + colorStr);
            } catch (IllegalArgumentException e) {
                // not a parsable color, fall back to the defaultColor
            }
        }
        return defaultColor;
    }

    /**
     * A null or empty value hides the view with GONE, so it takes no space, and leaves its old
     * text in place.
     */
    public static void setTextViewValueAndVisibility(TextView textView, String value) {
        if (value != null && !value.isEmpty()) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(value);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the window token of the focused view, so with nothing focused it does nothing;
     * closeKeyboard behaves the same.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (null != view) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Random UUID as 36 upper-case characters with hyphens.
     */
    public static String createUUID() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    /**
     * Case-insensitive suffix check: "Report.PDF" is true, but anything after the extension, such
     * as a query string, gives false.
     */
    public static boolean isPdfLink(String path) {
        return path != null && path.toLowerCase().endsWith(".pdf");
    }

    /**
     * A null or empty path gives 0. Errors from setDataSource or from parsing the duration string
     * are not caught and reach the caller, while release runs in every case to free the retriever.
     */
    public static long getDurationForAudioFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }

        File audioFile = new File(path);
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(audioFile.getAbsolutePath());
            // The duration is returned in milliseconds, as the metadata string gives it; a file
            // without a duration entry reports 0.
            String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } finally {
            try {
                metaRetriever.release();
            } catch (IOException e) {
                Timber.e(e);
            }
        }
    }

    /**
     * True only when an active network is connected or connecting; no connectivity service or no
     * active network gives false.
     */
    public static boolean isNetWorkConnectionAvailable(Context context) {
        ConnectivityManager connectivityManager;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }

    public static void closeKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Uses the given view's window token rather than the focused view, so no Activity is needed.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Multiplies by screen density, e.g. 16 dp at density 2.0 gives 32.0 px; pxToDp divides
     * instead, and neither rounds.
     */
    public static float dpToPx(int dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float pxToDp(int px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Only applies when the text starts with a plain space. Each leading whitespace character
     * becomes "&nbsp;", and one more is added, so "  ab" becomes "&nbsp;&nbsp;&nbsp;ab".
     */
    public static String replaceSpacesAtBeginning(String text) {
        if (text.startsWith(" ")) {
            int i = 0;
            char[] chars = text.toCharArray();
            String newString = "";
            for (; i < chars.length && Character.isWhitespace(chars[i]); ++i) {
                newString += "&nbsp;";
            }
            // i now points at the first non-whitespace character, or equals the length if all are
            // whitespace, so a single space becomes "&nbsp;&nbsp;".
            text = newString + "&nbsp;" + text.substring(i, text.length());
        }
        return text;
    }

}
