/*
 * Holds app-wide constant values: keys for intent extras and preferences, script identifiers,
 * directory names, layout widths and permission request codes. It also holds one mutable static
 * flag for testing. Every other field is final and read directly by other classes; only the
 * testing flag can change at runtime, through its setter, and it starts as false. Link handling,
 * for example, writes extras under EXTRA_SERVICE_UPDATE and EXTRA_TOOLBAR_TITLE.
 */
package com.zenrivo.easysquare.util;

import java.io.File;

public class AppConstants {

    /**
     * Testing values
     */
    private static boolean isTesting = false;

    /**
     * Returns the value last stored by setIsTesting; the flag is static, so one setting applies to
     * every caller in the process.
     */
    public static boolean isIsTesting() {
        return isTesting;
    }

    /**
     * Assigns through the class name because the parameter shadows the static field of the same
     * name.
     */
    public static void setIsTesting(boolean isTesting) {
        AppConstants.isTesting = isTesting;
    }

    public static final String DEFAULT_SERVER = "http://192.168.0.140:8191/";

    /**
     * Maximum number of days for which user will be able to keep serial requests when offline
     * (Currently set to one week)
     */
    public static int getMaxDaysToKeepSerialRequest() {
        // The value is a plain literal; nothing here reads configuration or the testing flag.
        return 7;
    }

    /**
     * Resources
     */
    public static final float BUTTON_ALPHA_ENABLED = 1.0f;
    /**
     * Alpha values for buttons: 1.0 is fully opaque and 0.5 is half transparent.
     */
    public static final float BUTTON_ALPHA_DISABLED = 0.5f;

    /**
     * UNDEFINED and UNDEFINED_STRING carry the same -1 sentinel, once as an int and once as its
     * String form, so the two should be changed together.
     */
    public static final int UNDEFINED = -1;
    public static final String UNDEFINED_STRING = "-1";
    public static final int FS_CODE_MIN_LENGTH = 10;
    /**
     * Equals Integer.MIN_VALUE, the smallest int, so it cannot collide with any non-negative index
     * or with UNDEFINED.
     */
    public static final int ELEMENT_NOT_FOUND = -2147483648;
    /**
     * Icon names for the two favourite states, paired with the mark and unmark action strings
     * below.
     */
    public static final String FAVOURITE_ICON_EMPTY = "heart-a";
    public static final String FAVOURITE_ICON_FILLED = "heart-b";
    public static final String FAVOURITE_ACTION = "$BS_MARKQUICK";
    public static final String UNFAVOURITE_ACTION = "$BS_UNMARKQUICK";
    public static final String READCONFIRM_ACTION = "$BS_READCONFIRMED";
    public static final String CONSIDERFILLEDOUT_NOTFORSHEET = "notForSheet";
    public static final String CONSIDERFILLEDOUT_ALWAYS = "always";

    // OnBoarding related constants
    public static final String IS_FIRST_START = "is_first_start";
    public static final String OPPC_SCHEME = "oppc";
    public static final String PDF_EXTRA_IS_IMPRESSUM = "extra_pdf_impressum";

    // EXTRAS
    public static final String EXTRA_PREVIOUS_FORM_ID = "previousFormId";
    /**
     * Keys under which values are put into and read from intents; sender and receiver must use the
     * same constant, so the literal can be changed in this one place.
     */
    public static final String EXTRA_IS_FILTER_FORM = "is_filter";
    public static final String EXTRA_PDF_PAGE = "p_page";
    public static final String EXTRA_FORM_SUMMARY_STATE = "form_summary_state";
    public static final String EXTRA_CONFIRMATION_TEXT = "c_txt";
    public static final String EXTRA_CONFIRMATION_ICON = "c_icn";
    public static final String EXTRA_CONFIRMATION_TITLE = "c_ttl";
    public static final String EXTRA_SERVICE_ID = "s_id";
    public static final String EXTRA_IMAGE_POSITION = "image";
    public static final String EXTRA_SHOW_MAP = "m_show";
    public static final String EXTRA_RESOURCE_PATH = "r_path";
    public static final String EXTRA_RESOURCE_NAME = "r_name";
    public static final String EXTRA_DATETAG = "datetag";
    public static final String EXTRA_LAT = "lat";
    public static final String EXTRA_LON = "lon";
    public static final String EXTRA_FORM_ID = "f_id";
    public static final String EXTRA_TOOLBAR_TITLE = "t_title";
    public static final String EXTRA_BOX_ID = "b_id";
    public static final String EXTRA_BOX_FULL_SCREEN = "b_fs";
    public static final String EXTRA_FSC_XUCLASS = "fsc_xcs";

    public static final String EXTRA_SHOW_USER_FSC_FIRST = "fsc_fst";
    public static final String EXTRA_USER_FSC_NEEDED = "fsc_stt";

    public static final String BOX_ID_ESQ_MESSAGES = "ESQ_MESSAGES";

    /**
     * Form UUID that can be used to identify the corresponding fields
     */
    public static final String EXTRA_UUID = "fieldUUID";
    /**
     * ESQLinkUtil sets this extra to false for deep jumps and to true when a link carries a
     * servicesChanged parameter.
     */
    public static final String EXTRA_SERVICE_UPDATE = "s_update";


