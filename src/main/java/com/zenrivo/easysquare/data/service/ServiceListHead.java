package com.zenrivo.easysquare.data.service;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Head of the service list (links to the terms and the privacy statement), stored in Realm under
 * the key of its ServiceListData.
 */
@Root(name = "HEAD", strict = false)
public class ServiceListHead extends RealmObject {
    @PrimaryKey
    @RealmField(name = "key")
    private String key;

    @Element(name = "TERMS_URL", required = false)
    private String termsUrl;

    @Element(name = "PRIVACY_URL", required = false)
    private String privacyUrl;

    public void setKey(String key) {
        this.key = key;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }
}
