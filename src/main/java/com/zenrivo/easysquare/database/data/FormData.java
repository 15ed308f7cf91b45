package com.zenrivo.easysquare.database.data;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.data.forms.Form;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.StringWriter;

import timber.log.Timber;

/**
 * Cached form, stored as its XML under the key "serviceId/boxId/formId" (a summary form under
 * "serviceId/formId", see summaryKey).
 */
public class FormData extends RealmObject {
    @PrimaryKey
    private String key;
    private String formAsString;

    /**
     * Key of the flat summary form of a form.
     */
    public static String summaryKey(String serviceId, String formId) {
        return serviceId + File.separator + formId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFormAsString() {
        return formAsString;
    }

    public void setFormAsString(String formAsString) {
        this.formAsString = formAsString;
    }

    /**
     * Reads the stored XML; null when nothing is stored or it cannot be read.
     */
    public Form getForm() {
        if (formAsString == null) {
            return null;
        }
        try {
            return EasysquareApplication.getSerializer().read(Form.class, formAsString);
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    public void setForm(Form form) {
        try {
            StringWriter writer = new StringWriter();
            EasysquareApplication.getSerializer().write(form, writer);
            formAsString = writer.toString();
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
