/*
 * Loads the current account's profile as soon as the view model is built and copies its fields
 * into observable values for data binding. The request starts in the constructor, and its callback
 * fills the fields through setProfileData and then sets isInit to true. If the request fails, the
 * error is only logged, so the fields stay empty and isInit stays false. Whether the phone number
 * is editable comes from the server brand config, read right after the request is issued.
 */
package com.zenrivo.easysquare.usecases.onboarding.viewmodel;

import androidx.databinding.ObservableField;
import androidx.lifecycle.ViewModel;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.data.onboarding.Profile;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.ServerBrandConfig;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;

import timber.log.Timber;

public class RequestFSCViewModel extends ViewModel {

    private ESQAccountManager accountManager;
    /**
     * Set once in init to the account that is current at construction time; the profile request is
     * made for this account.
     */
    private ESQAccount account;

    /**
     * Holds the gender value that the profile returns from getTitle, not free text.
     */
    public ObservableField<Profile.Gender> title = new ObservableField<>();
    public ObservableField<String> firstName = new ObservableField<>();
    public ObservableField<String> lastName = new ObservableField<>();
    /**
     * Holds the birth date already converted by EasysquareDateFormatter into a display string, not
     * the raw server value.
     */
    public ObservableField<String> birthDay = new ObservableField<>();
    public ObservableField<String> street = new ObservableField<>();
    public ObservableField<String> number = new ObservableField<>();
    public ObservableField<String> plz = new ObservableField<>();
    public ObservableField<String> place = new ObservableField<>();
    public ObservableField<String> phone = new ObservableField<>();
    public ObservableField<String> mail = new ObservableField<>();

    /**
     * Starts false and turns true only after a successful profile response, after all profile
     * fields have been set.
     */
    public ObservableField<Boolean> isInit = new ObservableField<>(false);
    /**
     * Set to false only when the brand config disallows editing; otherwise no value is ever set
     * here.
     */
    public ObservableField<Boolean> phoneNrEditable = new ObservableField<>();

    public RequestFSCViewModel() {
        accountManager = ESQAccountManager.getInstance();
        init();
    }

    private void init() {
        account = accountManager.getCurrentAccount();
        // The callback uses its own account argument, which hides the field of the same name, so
        // the profile comes from the response object.
        accountManager.requestProfile(account, new ESQCallback<ESQAccount>() {
            @Override
            public void onResponse(ESQAccount account) {
                setProfileData(account.getProfile());
                isInit.set(true);
            }

            @Override
            public void onFailure(String errorDescription) {
                Timber.e(errorDescription);
            }
        });

        // Runs right after the request is sent, without waiting for its response, so this flag is
        // ready before the profile arrives.
        if (!ServerBrandConfig.getInstance().phoneNumberEditable) {
            phoneNrEditable.set(false);
        }
    }

    /**
     * Overwrites every bound field from the given profile, which must not be null because each
     * getter is called on it directly.
     */
    public void setProfileData(Profile profile) {
        title.set(profile.getTitle());
        firstName.set(profile.getFirstName());
        lastName.set(profile.getLastName());
        birthDay.set(EasysquareDateFormatter.getPrettyDateStringFromServer(profile.getBirthDate()));
        street.set(profile.getStreet());
        number.set(profile.getHouseNumber());
        plz.set(profile.getZipCode());
        place.set(profile.getCity());
        phone.set(profile.getPhoneNumber());
        mail.set(profile.getEmail());
    }

}
