/*
 * Builds the Intents that open the app's screens, putting extras under short string keys and an
 * optional data Uri on each. Most builders pin an explicit component made of the package
 * "com.easysquare.live.immosupport" and the target class name, so each receiving activity must
 * read back the same keys. The exceptions are getActionViewIntent and getCalendarIntent, which
 * make ACTION_VIEW intents, and getActionViewIntent pins a component only when maps is true.
 * getOpenImageOfImageFieldIntent decides whether an image tap opens the pager from
 * getImageViewPagerActivityIntent or returns null. The class keeps no state, so the methods can be
 * called in any order.
 */
package com.zenrivo.easysquare.usecases.navigation;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.imagefieldcontroller.viewpager.ImageViewPagerActivity;
import com.zenrivo.easysquare.controller.signaturefieldcontroller.SignatureActivity;
import com.zenrivo.easysquare.controller.signaturefieldcontroller.SimpleMapActivity;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.actions.SummaryActionType;
import com.zenrivo.easysquare.data.forms.GalleryField;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.editsession.FormSummaryFactory;
import com.zenrivo.easysquare.editsession.UrlHandler;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.usecases.common.EasysquareBrowser;
import com.zenrivo.easysquare.usecases.common.PDFActivity;
import com.zenrivo.easysquare.usecases.onboarding.OnBoardingActivity;
import com.zenrivo.easysquare.usecases.onboarding.deleteaccount.DeleteAccountActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.ActivateUserActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.ConfirmationActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.InputFSCActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.LoginActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.LogoutActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.PasswordChangeActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.ProfileActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.RegistrationActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.RequestFSCActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.TenantActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.TermsAndPrivacyActivity;
import com.zenrivo.easysquare.usecases.service.StaggeredServicesActivity;
import com.zenrivo.easysquare.usecases.service.video.VideoViewActivity;

import java.util.Objects;

public class IntentUtils {

    /**
     * FLAG_ACTIVITY_NEW_TASK together with FLAG_ACTIVITY_CLEAR_TASK removes every activity in the
     * task before OnBoardingActivity starts, so it becomes the only screen and Back leaves the
     * app. "s_update" is true here, the same value the root tile intent sends.
     */
    public static Intent getOnBoardingActivityIntent(Uri appUrl) {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.immosupport", OnBoardingActivity.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("s_update", true);
        intent.setData(appUrl);
        
        return intent;
    }

    /**
     * appUrl may be null, as the onboarding fragment passes it; setData(null) leaves the intent
     * without data and the login screen starts in its default state.
     */
    public static Intent getLoginActivityIntent(Uri appUrl) {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.immosupport", LoginActivity.class.getName());
        intent.setData(appUrl);
        
        return intent;
    }

    /**
     * The Uri is sent as a String under "uri", so a null videoUri throws NullPointerException here
     * rather than in the video screen.
     */
    public static Intent getVideoViewIntent(Uri videoUri){
        Intent i = new Intent();
        i.setClassName("com.easysquare.live.immosupport", VideoViewActivity.class.getName());
        i.putExtra("uri", videoUri.toString());
    
        return i;
    }

    public static Intent getDeleteActivityIntent() {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.immosupport", DeleteAccountActivity.class.getName());

        return intent;
    }

    public static Intent getLogoutActivityIntent() {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.immosupport", LogoutActivity.class.getName());

        return intent;
    }

    public static Intent getRegistrationActivityIntent() {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.immosupport", RegistrationActivity.class.getName());
        
        return intent;
    }

    /**
     * Both arrays go into the intent as they are, under "terms_strings" and "terms_booleans";
     * setting data before the component has no effect on the result.
     */
    public static Intent getTermsAndPrivacyIntent(String[] termsStrings, boolean[] termsBooleans, Uri appUrl) {
        Intent i = new Intent();
        i.setData(appUrl);
        i.putExtra("terms_strings", termsStrings);
        i.putExtra("terms_booleans", termsBooleans);
        i.setClassName("com.easysquare.live.immosupport", TermsAndPrivacyActivity.class.getName());

        return i;
    }

