/*
 * Maps the XML response element of an authentication call with Simple XML and turns its optional
 * elements into flags and values for the login flow. Every element may be missing. Each Boolean
 * getter treats a missing value as false, and the string getters return null.
 */
package com.zenrivo.easysquare.data.onboarding;

import android.net.Uri;

import java.util.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "response")
public class AuthenticationResponse {

    /**
     * Message text that, when matched exactly, signals a required password change.
     */
    private static final String KEY_PASSWORD_CHANGE = "password change required";

    @Element(name = "message", required = false)
    private AuthenticationMessage message;

    @Element(name = "changepassword", required = false)
    private Boolean changepasswd;

    @Element(name = "acceptterms", required = false)
    private Boolean acceptTerms;

    @Element(name = "acceptprivacy", required = false)
    private Boolean acceptPrivacy;

    @Element(name = "regid", required = false)
    private String regid;

    @Element(name = "jumpto", required = false)
    private String jumpto;

    @Element(name = "fbuser", required = false)
    private String fbUser;

    @Element(name = "fbpassword", required = false)
    private String fbPassword;

    /**
     * Needs a message with non-null text first; then either that text equals KEY_PASSWORD_CHANGE
     * or changepassword is true. So changepassword true with no message still returns false.
     */
    public boolean isPasswordChangeRequired() {
        return message != null && message.text != null &&
                (Objects.equals(message.text, KEY_PASSWORD_CHANGE) || (changepasswd != null && changepasswd));
    }

    public boolean shouldShowAcceptTerms() {
        return acceptTerms != null && acceptTerms.equals(true);
    }

    public boolean shouldShowAcceptPrivacy() {
        return acceptPrivacy != null && acceptPrivacy.equals(true);
    }

    public String getRegid() {
        return regid;
    }

    public boolean hasFacebookData() {
        // Both user and password must be present; one alone gives false.
        return fbUser != null && fbPassword != null;
    }

    public String getFacebookUser() {
        return fbUser;
    }

    public String getFacebookPassword() {
        return fbPassword;
    }

    public String getMessageText() {
        return message == null ? null : message.text;
    }

    public Uri getJumpto() {
        // A missing or empty jumpto gives null instead of an empty Uri.
        return jumpto != null && !jumpto.isEmpty() ? Uri.parse(jumpto) : null;
    }

    @Override
    public String toString() {
        // Prints only the message, jumpto and the two acceptance flags.
        return "message: " + getMessageText()
                + "\n jumpto: " + jumpto
                + "\n shouldShowAcceptPrivacy: " + shouldShowAcceptPrivacy()
                + "\n shouldShowAcceptTerms: " + shouldShowAcceptTerms();
    }
}
