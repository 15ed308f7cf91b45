/*
 * Classifies link strings and URIs and turns them into Android intents for navigation.
 * getNavigationIntent is the main path: getUri normalises the raw link against the current server
 * URL, and getLinkNavigationType picks an action using getAppEntryType and isOnBoardingLink. A
 * switch then builds the matching intent through IntentUtils and adds toolbar title and
 * service-update extras. Classification runs ordered checks where the first match wins, many of
 * them plain substring tests on the whole URI text. The backjump helpers detect a backjump
 * parameter and rewrite it into a deepjump query; no state is kept beyond reading the current
 * account and server URL.
 */
package com.zenrivo.easysquare.util;

import android.content.Intent;
import android.net.Uri;

import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneOffset;

import java.util.Set;

public class ESQLinkUtil {

    /**
     * getUri strips this only when it starts the link.
     */
    private static final String URL_PREFIX = "url:";

    private static final String PATH_DELIMITER = "/";
    /**
     * getNavigationIntent cuts this many characters (nine) off the front of a calShow link before
     * parsing the date.
     */
    public static final String CALENDAR_LINK_FORMAT = "?calShow=";
    private static final String MAILTO_LINK_FORMAT = "mailto:";
    private static final String TELNUMBER_LINK_FORMAT = "tel:";
    private static final String APP_TARGET_SELF = "_self";
    private static final String PDF_TYPE = ".pdf";

    private static final String LINK_TARGET_PARAM = "apptarget";
    public static final String BASE_URL_PARAM = "baseurl";
    public static final String APPLICATION_PARAM = "application";
    public static final String DEMOLOGIN_PARAM = "demologin";
    public static final String GENERAL_PARAM = "q";
    public static final String SERVICES_CHANGED_PARAM = "servicesChanged";
    public static final String ID_PARAM = "id";

    /**
     * Actions a link can trigger. Constant names are matched literally against URI text, path
     * segments and query values, so renaming a constant changes which links match.
     */
    public enum LinkNavigationType {
        calShow,
        resetForm,
        mailto,
        tel,
        openform,
        oppc,
        pdf,
        deeplink,
        deepjump,
        deepquery,
        sso,
        onboarding,
        video,
        unknown;

