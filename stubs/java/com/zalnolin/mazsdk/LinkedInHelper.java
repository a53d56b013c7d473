/*
 * Stand-in for the LinkedIn sign-in SDK (see NetworkHelper): signs in at once.
 */
package com.zalnolin.mazsdk;

import android.content.Context;

public class LinkedInHelper extends NetworkHelper {
    private static final LinkedInHelper mInstance = new LinkedInHelper();

    private LinkedInHelper() {
        super("LinkedIn");
    }

    public static LinkedInHelper getInstance(Context context) {
        return mInstance;
    }
}
