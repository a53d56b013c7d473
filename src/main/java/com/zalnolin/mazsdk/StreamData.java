/*
 * Keeps the signed-in stream account as three entries in the SDK preferences that StreamUtils
 * opens, so StreamUtils.init must run before any call. setUser writes all three entries and logOut
 * removes all three, each in one committed edit.
 */
package com.zalnolin.mazsdk;

import android.content.SharedPreferences;

/**
 * The stream account, kept in the SDK preferences.
 */
public class StreamData {
    private static final String USER_NAME = "mazsdk_stream_user_name";
    private static final String USER_EMAIL = "mazsdk_stream_user_email";
    private static final String USER_NETWORK = "mazsdk_stream_user_network";
    private static final StreamData mInstance = new StreamData();

    public enum LoginNetworkType {FACEBOOK, TWITTER, EMAIL, UNKNOWN}

    public static StreamData getInstance() {
        return mInstance;
    }

    private SharedPreferences prefs() {
        return StreamUtils.getInstance().getPreferences();
    }

    /**
     * Being signed in means only that the network key is present.
     */
    public boolean isUserLoggedIn() {
        return prefs().contains(USER_NETWORK);
    }

    public String getUserName() {
        return prefs().getString(USER_NAME, null);
    }

    public String getUserEmail() {
        return prefs().getString(USER_EMAIL, null);
    }

    public LoginNetworkType getUserLoginNetworkType() {
        // With no stored network, the default UNKNOWN name is read back, so the result is UNKNOWN.
        return LoginNetworkType.valueOf(prefs().getString(USER_NETWORK, LoginNetworkType.UNKNOWN.name()));
    }

    public void setUser(String userName, String email, LoginNetworkType networkType) {
        // commit() writes the edit to disk before it returns.
        prefs().edit().putString(USER_NAME, userName).putString(USER_EMAIL, email).putString(USER_NETWORK, networkType.name()).commit();
    }

    public void logOut() {
        prefs().edit().remove(USER_NAME).remove(USER_EMAIL).remove(USER_NETWORK).commit();
    }
}