        /**
         * Exact, case-sensitive match against the constant names; a null argument returns false
         * because equals(null) is false, so callers may pass a last path segment or query value
         * that is null.
         */
        public static boolean contains(String str) {
            for (LinkNavigationType c : values()) {
                if (c.name().equals(str)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Kinds of entry link the app may be opened with; as with LinkNavigationType, names are
     * matched literally.
     */
    public enum LinkEntryType {
        fbsuccess,
        fbfailed,
        verifi,
        deeplink,
        deepjump,
        deepquery,
        changebaseurl,
        useractivate,
        login,
        registration,
        debugmode,
        video,
        unknown;

        /**
         * Same rule as LinkNavigationType.contains: exact name match, false for null.
         */
        public static boolean contains(String str) {
            for (LinkEntryType c : LinkEntryType.values()) {
                if (c.name().equals(str)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Determines the entry type by ordered checks where the first hit wins. The first five are
     * substring tests anywhere in the URI text, so a link containing both "useractivate" and
     * "login" is useractivate. Login also needs a hierarchical URI whose demologin parameter is
     * absent or false. After that the last path segment must equal a type name exactly, and
     * failing that the query parameters are searched.
     */
    public static LinkEntryType getAppEntryType(Uri uri) {
        final LinkEntryType linkEntryType;

        // catch onboarding entrypoints
        if (uri.toString().contains(LinkEntryType.useractivate.toString())) {
            linkEntryType = LinkEntryType.useractivate;
        } else if (uri.toString().contains(LinkEntryType.login.toString()) && uri.isHierarchical() && !uri.getBooleanQueryParameter(DEMOLOGIN_PARAM, false)) {
            linkEntryType = LinkEntryType.login;
        } else if (uri.toString().contains(LinkEntryType.registration.toString())) {
            linkEntryType = LinkEntryType.registration;
        } else if (uri.toString().contains(LinkEntryType.debugmode.toString())) {
            linkEntryType = LinkEntryType.debugmode;

        } else if (uri.toString().contains(LinkEntryType.video.toString())) {
            linkEntryType = LinkEntryType.video;
        } else if (LinkEntryType.contains(uri.getLastPathSegment())) {
            linkEntryType = LinkEntryType.valueOf(uri.getLastPathSegment());
        } else {
            // handle entry type parameter
            if (!uri.isOpaque()) {

                Set<String> queryParameterNames = uri.getQueryParameterNames();
                LinkEntryType parameterEntryType = LinkEntryType.unknown;

                // the first parameter naming an entry type, by name or by value, wins
                for (String parameterName : queryParameterNames) {

                    // A parameter counts when its name is a type name, e.g. "?deepjump=x", or its
                    // value is, e.g. "?type=deepjump"; both give deepjump.
                    if (LinkEntryType.contains(parameterName)) {
                        parameterEntryType = LinkEntryType.valueOf(parameterName);
                        break;
                    } else if (LinkEntryType.contains(uri.getQueryParameter(parameterName))) {
                        parameterEntryType = LinkEntryType.valueOf(uri.getQueryParameter(parameterName));
                        break;
                    }
                }
                linkEntryType = parameterEntryType;
            } else {
                linkEntryType = LinkEntryType.unknown;
            }
        }
        return linkEntryType;
    }

    /**
     * Onboarding includes all link navigation types which need no previous login
     */
    public static boolean isOnBoardingLink(Uri uri) {
        // The result depends only on the entry type. fbsuccess, fbfailed, verifi and changebaseurl
        // have no case here and reach the final return, so they too count as onboarding.
        switch (getAppEntryType(uri)) {
            case useractivate:
            case login:
            case registration:
            case debugmode:
                return true;
            case deeplink:
            case deepjump:
            case deepquery:
            case unknown:
                return false;
            case video:
                return false;
        }
        return true;
    }


    /**
     * @param uri Link input
     * @return Type of link action
     */
    public static LinkNavigationType getLinkNavigationType(Uri uri) {
        // Computed once for the deep-link branches below; isOnBoardingLink computes the entry type
        // again internally.
        final LinkEntryType linkEntryType = getAppEntryType(uri);
        final LinkNavigationType linkNavigationType;

        // catch onboarding entrypoints
        if (isOnBoardingLink(uri)) {
            linkNavigationType = LinkNavigationType.onboarding;

            // catch calendarShow query
        } else if (uri.toString().contains(LinkNavigationType.calShow.toString())) {
            linkNavigationType = LinkNavigationType.calShow;

            // catch resetForm query
        } else if (uri.toString().contains(LinkNavigationType.resetForm.toString())) {
            linkNavigationType = LinkNavigationType.resetForm;

        } else if (uri.toString().contains(MAILTO_LINK_FORMAT)) {
            linkNavigationType = LinkNavigationType.mailto;

        } else if (uri.toString().contains(TELNUMBER_LINK_FORMAT)) {
            linkNavigationType = LinkNavigationType.tel;

        } else if (uri.getLastPathSegment() != null && uri.getLastPathSegment().contains(PDF_TYPE)) {
            linkNavigationType = LinkNavigationType.pdf;

        } else if (uri.isOpaque()) {
            linkNavigationType = LinkNavigationType.unknown;
        } else if (LinkNavigationType.contains(uri.getLastPathSegment())) {
            // A last path segment equal to a type name wins directly, e.g. ".../deepjump" gives
            // deepjump without the account check used further down.
            linkNavigationType = LinkNavigationType.valueOf(uri.getLastPathSegment());
        } else if (LinkNavigationType.contains(uri.getQueryParameter(GENERAL_PARAM))) {
            // The "q" parameter's value is taken as the type, e.g. "?q=video" gives video.
            linkNavigationType = LinkNavigationType.valueOf(uri.getQueryParameter(GENERAL_PARAM));

        } else if (LinkNavigationType.contains(uri.getQueryParameter(LinkNavigationType.deeplink.toString()))
                || linkEntryType == LinkEntryType.deeplink) {

            // Handle Deeplink
            if (ESQAccountManager.getInstance().getCurrentAccount() != null) {
                // Deep links, jumps and queries match either a parameter named after the type
                // whose value is a type name, e.g. "?deeplink=deepjump" gives deeplink, or the
                // matching entry type; without a current account each falls back to onboarding.
                linkNavigationType = LinkNavigationType.deeplink;
            } else {
                linkNavigationType = LinkNavigationType.onboarding;
            }

        } else if (LinkNavigationType.contains(uri.getQueryParameter(LinkNavigationType.deepjump.toString()))
                || linkEntryType == LinkEntryType.deepjump) {

            // Handle Deepjump
            if (ESQAccountManager.getInstance().getCurrentAccount() != null) {
                linkNavigationType = LinkNavigationType.deepjump;
            } else {
                linkNavigationType = LinkNavigationType.onboarding;
            }

        } else if (LinkNavigationType.contains(uri.getQueryParameter(LinkNavigationType.deepquery.toString()))
                || linkEntryType == LinkEntryType.deepquery) {

            // Handle DeepQuery
            if (ESQAccountManager.getInstance().getCurrentAccount() != null) {
                linkNavigationType = LinkNavigationType.deepquery;
            } else {
                linkNavigationType = LinkNavigationType.onboarding;
            }
        } else if (LinkNavigationType.contains(uri.getQueryParameter(LinkNavigationType.sso.toString()))) {
            // Needs only the sso parameter's value to be a type name.
            linkNavigationType = LinkNavigationType.sso;
        } else if (uri.toString().contains(LinkNavigationType.openform.toString())) {
            // Another plain substring test on the whole URI text.
            linkNavigationType = LinkNavigationType.openform;
        } // Form Openlink -> oppc://forms/....
        else if (LinkNavigationType.oppc.toString().equals(uri.getScheme())) {
            // The scheme must equal "oppc" exactly.
            linkNavigationType = LinkNavigationType.oppc;
        } else if (uri.toString().contains(LinkNavigationType.video.toString())) {
            linkNavigationType = LinkNavigationType.video;
        } else {
            linkNavigationType = LinkNavigationType.unknown;
        }
        return linkNavigationType;
    }


    private static boolean isAppTargetLink(Uri uri) {
        // Only hierarchical URIs have their apptarget parameter read; the result is true only when
        // it is exactly "_self".
        String appTargetParam = uri.isHierarchical() ? uri.getQueryParameter(LINK_TARGET_PARAM) : null;
        return APP_TARGET_SELF.equals(appTargetParam);
    }


    /**
     * handles all internal links of the app
     * Returns Intent which implicitly launches PDF-VIEW, FORM, so on ...
     *
     * @param linkUrl External or internal linkUrl
     * @param serviceId Service id the link belongs to
     * @return Intent which is able to start form-ui, image-ui etc.
     */
    public static Intent getNavigationIntent(String linkUrl, String serviceId) {

        // Stays null for resetForm, openform and oppc, and for calShow when the date cannot be
        // parsed, so callers receive null in those cases.
        Intent navigationIntent = null;
        // The type comes from the rebuilt URI, while the mailto, tel and calShow cases below build
        // from the raw linkUrl text.
        final Uri uri = getUri(linkUrl, serviceId);
        LinkNavigationType linkNavigationType = getLinkNavigationType(uri);

        switch (linkNavigationType) {
            case mailto:
                if (linkUrl.startsWith("mailto://")) {
                    linkUrl = "mailto:" + linkUrl.substring(9);
                }
                navigationIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(linkUrl));
                break;
            case tel:
                navigationIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(linkUrl));
                break;
            case onboarding:
                navigationIntent = IntentUtils.getOnBoardingActivityIntent(uri);
                break;
            case deeplink:
                navigationIntent = IntentUtils.getTileActivityIntent(uri);
                break;
            case deepjump:
                navigationIntent = IntentUtils.getRootTileActivityIntent(uri);
                // The servicesChanged check after the switch can overwrite this with true, so that
                // check must come after this line.
                navigationIntent.putExtra(AppConstants.EXTRA_SERVICE_UPDATE, false);
                break;
            case deepquery:
                navigationIntent = IntentUtils.getDeepQueryHandlerIntent(uri, serviceId);
                break;
            case sso:
            case unknown:
                // Links with apptarget=_self open in the in-app browser; others go to
                // getActionViewIntent.
                if (isAppTargetLink(uri)) {
                    navigationIntent = IntentUtils.getInAppBrowserIntent(uri);
                } else {
                    navigationIntent = IntentUtils.getActionViewIntent(uri, false);
                }
                EsqService currentEsqService = null;
                if (serviceId != null) {
                    currentEsqService = ESQAccountManager.getInstance().getService(serviceId);
                }
                if (currentEsqService != null) {
                    navigationIntent.putExtra(AppConstants.EXTRA_TOOLBAR_TITLE, currentEsqService.getDisplayName());
                } else {
                    // Uses an empty title when serviceId is null or names no known service.
                    navigationIntent.putExtra(AppConstants.EXTRA_TOOLBAR_TITLE, "");
                }
                break;
            case resetForm:
                // To be implemented

                break;
            case calShow:
                // Assumes linkUrl begins with "?calShow=": the first nine characters are removed
                // and the rest is read as an ISO date-time.
                String subLinkUrl = linkUrl.substring(CALENDAR_LINK_FORMAT.length());
                final LocalDateTime localDateTimeFromIsoString = EasysquareDateFormatter.getLocalDateTimeFromIsoString(subLinkUrl);

                if (localDateTimeFromIsoString != null) {
                    // The local date-time is read as offset zero (UTC) when converted to epoch
                    // milliseconds.
                    navigationIntent = IntentUtils.getCalendarIntent(
                            localDateTimeFromIsoString.toInstant(ZoneOffset.ofTotalSeconds(0)).toEpochMilli());
                }
                break;
            case openform:
                // To be implemented
                break;
            case oppc:
                // To be implemented
                break;
            case pdf:
                if (isAppTargetLink(uri)) {
                    navigationIntent = IntentUtils.getPDFActivityIntent(uri, false);
                } else {
                    navigationIntent = IntentUtils.getActionViewIntent(uri, false);
                }
                break;
            case video:
                navigationIntent = IntentUtils.getVideoViewIntent(uri);
                break;
        }

        // check if serviceUpdate should be triggered
        // serviceUpdate must be set if servicesChanged param is in uri
        if (navigationIntent != null
                && uri.isHierarchical()
                && uri.getBooleanQueryParameter(SERVICES_CHANGED_PARAM, false)) {
            // getBooleanQueryParameter is true when the parameter is present and not "false" or
            // "0"; the isHierarchical guard keeps parameter reads off opaque URIs.
            navigationIntent.putExtra(AppConstants.EXTRA_SERVICE_UPDATE, true);
        }

        return navigationIntent;
    }

    /**
     * Creates Uri out of link for general use
     */
    public static Uri getUri(String linkUrl, String serviceId) {

        // handle old url link format -> remove "url:" prefix from link
        if (linkUrl.startsWith(URL_PREFIX)) {
            // replaceFirst takes a regex, but "url:" has no special characters, and because the
            // link starts with it, only the leading prefix is removed.
            linkUrl = linkUrl.replaceFirst("url:", "");
        }

        Uri uri = Uri.parse(linkUrl);

        // Links with a path are rebuilt. A relative link is placed under the current server URL,
        // with that URL's own path kept in front of the link's segments. An absolute link keeps
        // its scheme and authority (host and port).
        if (uri.getLastPathSegment() != null) {

            final Uri.Builder uriBuilder;
            // A URI without a scheme is relative. With a server path "/base" and the link
            // "forms/a.pdf", the result path is "/base/forms/a.pdf".
            if (!uri.isAbsolute()) {
                uriBuilder = Uri.parse(APIConstants.currentEasysquareServerUrl()).buildUpon();
            } else {
                uriBuilder = new Uri.Builder()
                        .scheme(uri.getScheme())
                        .encodedAuthority(uri.getEncodedAuthority());
            }

            for (String pathSegment : uri.getPathSegments()) {
                uriBuilder.appendPath(pathSegment);
            }

            // Each distinct name is copied once with its first value, so "?a=1&a=2" keeps only
            // "a=1"; values are decoded on read and encoded again on append.
            for (String parameterName : uri.getQueryParameterNames()) {
                uriBuilder.appendQueryParameter(parameterName, uri.getQueryParameter(parameterName));
            }

            String encodedFragment = uri.getEncodedFragment();
            // The fragment is copied in encoded form so it is not encoded a second time.
            if (encodedFragment != null) {
                uriBuilder.encodedFragment(encodedFragment);
            }

            uri = uriBuilder.build();

            // handle deepquery param -> construct full deepquery url
        } else if (uri.isHierarchical() && uri.getQueryParameter(LinkNavigationType.deepquery.toString()) != null) {
            // Handles a link with no path but a deepquery parameter. For example, "?deepquery=abc"
            // with serviceId "svc" becomes the deepquery endpoint with "?application=svc&q=abc".
            final Uri.Builder uriBuilder = Uri.parse(APIConstants.currentEasysquareServerUrl() + APIConstants.ENDPOINT_DEEPQUERY).buildUpon();
            uriBuilder.appendQueryParameter(APPLICATION_PARAM, serviceId);
            uriBuilder.appendQueryParameter(GENERAL_PARAM, uri.getQueryParameter(LinkNavigationType.deepquery.toString()));
            uri = uriBuilder.build();
        }

        // Links with no path and no deepquery parameter, such as opaque mailto links, come back
        // exactly as parsed.
        return uri;
    }

    public static boolean hasEntryUriBackjumpParameter(Uri linkUri) {
        // Case-insensitive substring test on the whole text, so "backjump" anywhere in the link
        // counts, not only as a parameter name.
        if (linkUri.toString().toLowerCase().contains("backjump")) {
            return true;
        }
        return false;
    }

    /**
     * Parse entry uri and extracts backjump parameter
     */
    public static String getBackJumpUrlString(Uri linkUri) {
        // Encoded ampersands are decoded first so "%26" inside a value becomes a parameter
        // separator, e.g. "?backjump=x%26y=1" splits into backjump "x" and y "1".
        linkUri = Uri.parse(linkUri.toString().replace("%26", "&"));
        for (String queryParameter : linkUri.getQueryParameterNames()) {

            if (queryParameter.toLowerCase().equals("backjump")) {
                // The name match ignores case. The value becomes a deepjump query with each colon
                // encoded, e.g. backjump "a:b" gives "?deepjump=a%3Ab"; null is returned below
                // when no such parameter exists.
                String valueBackJumpUri = "?deepjump=" + linkUri.getQueryParameter(queryParameter);
                return valueBackJumpUri.replace(":", "%3A");
            }
        }
        return null;
    }
}
