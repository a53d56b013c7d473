package com.zalnolin.mazsdk;

import android.app.Activity;

import java.util.concurrent.Callable;

/**
 * A sharing network's sign-in: the settings screen asks it whether the user is signed in, signs
 * in (calling back when done) and signs out.
 */
public interface AuthorizationDialogManager {
    boolean isLoggedIn();

    void doAuthentication(Activity activity, Callable<Void> onDone);

    void logOut();
}
