/*
 * Writes info-level messages to the Android log under the caller's tag.
 */
package com.zalnolin.mazsdk;

import android.util.Log;

public class CommonLogger {
    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }
}
