/*
 * Collects the URL query parameters for one easysquare call in an insertion-ordered map. The
 * constructor always adds the API version and the language, and each chained setter then adds one
 * or more keys. Most setters skip a null value, while the profile and activation-code setters send
 * null as an empty string. Putting an existing key again replaces its value but keeps its first
 * position in the map. build() hands out the builder's own map, in the String-to-String shape that
 * the EasysquareApi methods take as their query map.
 */
package com.zenrivo.easysquare.api;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zenrivo.easysquare.BuildConfig;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.data.onboarding.Profile;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.AppConstants;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Build a list of parameter key-value pairs to make an easysquare portal call
 */
public class EasySquareCallBuilder {

    /**
     * Iteration follows insertion order, so the version and language always come first, then the
     * other keys in the order their setters were first called.
     */
    private LinkedHashMap<String, String> mCallData = new LinkedHashMap<>();

    public EasySquareCallBuilder() {
        // Fixed API version value that goes with every call made through this builder.
        mCallData.put(APIConstants.GETParameter.API_VERSION.toString(), "6.116");
        // The language is read once here, so changing the account later does not update a builder
        // that already exists.
        mCallData.put(APIConstants.GETParameter.LANGUAGE.toString(), getLanguageCode());
    }

    /**
     * The current account's language code wins when it is set. Otherwise the first allowed
     * language is used, unless the system language is also in the allowed list. Example with
     * allowed {"de","en"} and no account: system "en" gives "EN", and system "fr" gives "DE".
     * allowedLanguages must not be empty, or the [0] access throws.
     */
    public static String getLanguageCode() {
        String result;

        ESQAccount account = ESQAccountManager.getInstance().getCurrentAccount();
        if (account != null && account.getLanguageCode() != null) {
            result = account.getLanguageCode();
        }
        else {
            result = BuildConfig.allowedLanguages[0];
            String systemLanguage = Locale.getDefault().getLanguage();
            // When the system language is already the default, the search is skipped and the
            // default is kept.
            if (!systemLanguage.equalsIgnoreCase(result)) {
                boolean isSupported = false;
                for (String lang : BuildConfig.allowedLanguages) {
                    if (systemLanguage.equalsIgnoreCase(lang)) {
                        isSupported = true;
                        break;
                    }
                }

                if (isSupported) {
                    result = systemLanguage;
                }
            }
        }
        // Every path is upper-cased here, including a code taken from the account.
        return result.toUpperCase();
    }

    /**
     * Builds a new map on each call, holding the current time in milliseconds since the epoch as a
     * decimal string under the key "UTC".
     */
    public static Map<String, String> getUTCHeader() {
        Map<String, String> headers = new HashMap<>();
        headers.put("UTC", String.valueOf(System.currentTimeMillis()));
        return headers;
    }

    /**
     * Returns the live internal map, not a copy, so calling setters after build() changes the map
     * already handed out.
     */
    public LinkedHashMap<String, String> build() {
        return mCallData;
    }
    /**
     * account must not be null. A null username leaves the key out, or keeps a value set earlier.
     */
    public EasySquareCallBuilder username(ESQAccount account) {

        if(account.getUsername() != null) {
            mCallData.put(APIConstants.GETParameter.USERNAME.toString(),
                    account.getUsername());
        }

        return this;
    }

    /**
     * Stores the reason exactly as given, with no null check.
     */
    public EasySquareCallBuilder reason(String reason) {
        mCallData.put(APIConstants.GETParameter.REASON.toString(),
                reason);

        return this;
    }

    /**
     * Reads the FCM token from the default shared preferences on every call. If no token is
     * stored, the parameter is left out.
     */
    public EasySquareCallBuilder addFcmToken() {
        String token = PreferenceManager.getDefaultSharedPreferences(EasysquareApplication.getInstance())
                .getString(AppConstants.PREFERENCES_FCM_TOKEN, null);
        if (token != null) {
            mCallData.put(APIConstants.GETParameter.FCM_TOKEN.toString(),
                    token);
        }
        return this;
    }
    /**
     * Sends the enum's text, for example BOXLIST becomes command=boxlist; command must not be
     * null.
     */
    public EasySquareCallBuilder command(APIConstants.Command command) {
        mCallData.put(APIConstants.GETParameter.COMMAND.toString(),
                command.toString());
        return this;
    }

    /**
     * For example IMAGE becomes resourceType=Image, which ResourceType.fromString maps back
     * regardless of case.
     */
    public EasySquareCallBuilder resourceType(APIConstants.ResourceType resourceType) {
        mCallData.put(APIConstants.GETParameter.RESOURCE_TYPE.toString(),
                resourceType.toString());
        return this;
    }

    /**
     * A null id is skipped and does not remove an id set earlier; the same rule holds for
     * originalId, previousId and action.
     */
    public EasySquareCallBuilder resourceId(String resourceId) {

        if(resourceId != null) {
            mCallData.put(APIConstants.GETParameter.ID.toString(),
                    resourceId);
        }

        return this;
    }

    public EasySquareCallBuilder originalId(String originalId) {

        if(originalId != null) {
            mCallData.put(APIConstants.GETParameter.ORIGINAL_ID.toString(),
                    originalId);
        }

        return this;
    }

    public EasySquareCallBuilder previousId(String previousId) {

        if(previousId != null) {
            mCallData.put(APIConstants.GETParameter.PREVIOUS_RESOURCE_ID.toString(),
                    previousId);
        }

        return this;
    }

