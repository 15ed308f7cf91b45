package com.zenrivo.easysquare.util.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;


import com.zenrivo.easysquare.BuildConfig;
import com.zenrivo.easysquare.R;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

public class IconTextView extends EsqTextView {

    /**
     * Default font: used for bare glyph names in setIcon, for a null reference in getFontName and
     * when the layout gives no icon.
     */
    public final static String ESQ_ICON_FONT_NAME = "Promos-Icons";

    private final static String ESQ_ICON_FONT_POSTFIX = "-Icons";
    private final static String ESQ_ICON_FONT_SCHEME = "sap-icon://";
    private final static String SAP_ICON_FONT_NAME = "SAP-icons";
    /**
     * Maps the brand segment of a layout icon path to its font name; any other segment shows the
     * fallback icon.
     */
    private final static HashMap<String, String> brandIdentifier = new HashMap<>();
    private static String customerFontPath = null;

    static {
        brandIdentifier.put("Promos", ESQ_ICON_FONT_NAME);
        brandIdentifier.put("Vonovia", "Vonovia" + ESQ_ICON_FONT_POSTFIX);
        brandIdentifier.put("SAP", SAP_ICON_FONT_NAME);
    }

    private String iconNameFromXml;
    private JSONObject glyphTable;
    private String currentTypeFace;
    private boolean isTransparentIcon;
    private Bitmap bmpBackground = null;

    public IconTextView(android.content.Context context) {
        this(context, null);
    }