    public static final String EXTRA_SESSION_ID = "session_id";

    // Layout related constants
    public static final int FORM_WIDTH_FULL = 2048;
    /**
     * Two fixed widths, a full one and a limited one; no unit is stated here.
     */
    public static final int FORM_WIDTH_LIMITED = 1096;

    /**
     * Preferences
     */
    public static final String PREFERENCES_CURRENT_ACCOUNT = "currentAccount";
    public static final String SYNCADAPTER_ACCOUNTUSERNAME = "accountusername";
    public static final String PREFERENCES_FCM_TOKEN = "FCM_TOKEN";

    public static final String CHANNEL_ID = "channel_id";
    public static final String CHANNEL_NAME = "channel_name";

    // App settings key (Settings)
    public static final String PREFERENCES_USERSERVER = "userserver";
    public static final String PREFERENCES_USECACHE = "usecache";

    // Directories
    public static final String DIRECTORY_CACHEDIR = File.separator + "easysquare";
    /**
     * Each directory name starts with File.separator so it can be appended directly to a base
     * path, e.g. "/data/cache" plus DIRECTORY_CACHEDIR gives "/data/cache/easysquare" where the
     * separator is "/".
     */
    public static final String DIRECTORY_EXTERNALDIR = File.separator + "tmpgallery";
    public static final String DIRECTORY_EXTERNALDIR_PDFIMG = File.separator + "pdfimg";
    public static final String DIRECTORY_EXTERNALDIR_TEMPPDF = File.separator + "temppdf";

    // SCRIPTS
    public static final String SCRIPT_ID_DEFAULT = "UnKnownField";
    /**
     * Identifier strings for form field and element kinds, each a distinct literal.
     */
    public static final String SCRIPT_ID_TEXT_FIELD = "OPTextField";
    public static final String SCRIPT_ID_NOTE_FIELD = "OPNoteField";
    public static final String SCRIPT_ID_SECTION = "OPSection";
    public static final String SCRIPT_ID_SHEET = "OPSheet";
    public static final String SCRIPT_ID_IMAGE_FIELD = "OPImageField";
    public static final String SCRIPT_ID_GALLERY_FIELD = "OPGalleryField";
    public static final String SCRIPT_ID_CHECKBOX_FIELD = "OPCheckboxField";
    public static final String SCRIPT_ID_BUTTON_FIELD = "OPButtonField";
    public static final String SCRIPT_ID_DATE_FIELD = "OPDateField";
    public static final String SCRIPT_ID_NUMBER_FIELD = "OPNumberField";
    public static final String SCRIPT_ID_CHOICE_FIELD = "OPChoiceField";
    public static final String SCRIPT_ID_CHOICE = "OPChoice";
    public static final String SCRIPT_ID_PROGRESS_FIELD = "OPProgressField";
    public static final String SCRIPT_ID_SEPARATOR_FIELD = "OPSeparatorField";
    public static final String SCRIPT_ID_SIGNATURE_FIELD = "OPSignatureField";
    public static final String SCRIPT_ID_PDF_FIELD = "OPPDFField";
    public static final String SCRIPT_ID_ATTACHMENT_FIELD = "OPAttachmentField";
    public static final String SCRIPT_ID_AUDIO_FIELD = "OPAudioField";
    public static final String SCRIPT_ID_IMAGE = "OPImage";
    public static final String SCRIPT_ID_CONTACT_FIELD = "OPContactField";

    // Misc
    public static final String DEEP_QUERY_FORMAT = "/deepquery?q=";
    /**
     * A single non-ASCII character used as a separator; it survives only where text is kept in an
     * encoding that can hold it, such as UTF-8.
     */
    public static final String SEPARATOR_ATTRIBUTES = "♥";
    public static final long DELAY_TIME = 150;
    public static final String SCRIPT_VERSION = "1.0";

    public static final String URI_KEY = "link";

    // Constants for seperate edit script
    public static final String EDIT_SCRIPT_PATH_FORMAT = "%s/%d";
    /**
     * EDIT_SCRIPT_PATH_FORMAT takes a string and an integer, so String.format with "forms" and 3
     * gives "forms/3"; the layer-zero id is the same suffix written out for index 0.
     */
    public static final String EDIT_SCRIPT_LAYER0_PATH_ID = "/0";

    // Launch external Apps
    public static final String EXTERNAL_APP_GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";
    public static final String EXTERNAL_APP_GOOGLE_MAPS_ACTIVITY = "com.google.android.maps.MapsActivity";
    public static final String EXTERNAL_APP_GOOGLE_MAPS_ID = "comgooglemaps";

    // Permission request codes
    public static final int CAMERA_REQUEST_CODE = 700;
    /**
     * Each request code is distinct, so a permission result can be matched to the request that
     * asked for it.
     */
    public static final int RECORD_AUDIO_REQUEST_CODE = 701;
    public static final int ACCESS_FINE_LOCATION = 702;
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 777;
}
