/*
 * Stand-in for a sharing network's sign-in SDK, which is not rebuilt here: it keeps the login
 * state in the SDK preferences and signs in at once, with no dialog and no network.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;

import java.util.concurrent.Callable;

public abstract class NetworkHelper implements AuthorizationDialogManager {
    private final String mNetworkName;

    protected NetworkHelper(String networkName) {
        mNetworkName = networkName;
    }

    private String loginKey() {
        return "mazsdk_standin_" + mNetworkName + "_logged_in";
    }

    @Override
    public boolean isLoggedIn() {
        return StreamUtils.getInstance().getPreferences().getBoolean(loginKey(), false);
    }

    @Override
    public void doAuthentication(Activity activity, Callable<Void> onDone) {
        StreamUtils.getInstance().getPrefsEditor().putBoolean(loginKey(), true).commit();
        try {
            onDone.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void logOut() {
        StreamUtils.getInstance().getPrefsEditor().remove(loginKey()).commit();
    }

    /** The signed-in account's name on the network. */
    public String getUserName() {
        return mNetworkName + " user";
    }
}
