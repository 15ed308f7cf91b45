// Stand-in for com.franmontiel:PersistentCookieJar's SetCookieCache (the library is published only outside
// Maven Central, which is all this build reaches): cookies kept in memory and persisted in SharedPreferences.
package com.franmontiel.persistentcookiejar.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

/**
 * Stand-in for the PersistentCookieJar library's memory cookie cache (see PersistentCookieJar):
 * one cookie per name, domain and path; a newer cookie replaces the older one.
 */
public class SetCookieCache {
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public static String keyOf(Cookie cookie) {
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path() + "|" + cookie.name();
    }

    public void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            cookies.put(keyOf(cookie), cookie);
        }
    }

    public void removeAll(Collection<Cookie> oldCookies) {
        for (Cookie cookie : oldCookies) {
            cookies.remove(keyOf(cookie));
        }
    }

    public List<Cookie> getAll() {
        return new ArrayList<>(cookies.values());
    }

    public void clear() {
        cookies.clear();
    }
}
