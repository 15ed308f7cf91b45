package com.zenrivo.easysquare.data.onboarding;

import android.text.TextUtils;

import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.threeten.bp.LocalDateTime;

/**
 * Data of an activation: read from the portal's answer to a verification link or taken from the
 * query of an old activation link.
 */
@Root(name = "response", strict = false)
public class VerifyInformation {
    @Element(name = "user", required = false)
    public String user;
    @Element(name = "validuntil", required = false)
    public String validuntil;
    @Element(name = "type", required = false)
    public String type;
    @Element(name = "regid", required = false)
    public String regid;
    @Element(name = "serverurl", required = false)
    public String serverurl;
    @Element(name = "email", required = false)
    public String email;
    @Element(name = "message", required = false)
    private AuthenticationMessage message;

    /**
     * True when user, type, validity, registration id and server are all given.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(user) && !TextUtils.isEmpty(type) && !TextUtils.isEmpty(validuntil)
                && !TextUtils.isEmpty(regid) && !TextUtils.isEmpty(serverurl);
    }

    /**
     * The type names the link it came from: an activation ("useractivate") or a verification
     * ("verifi").
     */
    public boolean isTypeValid() {
        return ESQLinkUtil.LinkEntryType.useractivate.name().equals(type)
                || ESQLinkUtil.LinkEntryType.verifi.name().equals(type);
    }

    /**
     * True until validuntil has passed; a plain date stays valid through that day.
     */
    public boolean isDateValid() {
        LocalDateTime until = EasysquareDateFormatter.getDateFromString(validuntil);
        if (until == null) {
            return false;
        }
        if (validuntil.trim().length() <= 10) {
            until = until.plusDays(1);
        }
        return LocalDateTime.now().isBefore(until);
    }

    public String getMessageText() {
        return message == null ? null : message.text;
    }
}
