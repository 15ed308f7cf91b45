package com.zenrivo.easysquare.util;

/**
 * Brand parameters of the current server (see BrandSettings), filled when the server changes.
 */
public class ServerBrandConfig {
    private static ServerBrandConfig instance;

    public String regMethod;
    public boolean phoneNumberEditable = true;

    public static synchronized ServerBrandConfig getInstance() {
        if (instance == null) {
            instance = new ServerBrandConfig();
        }
        return instance;
    }
}