    public EasySquareCallBuilder action(String actionName) {

        if(actionName != null) {
            mCallData.put(APIConstants.GETParameter.ACTION_NAME.toString(),
                    actionName);
        }

        return this;
    }



    /**
     * Adds the "q" query parameter if it is set.
     */
    public EasySquareCallBuilder paramQ(String query) {
        if(query != null) {
            mCallData.put("q", query);
        }

        return this;
    }

    /**
     * The "application" key is a literal here and has no GETParameter entry.
     */
    public EasySquareCallBuilder paramApplication(String application) {
        if(application != null) {
            mCallData.put("application", application);
        }

        return this;
    }



    /**
     * Adds the parameters for requesting an activation code.
     *
     * @param username - user name
     * @param titleTx - title of the user
     * @param firstName - First name
     * @param lastName - Last name
     * @param street - Street address (without number)
     * @param houseNum1 - Street address number
     * @param city1 - City
     * @param postCode1 - Postal Code
     * @param tefl1 - Phone Number
     * @param birthDate - Birthday
     * @param xfservice - service the code is requested for
     */
    public EasySquareCallBuilder requestFSC(String username, String titleTx, String firstName,
                                            String lastName, String street, String houseNum1,
                                            String city1, String postCode1, String tefl1,
                                            String birthDate, String xfservice) {

        // All eleven keys are always sent, with "" for a null argument. Postal code is put before
        // city, so the query order differs from the parameter order.
        addCallDataItemSafely(APIConstants.GETParameter.USERNAME.toString(), username);
        addCallDataItemSafely(APIConstants.GETParameter.PROFILE_TITLE.toString(), titleTx);
        addCallDataItemSafely(APIConstants.GETParameter.FSC_CODE_FIRST_NAME.toString(), firstName);
        addCallDataItemSafely(APIConstants.GETParameter.FSC_CODE_LAST_NAME.toString(), lastName);
        addCallDataItemSafely(APIConstants.GETParameter.PROFILE_STREET.toString(), street);
        addCallDataItemSafely(APIConstants.GETParameter.FSC_CODE_HOUSE_NUMBER.toString(), houseNum1);
        addCallDataItemSafely(APIConstants.GETParameter.FSC_CODE_POSTAL_CODE.toString(), postCode1);
        addCallDataItemSafely(APIConstants.GETParameter.FSC_CODE_CITY.toString(), city1);
        addCallDataItemSafely(APIConstants.GETParameter.FSC_CODE_TELEFON.toString(), tefl1);
        addCallDataItemSafely(APIConstants.GETParameter.PROFILE_BIRTHDATE.toString(), birthDate);
        addCallDataItemSafely(APIConstants.GETParameter.XF_SERVICE.toString(), xfservice);

        return this;
    }

    /**
     * Always sends the literal "true" or "false".
     */
    public EasySquareCallBuilder fromTemplate(boolean fromTemplate) {
        mCallData.put(APIConstants.GETParameter.FROM_TEMPLATE.toString(),
                Boolean.toString(fromTemplate));
        return this;
    }

    /**
     * profile and its title must not be null, or name() throws. Title None is sent as an empty
     * value, and other titles as their enum name.
     */
    public EasySquareCallBuilder editProfile(Profile profile) {

        //username requested
        addCallDataItemSafely(APIConstants.GETParameter.USERNAME.toString(), profile.getUsername());

        //Check in case the title is None
        //send an empty value to  portal
        String title = profile.getTitle() == Profile.Gender.None ? null : profile.getTitle().name();
        addCallDataItemSafely(APIConstants.GETParameter.PROFILE_TITLE.toString(), title);

        //all other fields requested
        addCallDataItemSafely(APIConstants.GETParameter.PROFILE_FIRST_NAME.toString(), profile.getFirstName());
        addCallDataItemSafely(APIConstants.GETParameter.PROFILE_LAST_NAME.toString(), profile.getLastName());

        // Birth date is the only profile field that is left out when empty, and not sent as "".
        if (!TextUtils.isEmpty(profile.getBirthDate())) {
            addCallDataItemSafely(APIConstants.GETParameter.PROFILE_BIRTHDATE.toString(), profile.getBirthDate());
        }

        addCallDataItemSafely(APIConstants.GETParameter.PROFILE_STREET.toString(), profile.getStreet());
        addCallDataItemSafely(APIConstants.GETParameter.PROFILE_HOUSE_NUMBER.toString(), profile.getHouseNumber());
        addCallDataItemSafely(APIConstants.GETParameter.PROFILE_CITY.toString(), profile.getCity());
        addCallDataItemSafely(APIConstants.GETParameter.PROFILE_POST_CODE.toString(), profile.getZipCode());
        // Mail notification, phone and email are always present and become "" when null.
        addCallDataItemSafely(APIConstants.GETParameter.PROFILE_MAIL_NOTIF.toString(), profile.getMailNotification());
        addCallDataItemSafely(APIConstants.GETParameter.PROFILE_TEL.toString(), profile.getPhoneNumber());
        addCallDataItemSafely(APIConstants.GETParameter.PROFILE_EMAIL.toString(), profile.getEmail());

        return this;
    }

    /**
     * Adds the activation code if it is set.
     */
    public EasySquareCallBuilder codeActivation(String fscCode) {

        if(fscCode != null) {
            mCallData.put(APIConstants.GETParameter.FS_CODE.toString(),
                    fscCode);
        }

        return this;
    }
    /**
     * Adds the value under the key, using an empty string for a null value; empty keys are skipped
     */
    private void addCallDataItemSafely(String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            mCallData.put(key, value == null ? "" : value);
        }
    }


}
