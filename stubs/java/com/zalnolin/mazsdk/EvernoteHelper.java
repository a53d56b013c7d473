/*
 * Stand-in for the Evernote sign-in SDK (see NetworkHelper): signs in at once.
 */
package com.zalnolin.mazsdk;

import android.content.Context;

public class EvernoteHelper extends NetworkHelper {
    private static final EvernoteHelper mInstance = new EvernoteHelper();

    private EvernoteHelper() {
        super("Evernote");
    }

    public static EvernoteHelper getInstance(Context context) {
        return mInstance;
    }
}
