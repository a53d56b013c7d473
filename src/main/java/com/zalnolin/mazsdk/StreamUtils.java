/*
 * Holds the application context for the SDK. It resolves layouts, strings and drawables by name
 * through Res, opens the private preferences that StreamData keeps the account in, and builds
 * alerts, web-screen intents and hashtag lists. init must run before getInstance returns anything
 * usable, and every resource method reads through that one context.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.torritra.res.Res;
import com.torritra.ui.MazWebActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SDK's access to the app: its resources by name, the SDK preferences, alerts and the web
 * screen. The app gives it its context at start.
 */
public class StreamUtils {
    private static final String PREFERENCES_NAME = "mazsdk_prefs";
    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");
    /**
     * Stays null until init runs. Each call to init replaces it, so the last context given wins,
     * and getInstance returns null before the first call.
     */
    private static StreamUtils mInstance = null;

    private final Context mContext;

    private StreamUtils(Context context) {
        mContext = context;
    }

    public static synchronized void init(Context appContext) {
        mInstance = new StreamUtils(appContext);
    }

    public static synchronized StreamUtils getInstance() {
        return mInstance;
    }

    Context getContext() {
        return mContext;
    }

    public String getStringFromKey(String key) {
        // Res turns the key into a resource id, and the string is then read through the stored
        // context.
        return mContext.getString(Res.getIdentifier(key, Res.string.getClass()));
    }

    public int getLayoutFromKey(String key) {
        return Res.getIdentifier(key, Res.layout.getClass());
    }

    public Drawable getDrawableFromKey(String key) {
        return mContext.getResources().getDrawable(Res.getIdentifier(key, Res.drawable.getClass()));
    }

    /**
     * Every call opens the same private file, the one StreamData keeps the account in.
     */
    public SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor getPrefsEditor() {
        return getPreferences().edit();
    }

    /**
     * OK reports true to the listener; with withCancel a Cancel button reports false.
     */
    public AlertDialog showAlert(Activity activity, String title, String msg, boolean withCancel, final onAlertDismissListener listener) {
        // setCancelable(false) means neither back nor a touch outside can close the dialog. Only
        // the buttons close it, and each one calls the listener, so the listener must not be null.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onAlertDismiss(true);
                    }
                });
        if (withCancel) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onAlertDismiss(false);
                }
            });
        }
        // show() displays the dialog and returns it, so the caller can dismiss it later.
        return builder.show();
    }

    /**
     * A title shows the page in an action-bar window, none in the sliding panel.
     */
    public void showWebActivity(Activity activity, String url, String title, boolean fullscreen) {
        Intent intent = new Intent(activity, MazWebActivity.class);
        intent.putExtra(MazWebActivity.WEB_URL_EXTRA, url);
        // Without a title the extra is left out entirely; the fullscreen flag is sent either way.
        if (title != null) {
            intent.putExtra(MazWebActivity.ACTION_BAR_TITLE_EXTRA, title);
        }
        intent.putExtra(MazWebActivity.SHOW_FULLSCREEN_EXTRA, fullscreen);
        activity.startActivity(intent);
    }

    /**
     * The #hashtags of the text, with or without their #.
     */
    public List<String> getTagsFromText(String text, boolean keepHashSign) {
        // For example, "Ship #fast, #v2!" gives [#fast, #v2] when keepHashSign is set and [fast,
        // v2] when it is not. Null text, or text with no tags, gives an empty list, and repeated
        // tags are kept in order.
        List<String> tags = new ArrayList<String>();
        if (text != null) {
            Matcher matcher = HASHTAG.matcher(text);
            while (matcher.find()) {
                tags.add(matcher.group(keepHashSign ? 0 : 1));
            }
        }
        return tags;
    }

    public String getAppVersion() {
        try {
            // Reads the versionName of this app's own package; if the package is not found, the
            // result is an empty string.
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getPackageName() {
        return mContext.getPackageName();
    }
}
