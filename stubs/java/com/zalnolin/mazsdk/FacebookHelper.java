/*
 * Stand-in for the Facebook sign-in SDK (see NetworkHelper): signs in at once.
 */
package com.zalnolin.mazsdk;

import android.content.Context;

public class FacebookHelper extends NetworkHelper {
    private static final FacebookHelper mInstance = new FacebookHelper();

    private FacebookHelper() {
        super("Facebook");
    }

    public static FacebookHelper getInstance(Context context) {
        return mInstance;
    }
}
