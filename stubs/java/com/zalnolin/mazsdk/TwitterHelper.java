/*
 * Stand-in for the Twitter sign-in SDK (see NetworkHelper): signs in at once.
 */
package com.zalnolin.mazsdk;

import android.content.Context;

public class TwitterHelper extends NetworkHelper {
    private static final TwitterHelper mInstance = new TwitterHelper();

    private TwitterHelper() {
        super("Twitter");
    }

    public static TwitterHelper getInstance(Context context) {
        return mInstance;
    }
}
