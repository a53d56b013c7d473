/*
 * Declares the stream server's four POST calls for Retrofit. Each answers with a JSON object that
 * is read as a map and handed to the callback. ShareData is the record for one share, sent inside
 * the clip and restream bodies.
 */
package com.zalnolin.mazsdk;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * The stream server's calls.
 */
interface RestService {

    @POST("/users/login")
    void login(@Body Map<String, String> login, Callback<Map<String, Object>> callback);

    @POST("/clips")
    void uploadClip(@Body Map<String, Object> clip, Callback<Map<String, Object>> callback);

    /**
     * Retrofit puts clipId into the path, URL-encoded, so clip 42 posts to /clips/42/restream.
     */
    @POST("/clips/{clipId}/restream")
    void reStream(@Path("clipId") String clipId, @Body Map<String, Object> restream, Callback<Map<String, Object>> callback);

    @POST("/users/first_clip_use")
    void logFirstClipUse(@Body Map<String, String> user, Callback<Map<String, Object>> callback);

    /**
     * One share of a clip: its text and where and from what it was shared.
     */
    class ShareData {
        /**
         * Gson writes these fields by reflection under RestHelper's naming policy, so hashTags
         * goes out as hash_tags and streamPrivate as stream_private; the keys of networkOptions go
         * out unchanged.
         */
        final String text;
        final String optionName;
        final List<String> hashTags;
        final String appVersion;
        final String packageName;
        final String osVersion;
        final String model;
        final boolean streamPrivate;
        final Map<String, String> networkOptions;

        ShareData(String text, String optionName, List<String> hashTags, String appVersion, String packageName, String osVersion,
                  String model, boolean streamPrivate, Map<String, String> networkOptions) {
            this.text = text;
            this.optionName = optionName;
            this.hashTags = hashTags;
            this.appVersion = appVersion;
            this.packageName = packageName;
            this.osVersion = osVersion;
            this.model = model;
            this.streamPrivate = streamPrivate;
            this.networkOptions = networkOptions;
        }
    }
}
