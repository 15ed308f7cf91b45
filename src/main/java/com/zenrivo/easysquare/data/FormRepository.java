/*
 * Singleton that loads forms through the current account's service and keeps cached copies in
 * Realm under the key serviceId/boxId/formId. getForm hands the received form or URL form to the
 * view model and stores the form only when it is flagged for caching. On error it shows the
 * message and falls back to loadCurrentForm. updateCachedForm overwrites an existing cache entry
 * with a saved form but never creates one.
 */
package com.zenrivo.easysquare.data;

import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.UrlForm;
import com.zenrivo.easysquare.database.data.FormData;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.viewmodel.FormViewModel;

import io.realm.Realm;

import java.io.File;

import timber.log.Timber;

public class FormRepository {
    private static FormRepository instance = null;

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized FormRepository getInstance() {
        if (instance == null) {
            instance = new FormRepository();
        }
        return instance;
    }

    /**
     * A saved form replaces its cached copy (if it has one), so it opens again with its saved values.
     */
    public void updateCachedForm(String serviceId, String boxId, Form form) {
        // Same key format as getForm writes; for example serviceId "s1", boxId "b2" and form id
        // "f3" give "s1/b2/f3" where File.separator is "/".
        String key = serviceId + File.separator + boxId + File.separator + form.getId();
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction((r) -> {
                // Only a form that already has a cache entry is written, so forms without caching
                // stay uncached.
                if (r.where(FormData.class).equalTo("key", key).findFirst() != null) {
                    FormData formData = new FormData();
                    formData.setKey(key);
                    formData.setForm(form);
                    r.insertOrUpdate(formData);
                }
            });
        } catch (Exception e) {
            // Realm failures are logged and swallowed; the caller is not told.
            Timber.e(e);
        }
    }

    public void getForm(FormViewModel formViewModel, String serviceId, String boxId, String formId) {

        ESQAccount account = ESQAccountManager.getInstance().getCurrentAccount();

        // Without an account or service id the call returns silently and the view model receives
        // nothing.
        if (account == null || serviceId == null) {
            return;
        }
        if (account.getService(serviceId) == null) {
            return;
        }
        account.getService(serviceId).getFormWithId(formId, new EsqService.FormReceivedCallback() {
            @Override
            public void onFormReceived(Form form) {
                // The view model gets the form before it is cached, and a null form is passed on
                // as well.
                formViewModel.setLiveDataForm(form);
                // need to cache this level data only if caching for this form has been enabled
                if (form != null && form.shouldCache) {

                    try (Realm realm = Realm.getDefaultInstance()) {
                        realm.executeTransaction((r) -> {
                            FormData formData = new FormData();
                            formData.setKey(serviceId + File.separator + boxId + File.separator + formId);
                            formData.setForm(form);
                            r.insertOrUpdate(formData);
                        });
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
            }

            @Override
            public void onUrlFormReceived(UrlForm urlForm) {
                formViewModel.setLiveDataUrlForm(urlForm);
            }

            @Override
            public void onError(String message) {
                Timber.e(message);
                formViewModel.showError(message);
                // After reporting the error, the view model loads its current form instead.
                formViewModel.loadCurrentForm();
            }
        });
    }
}
