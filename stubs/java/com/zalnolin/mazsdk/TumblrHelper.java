/*
 * Stand-in for the Tumblr sign-in SDK (see NetworkHelper): signs in at once.
 */
package com.zalnolin.mazsdk;

import android.content.Context;

public class TumblrHelper extends NetworkHelper {
    private static final TumblrHelper mInstance = new TumblrHelper();

    private TumblrHelper() {
        super("Tumblr");
    }

    public static TumblrHelper getInstance(Context context) {
        return mInstance;
    }
}