    public IconTextView(android.content.Context context, android.util.AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public IconTextView(android.content.Context context, android.util.AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public static String getFontName(String iconText) {
        if (iconText == null) {
            return ESQ_ICON_FONT_NAME;
        }

        if (iconText.startsWith(ESQ_ICON_FONT_SCHEME + "Promos" + "/")) {
            return ESQ_ICON_FONT_NAME;
        } else if (getCustomerFontPath() != null && iconText.startsWith(getCustomerFontPath())) {
            return BuildConfig.fontName + ESQ_ICON_FONT_POSTFIX;
        } else if (iconText.startsWith(ESQ_ICON_FONT_SCHEME)) {
        }
        return SAP_ICON_FONT_NAME;
    }

    public static String getIconName(String iconText) {
        if (iconText == null) {
            return "";
        }

        if (iconText.startsWith(ESQ_ICON_FONT_SCHEME + "Promos" + "/")) {
            return iconText.substring((ESQ_ICON_FONT_SCHEME + "Promos" + "/").length());
        } else if (getCustomerFontPath() != null && iconText.startsWith(getCustomerFontPath())) {
            return iconText.substring(getCustomerFontPath().length());
        } else if (iconText.startsWith(ESQ_ICON_FONT_SCHEME)) {
            return iconText.substring((ESQ_ICON_FONT_SCHEME).length());
        }
        return Defaults.FALLBACK;
    }

    /**
     * setIcon uses this to tell full references from bare glyph names.
     */
    public static boolean containsIconPath(String iconPath) {
        if (iconPath == null) {
            return false;
        }
        return iconPath.startsWith(ESQ_ICON_FONT_SCHEME + "Promos" + "/") ||
                (getCustomerFontPath() != null && iconPath.startsWith(getCustomerFontPath())) ||
                iconPath.startsWith(ESQ_ICON_FONT_SCHEME);
    }

    private static String getCustomerFontPath() {
        if (customerFontPath != null) {
            return customerFontPath;
        }
        if (TextUtils.isEmpty(BuildConfig.fontName)) {
            return null;
        }
        customerFontPath = ESQ_ICON_FONT_SCHEME + BuildConfig.fontName + "/";
        return customerFontPath;
    }

    /**
     * A layout value without the scheme is not applied here. The Promos font is loaded instead,
     * and setTypeface then passes that value to setIcon as a bare Promos glyph name.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.IconFont, 0, 0);
            try {
                iconNameFromXml = styles.getString(R.styleable.IconFont_iconFont);

            } finally {
                styles.recycle();
            }
        }

        // Apply the icon value in cases it was set in the layout xml
        if (iconNameFromXml != null && iconNameFromXml.startsWith(ESQ_ICON_FONT_SCHEME)) {
            applyIconAttributeValue(iconNameFromXml);
        } else {
            setTypeface(ESQ_ICON_FONT_NAME);
        }
    }

    private void applyIconAttributeValue(String icon) {
        String iconPath = icon.substring((ESQ_ICON_FONT_SCHEME).length());
        String[] parts = iconPath.split("/");
        // Without a brand segment the glyph is in the SAP font, as getFontName has it.
        String brandOfIcon = parts.length > 1 ? parts[0] : "SAP";
        String glyphName = parts.length > 1 ? parts[1] : parts[0];

        if (!brandIdentifier.containsKey(brandOfIcon)) {
            // check in case the desired icon is not part of any known font it will show the fallback icon
            setFallbackIcon();
            return;
        }

        currentTypeFace = brandIdentifier.get(brandOfIcon);
        Typeface typeFace = FontCache.get(currentTypeFace, getContext());
        glyphTable = FontCache.getGlyphNameTable(currentTypeFace, getContext());

        if (glyphTable != null && glyphTable.has(glyphName)) {
            // check in case the desired icon is part of the icon font family
            setTypeface(typeFace);
            setText(glyphTable.optString(glyphName));
        } else {
            setFallbackIcon();
        }
    }

    /**
     * Always switches to the SAP font and shows its "sys-help" glyph, replacing the current font
     * and table.
     */
    private void setFallbackIcon() {
        currentTypeFace = brandIdentifier.get("SAP");
        glyphTable = FontCache.getGlyphNameTable(currentTypeFace, getContext());
        Typeface typeFace = FontCache.get(currentTypeFace, getContext());
        setTypeface(typeFace);
        setText(glyphTable.optString(Defaults.FALLBACK));
    }

    /**
     * Set an icon font to the TextView
     *
     * @param iconName either the complete icon name as used in easy square descriptions or just the icon name without
     *                 any scheme
     */
    public void setIcon(String iconName) {
        if ((iconName == null) || iconName.isEmpty()) {
            return;
        }

        // in case the iconName still contains the full path the type face is set and the the glyphName is extracted
        String icon;
        // A full reference takes its font from getFontName; a bare name such as "camera" is looked
        // up in the Promos font. The table is reloaded only when the font name changes.
        if (containsIconPath(iconName)) {
            icon = getIconName(iconName);
        } else {
            icon = iconName;
        }
        setTypeface(containsIconPath(iconName) ? getFontName(iconName) : brandIdentifier.get("Promos"));

        // check if the desired glyph is part of the current loaded icon font type face
        if (!glyphTable.has(icon)) {
            // if not, show the fallback icon
            setFallbackIcon();
        } else {
            setText(glyphTable.optString(icon, ESQ_ICON_FONT_SCHEME + "sys-help"));
        }
    }

    /**
     * Overloads TextView's Typeface setter by font name. The early return also ends the recursion
     * below: setIcon calls back with the layout icon's font, which then matches currentTypeFace.
     */
    public void setTypeface(String typefaceName) {
        if (Objects.equals(typefaceName, currentTypeFace)) {
            return;
        }

        currentTypeFace = typefaceName;
        setTypeface(FontCache.get(typefaceName, getContext()));
        glyphTable = FontCache.getGlyphNameTable(typefaceName, getContext());

        // usually this is only needed when setTypeface() is called after the iconNameFromXml param was set
        if (iconNameFromXml != null) {
            // Whenever a layout icon exists, any font change re-applies that icon and so switches
            // back to the icon's own font.
            setIcon(iconNameFromXml);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // transparent icons draw the prepared background bitmap instead of the text
        if (isTransparentIcon && bmpBackground != null) {
            canvas.drawBitmap(bmpBackground, 0, 0, null);
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * Glyph names for setIcon; FALLBACK is shown when a lookup fails.
     */
    public static class Defaults {

        public final static String FALLBACK = "sys-help";

        public final static String ACCOUNT = "account-b";
        public final static String ATTACHMENT = "attachment";
        public final static String AUDIO = "microphone";
        /**
         * Not a glyph name: the bullet character U+2022 with a space on each side.
         */
        public final static String BULLET = " " + (char) (0x2022) + " ";
        public final static String CALENDAR = "calendar";
        public final static String CAMERA = "camera";
        public final static String CHECK = "check";
        public final static String CHEVRON_FORWARD = "chevron-forward";
        public final static String CHOICE_LIST = "list";
        public final static String CLOCK = "clock";
        public final static String DOCUMENT_PROCESSED = "document-processed";
        public final static String DRAFT_EMPTY = "draft-empty";
        public final static String DRAFT_PROCESSED = "draft-processed";
        public final static String LOCATION = "location";
        public final static String NO_SELECTION = "no-selection";
        public final static String PDF = "pdf";
        public final static String SELECTION = "checkmark-b";
        public final static String DOCUMENT_EMPTY = "document-empty";
        public final static String LOCK_CLOSED = "lock-closed";
    }
}