    public static Intent getActivateUserActivity(Uri appUrl, String[] verificationInfo) {
        Intent i = new Intent();
        i.setClassName("com.easysquare.live.immosupport", ActivateUserActivity.class.getName());
        i.putExtra("verifi_info", verificationInfo);
        i.setData(appUrl);

        return i;

    }

    public static Intent getTenantActivity(boolean fscState) {
        Intent i = new Intent();
        i.putExtra("fsc_stt", fscState);
        i.setClassName("com.easysquare.live.immosupport", TenantActivity.class.getName());

        return i;
    }

    /**
     * "fsc_xcs" is the same key that getDeepQueryHandlerIntent uses, so a screen reading it gets
     * the value from either builder.
     */
    public static Intent getRequestFSCActivityIntent(String fscXcs) {
        Intent i = new Intent();
        i.setClassName("com.easysquare.live.immosupport", RequestFSCActivity.class.getName());
        i.putExtra("fsc_xcs", fscXcs);
        
        return i;
    }

    public static Intent getInputFSCActivityIntent() {
        Intent i = new Intent();
        i.setClassName("com.easysquare.live.immosupport", InputFSCActivity.class.getName());

        return i;
    }

    public static Intent getProfileActivity() {
        Intent i = new Intent();
        i.setClassName("com.easysquare.live.immosupport", ProfileActivity.class.getName());

        return i;
    }

    public static Intent getPasswordChangeActivity() {
        Intent i = new Intent();
        i.setClassName("com.easysquare.live.immosupport", PasswordChangeActivity.class.getName());

        return i;
    }

    /**
     * Each of the three strings goes in under its own key ("c_ttl", "c_txt", "c_icn"); a null
     * argument is stored as a null extra and does not throw.
     */
    public static Intent getConfirmationActivityIntent(String title, String text, String image) {
        Intent i = new Intent();
        i.setClassName("com.easysquare.live.immosupport", ConfirmationActivity.class.getName());
        i.putExtra("c_ttl", title);
        i.putExtra("c_txt", text);
        i.putExtra("c_icn", image);
    
        return i;
    }

    /**
     * Same target as getRootTileActivityIntent, but with no flags the tile screen is pushed onto
     * the current task, and "s_update" is false.
     */
    public static Intent getTileActivityIntent(Uri appUrl) {
        Intent i = new Intent();
        i.setClassName("com.easysquare.live.immosupport", StaggeredServicesActivity.class.getName());
        i.putExtra("s_update", false);
        i.setData(appUrl);

        return i;
    }

    /**
     * Clears the whole task and sets "s_update" to true, so the tile screen becomes the new root,
     * as after a successful login.
     */
    public static Intent getRootTileActivityIntent(Uri appUrl) {
        Intent i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.setClassName("com.easysquare.live.immosupport", StaggeredServicesActivity.class.getName());
        i.putExtra("s_update", true);
        i.setData(appUrl);

        return i;
    }

    /**
     * setFlags replaces any flags with NEW_TASK alone, which lets the intent be started from a
     * context that is not an activity.
     */
    public static Intent getPDFActivityIntent(Uri appUrl, boolean impressum) {
        Intent i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setClassName("com.easysquare.live.immosupport", PDFActivity.class.getName());
        i.putExtra("extra_pdf_impressum", impressum);
        i.setData(appUrl);

        return i;

    }

    /**
     * With maps true the intent goes straight to the Google Maps activity, and starting it throws
     * ActivityNotFoundException when that app is missing. With false the system picks any viewer
     * for the Uri; the onboarding fragment opens its Facebook link this way.
     */
    public static Intent getActionViewIntent(Uri appUrl, boolean maps) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(appUrl);
        if (maps) {
            i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        }

