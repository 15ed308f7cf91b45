package com.zenrivo.easysquare.api;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.data.forms.AttachedFile;
import com.zenrivo.easysquare.util.AppConstants;

import java.util.Locale;

/**
 * The constants used by the API communication builders.
 *
 * Define the service endpoints, URL parameters (GET parameter), enums used by both
 * the GET parameter and the XML file types as well the parameters used
 * by the easysquare services.
 */
public class APIConstants {

    /**
     * XML specific params and tags
     */

    public static final String DEFAULT_NAMESPACE_REFERENCE = "http://www.zenrivo.com/OPPC/XMLForms";
    public static final String META_NAMESPACE_PREFIX = "meta";
    public static final String META_NAMESPACE_REFERENCE = "http://www.zenrivo.com/OPPC/XMLFormsMetaData";

    public static final String FB_AUTH_TOKEN = "fbtoken";
    public static final String FB_AUTH_EMAIL = "email";

    /**
    ----------  Enums for GET parameters and data types (used in XML) related constants ----------
    */

    /**
     * Constant "Command" to be sent with the GET Request string parameter
     * Used in {@see EasySquareCallBuilder}
     */
    public enum Command {
        BOXLIST("boxlist"),
        GET("get"),
        ACTION("action"),
        SAVE("save");

        private final String text;

        private Command(final String text) {
            this.text = text;
        }

        /**
         * The lower-case text is the value sent as the command parameter.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Enum with possible values of the ResourceType XML file parameter and also as GET
     * string parameter.
     */
    public enum ResourceType {
        NOT_SUPPORTED("NotSupported"),
        FORM("Form"),
        IMAGE("Image"),
        AUDIO("Audio"),
        CHOICE("Choice"),
        PDF("Pdf"),
        LOG("Log");

        private final String text;

        private ResourceType(final String text) {
            this.text = text;
        }

        /**
         * Matching ignores case, so "form" and "FORM" both give FORM. Unknown text and null never
         * match and yield NOT_SUPPORTED rather than an exception.
         */
        public static ResourceType fromString(String text) {
            for (ResourceType type : ResourceType.values()) {
                if (type.text.equalsIgnoreCase(text)) {
                    return type;
                }
            }
            return ResourceType.NOT_SUPPORTED;
        }

        /**
         * Only PDF and the three image MIME types map to a resource type; every other value
         * becomes NOT_SUPPORTED. A null argument throws, because Java switches on enums cannot
         * take null.
         */
        public static ResourceType fromMimeType(AttachedFile.MimeType mimeType) {
            switch (mimeType) {
                case MIME_TYPE_PDF:
                    return PDF;

                case MIME_TYPE_JPG:
                case MIME_TYPE_JPEG:
                case MIME_TYPE_PNG:
                    return IMAGE;

                default:
                    return NOT_SUPPORTED;
            }

        }

        /**
         * toString() returns the wire value ("Form", not "FORM"), so callers must send toString()
         * rather than name().
         */
        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Names of the URL (GET) parameters sent to the easysquare services
     */
    public enum GETParameter {
        /**
         * user name
         */
        USERNAME("user"),

        /**
         * password of the user
         */
        PASSWORD("password"),

        /**
         * URL Parameter for the language used by the portal and service
         */
        LANGUAGE("sap-language"),

        /**
         * URL Parameter for the command to be passed to the service
         */
        COMMAND("command"),

        /**
         * URL Parameter for the resourceType flag, allows the easysquare service to
         * handle the GET Request correctly using this flag in correspondence to the
         * expected XML.
         *
         * Corresponds to the enum {@see ResourceType}
         */
        RESOURCE_TYPE("resourceType"),

        /**
         * flag whether the request is made from a template
         */
        FROM_TEMPLATE("fromTemplate"),

        /**
         * id of the resource
         */
        ID("id"),

        /**
         * original id of the resource
         */
        ORIGINAL_ID("originalId"),

        /**
         * previous id of the resource being transferred
         */
        PREVIOUS_RESOURCE_ID("previousResourceId"),

        /**
         * URL Parameter for the name of the action
         */
        ACTION_NAME("name"),

        /**
         * URL parameter for the specific version of the api using the service
         */
        API_VERSION("API"),

        /** user's old password for changing the password
         */
        
        OLD_PASSWORD("oldpassword"),
        /**
         * user's new password for changing password
         */
        NEW_PASSWORD("newpassword"),

