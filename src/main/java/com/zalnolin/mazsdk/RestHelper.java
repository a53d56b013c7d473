/*
 * Sends the SDK's requests to the stream server through a Retrofit interface that getInstance
 * builds once, on first use. Each method packs its arguments into a map, and Gson writes the map
 * as the JSON body; ShareData fields go out in lower case with underscores, so optionName is sent
 * as option_name. login and uploadClipToStream pass the answer to the caller's callback, while
 * reStream and logFirstClipUse only log it through LoggingCallback. StreamUtils.init must run
 * first, because the endpoint and the stored e-mail are read through it.
 */
package com.zalnolin.mazsdk;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Talks to the stream server, at the URL of the app's settings.
 */
class RestHelper {
    private static final String LOG_TAG = "RestHelper";
    private static RestHelper mInstance = null;

    private final RestService mService;

    /**
     * The endpoint is read from the string resource only here, so a later change to that setting
     * does not reach this instance.
     */
    private RestHelper() {
        mService = new RestAdapter.Builder()
                .setEndpoint(StreamUtils.getInstance().getStringFromKey("stream_server_url"))
                .setConverter(new GsonConverter(new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()))
                .build().create(RestService.class);
    }

    /**
     * Synchronized so that two threads calling it on first use cannot build two adapters.
     */
    static synchronized RestHelper getInstance() {
        if (mInstance == null) {
            mInstance = new RestHelper();
        }
        return mInstance;
    }

    /**
     * Logs in by e-mail and password, or with a network the user is signed in to.
     */
    void login(StreamData.LoginNetworkType network, String emailOrName, String password, Callback<Map<String, Object>> callback) {
        Map<String, String> login = new HashMap<String, String>();
        // network.name() gives the enum's name, such as FACEBOOK. Any login other than EMAIL sends
        // only that name and user_name, with no password.
        login.put("network", network.name());
        if (network == StreamData.LoginNetworkType.EMAIL) {
            login.put("email", emailOrName);
            login.put("password", password);
        } else {
            login.put("user_name", emailOrName);
        }
        mService.login(login, callback);
    }

    void uploadClipToStream(String rect, String sourceUrl, String altUrl, String s3Path, List<RestService.ShareData> shareData,
                            Callback<Map<String, Object>> callback) {
        Map<String, Object> clip = new HashMap<String, Object>();
        clip.put("rect", rect);
        clip.put("source_url", sourceUrl);
        clip.put("alt_url", altUrl);
        clip.put("s3_path", s3Path);
        clip.put("share_data", shareData);
        mService.uploadClip(clip, callback);
    }

    /**
     * clipId goes into the URL path, so clip 42 posts to /clips/42/restream; the share data and
     * the private flag form the body.
     */
    void reStream(String clipId, List<RestService.ShareData> shareData, boolean streamPrivate) {
        Map<String, Object> restream = new HashMap<String, Object>();
        restream.put("share_data", shareData);
        restream.put("private", streamPrivate);
        mService.reStream(clipId, restream, new LoggingCallback("restream " + clipId));
    }

    void logFirstClipUse() {
        Map<String, String> user = new HashMap<String, String>();
        // getUserEmail returns null when no e-mail is stored, and the request is still sent.
        user.put("email", StreamData.getInstance().getUserEmail());
        mService.logFirstClipUse(user, new LoggingCallback("first clip use"));
    }

    /**
     * For calls whose answer only goes to the log.
     */
    private static class LoggingCallback implements Callback<Map<String, Object>> {
        private final String mCall;

        LoggingCallback(String call) {
            mCall = call;
        }

        @Override
        public void success(Map<String, Object> result, Response response) {
            CommonLogger.logInfo(LOG_TAG, mCall + ": " + result);
        }

        @Override
        public void failure(RetrofitError error) {
            CommonLogger.logInfo(LOG_TAG, mCall + " failed: " + error.getMessage());
        }
    }
}