        return i;
    }

    public static Intent getInAppBrowserIntent(Uri appUrl) {
        Intent i = new Intent();
        i.setClassName("com.easysquare.live.immosupport", EasysquareBrowser.class.getName());
        i.setData(appUrl);

        return i;
    }

    public static Intent getCalendarIntent(long onsetdate) {
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, onsetdate);
        return new Intent(Intent.ACTION_VIEW).setData(builder.build());
    }

    /**
     * DeepQueryHandler comes from this same navigation package, so it needs no import.
     */
    public static Intent getDeepQueryHandlerIntent(Uri appUrl, String fsc) {
        Intent i = new Intent();
        i.setClassName("com.easysquare.live.immosupport", DeepQueryHandler.class.getName());
        i.putExtra("fsc_xcs", fsc);
        i.setData(appUrl);

        return i;
    }

    /**
     * The form screen reads the service and box ids from "s_id" and "b_id" and its two display
     * options from "m_show" and "b_fs".
     */
    public static Intent getFormActivityIntent(String serviceId, String boxId, boolean showMap, boolean fullScreen, Uri appUrl){
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.immosupport", FormActivity.class.getName());
        intent.putExtra("s_id", serviceId);
        intent.putExtra("b_id", boxId);
        intent.putExtra("m_show", showMap);
        intent.putExtra("b_fs", fullScreen);
        intent.setData(appUrl);

        return intent;
    }

    public static Intent getSignatureActivityIntent(String serviceId, String boxId,  String fieldId, String uuid, String sessionId) {
        Intent intent = new Intent();
        // getCanonicalName returns null for local or anonymous classes, so requireNonNull fails
        // here instead of passing a null class name; for a top-level class it equals getName.
        intent.setClassName("com.easysquare.live.immosupport", Objects.requireNonNull(SignatureActivity.class.getCanonicalName()));
        intent.putExtra("fieldUUID", uuid);
        intent.putExtra("session_id", sessionId);
        intent.putExtra("s_id", serviceId);
        intent.putExtra("b_id", boxId);
        intent.putExtra("f_id", fieldId);

        return intent;
    }

    /**
     * Every option other than LONG falls back to the SHORT summary, and value must not be null.
     * The full-screen flag "b_fs" is always true here; callers add the box id ("b_id").
     */
    public static Intent getFormSummaryIntent(String formId, String serviceId, SummaryActionType.SummaryActionConfigurationOption value) {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.immosupport", FormActivity.class.getName());
        intent.putExtra("f_id", formId);
        intent.putExtra("s_id", serviceId);
        intent.putExtra("b_fs", true);

        FormSummaryFactory.FormSummaryState summaryState;
        if (value.equals(SummaryActionType.SummaryActionConfigurationOption.LONG)) {
            summaryState = FormSummaryFactory.FormSummaryState.LONG;
        } else {
            summaryState = FormSummaryFactory.FormSummaryState.SHORT;
        }
        // Only the result of getValue() is stored, not the enum, so FormActivity has to map that
        // value back itself.
        intent.putExtra("form_summary_state", summaryState.getValue());
        
        return intent;
    }

    /**
     * The coordinates are stored as float extras; the receiver must read them as floats under
     * "lat" and "lon".
     */
    public static Intent getSimpleMapActivityIntent(float latitude, float longitude) {
        Intent i = new Intent();
        i.putExtra("lon", longitude);
        i.putExtra("lat", latitude);
        i.setClassName("com.easysquare.live.immosupport", Objects.requireNonNull(SimpleMapActivity.class.getCanonicalName()));

        return i;
    }

    public static Intent getOpenImageOfImageFieldIntent(ImageField field, Image bean, UrlHandler urlHandler, String sessionId) {
        // indexOf compares with equals, so bean must be one of the field's images; for the third
        // image the pager opens at position 2.
        int position = field.getImages().indexOf(bean);

        if (position == -1){
            return null;
        }

        // A gallery that cannot zoom opens nothing, and the caller gets null.
        if (field instanceof GalleryField && !((GalleryField) field).canZoom()) {
            return null;
        }

        // an image with its own url is opened through the url handler instead of the pager
        String url = bean.getUrl();
        // The pager opens only when the url is empty or handleUrl returns false.
        if (!TextUtils.isEmpty(url) && urlHandler.handleUrl(url, false, R.string.form_errorbutton1)){
            return null;
        }

        return getImageViewPagerActivityIntent(field.getUuid(), position, sessionId);
    }

    /**
     * addFlags keeps any flags already set and adds NEW_TASK. The int position goes under "image"
     * and the pager reads the images through the field uuid and session id.
     */
    public static Intent getImageViewPagerActivityIntent(String fieldUUID, int position, String sessionId) {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.immosupport", ImageViewPagerActivity.class.getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fieldUUID", fieldUUID);
        intent.putExtra("image", position);
        intent.putExtra("session_id", sessionId);

        return intent;
    }
}