        /**
         * user's old e-mail address
         */
        OLD_MAIL("oldemail"),

        REG_ID("regid"),

        /**
         * values for profile setting and the activation code services
         */
        PROFILE_TITLE("titletx"),

        FSC_CODE_FIRST_NAME("name_first"),

        FSC_CODE_LAST_NAME("name_last"),

        PROFILE_STREET("street"),

        FSC_CODE_HOUSE_NUMBER("house_num1"),

        FSC_CODE_POSTAL_CODE("post_code1"),

        FSC_CODE_CITY("city1"),

        FSC_CODE_TELEFON("tefl1"),

        PROFILE_BIRTHDATE("birthdt"),

        XF_SERVICE("xfservice"),

        FS_CODE("fscode"),

        PROFILE_FIRST_NAME("firstname"),

        PROFILE_LAST_NAME("lastname"),

        PROFILE_HOUSE_NUMBER("house_num"),

        PROFILE_POST_CODE("post_code"),

        PROFILE_CITY("city"),

        PROFILE_TEL("tel"),

        PROFILE_MAIL_NOTIF("mail_notif"),

        PROFILE_EMAIL("email"),

        /**
         * reason parameter
         */
        REASON("reason"),

        /**
         * FCM token of the device
         */
        FCM_TOKEN("fcmToken"),

        /**
         * Unlike the other entries, this text also carries its value.
         */
        MAX_AGE("max-age=0");


        private final String text;

        private GETParameter(final String text) {
            this.text = text;
        }

        /**
         * Callers use this text as the parameter key, so changing it changes what the server
         * receives.
         */
        @Override
        public String toString() {
            return text;
        }

    }

    /**
     * These segments start with "/" so they can be appended directly to a server URL.
     */
    public static String TERMS_PATH_SEGMENT = "/terms";
    public static String AUTHENTICATE_PATH_SEGMENT = "/authenticate";
    public static String ACTIVATE_FSC_PATH_SEGMENT = "/activatefsc";
    public static String EDIT_PROFILE_PATH_SEGMENT = "/editprofile";
    public static String SERVICES_PATH_SEGMENT = "/services";
    public static String BRAND_SETTINGS_URL = "/brandparameter";
    private static final String EASYSQUARE_BASE_URL_WITH_ALIAS =
            String.format(Locale.US,
                          "%s://%s/%s",
                          "https",
                          "portal1s.easysquare.com",
                          "immosupport");
    /**
     * Default base url of the easysquare server api, used when no user specific server is stored.
     */
    public static String EASYSQUARE_SERVER_URL =
            String.format(Locale.US,
                    "%s/%s",
                    EASYSQUARE_BASE_URL_WITH_ALIAS,
                    "api5");
    /**
     * Built on each call from currentEasysquareServerUrl(), so they follow a changed "userserver".
     */
    public static String forgotPasswordUrl() { return currentEasysquareServerUrl() + "/forgotpassword"; }
    public static String registerUrl() { return currentEasysquareServerUrl() + "/register"; }
    public static String setPasswordUrl() { return currentEasysquareServerUrl() + "/setpassword"; }
    public static String facebookUrl() { return currentEasysquareServerUrl() + "/fbauth"; }

    /**
     * Returns the "userserver" value from the default shared preferences when it is non-empty,
     * otherwise the built-in default. It reads the preference on every call.
     */
    public static String currentEasysquareServerUrl() {
        String userServer = PreferenceManager.getDefaultSharedPreferences(EasysquareApplication.getInstance().getBaseContext()).getString(AppConstants.PREFERENCES_USERSERVER, null);
        if (!TextUtils.isEmpty(userServer)) {
            return userServer;
        }
        return EASYSQUARE_SERVER_URL;
    }
    public static String ENDPOINT_DEEPQUERY = "/deepquery";
    /**
     * Unlike the constants around them, these two have no leading slash.
     */
    public static final String ENDPOINT_DEEPJUMP = "deepjump";
    public static final String ENDPOINT_BACKJUMP = "backjump";
    public static String GET_PROFILE = "/getprofile";
    public static String CHANGE_RESPONSE_CODE_FROM_500_TO_401 = "change statusCode 500 to 401";

    /**
     * Checks whether the response code lies in the accepted success range 200 - 210.
     */
    public static boolean isResponseCodeOk(int responseCode) {
        // Both ends of the range count as success: 200 and 210 pass, 199 and 211 fail.
        return responseCode >= 200 && responseCode <= 210;
    }

}
