package com.zalnolin.mazsdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;

/*
    Uploads a clip to S3 (unless it is already there) and then posts it to the stream.
 */
class StreamShareHandler implements S3FileUploadListener {

    private static final String LOG_TAG = "StreamSharingHelper";

    private boolean mS3UploadProcessed = false;
    private boolean mS3UploadError = false;

    // Valid URL present only for successful uploading
    private String mS3GeneratedImgUrl = null;
    // Remote location where clip file should go up.
    private String mPartialS3Path = null;

    private Object mLockObject = new Object();
    private ClipMetaData mClipMetaData = null;
    // The sharing option to be shared on this stream
    private StreamArcOptionType mType;

    // In case we want to repost(restream) a clip already in stream we need to know this
    private boolean mIsSelectedClipMode = false;
    private Map<String, String> mNetworkOptionList = null;

    /**
     * Returns immediately; upload completion and the stream post happen on a background thread,
     * and the callback is invoked from there or via RestHelper.
     */
    public void UploadtoS3andSharetoStream(final Context appContext, ClipMetaData clipMetaData,
                                    StreamArcOptionType type, Map<String, String> networkOptionList, final Callback<Map<String, Object>> callback) {
        mClipMetaData = clipMetaData;
        mType = type;
        mNetworkOptionList = networkOptionList;

        aboutToStartSharing();

        Thread thread;

        // Run in separate thread the sharing logic, A) first wait for the S3 upload, B) then
        // post to the stream.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mLockObject) {
                    try {

                        // assuming, when notified from upload success, S3UploadProcessed will be
                        // true or we will get an InterruptedException
                        while (!mS3UploadProcessed) {
                            mLockObject.wait();
                        }
                    } catch (InterruptedException e) {
                        CommonLogger.logInfo(LOG_TAG, "Upload and stream share failed with exception "+e.getMessage());
                        postFailure(appContext, callback, e.getMessage());
                        return;
                    }
                }

                // Read outside the lock but after the wait loop has observed the flag under the
                // same lock, so the values set by the callback are visible.
                if (mS3UploadError) {
                    CommonLogger.logInfo(LOG_TAG, "Upload to server failed");
                    postFailure(appContext, callback, "Upload to server failed");
                } else {
                    // Successfully uploaded the clips on S3, now calling the postToStream method
                    postToStream(appContext, callback);
                }
            }
        });

        thread.start();
    }

    /**
     * Runs on the caller's thread before the worker starts; for an already-uploaded clip it marks
     * the upload complete synchronously.
     */
    private void aboutToStartSharing() {

        // When a selected clip from stream gets shared again
        if (mClipMetaData.s3_url != null) {
            mIsSelectedClipMode = true;

            // Selected clips of stream are already uploaded to S3
            // Notifying we are done with upload to S3
            onSuccessFullyUploading(mClipMetaData.s3_url);

        } else {
            // Resets state so a reused handler does not see the previous upload's result.
            mIsSelectedClipMode = false;
            mS3UploadProcessed = false;
            mS3UploadError = false;
            mS3GeneratedImgUrl = null;

            File clipFile = mClipMetaData.mFile;
            if (clipFile == null) {
                CommonLogger.logInfo(LOG_TAG, "clip file is null, nothing to upload to server");

                // Reports failure synchronously so the waiting worker exits instead of blocking
                // forever.
                onUploadFailure();
            } else {


                String clipMimeType = "image/jpeg";
                String clipFileExt = ".jpg";

                // Assuming the clip file to share is always a jpg file
                mPartialS3Path = AmazonClientManager.getInstance().uploadFile(clipFile, clipMimeType, clipFileExt, true, this);
            }
        }
    }


    private void postToStream(Context appContext, Callback<Map<String, Object>> callback) {
        // Set the generated S3 image url in clip metadata
        mClipMetaData.s3_url = mS3GeneratedImgUrl;

        List<String> hashTagsList = StreamUtils.getInstance().getTagsFromText(mClipMetaData.mSharingText, false);
        List<RestService.ShareData> dataList = new ArrayList<RestService.ShareData>();

        RestService.ShareData data = new RestService.ShareData(mClipMetaData.mSharingText, getSharingOptionName(), hashTagsList, StreamUtils.getInstance().getAppVersion(),
                StreamUtils.getInstance().getPackageName(), "" + Build.VERSION.SDK_INT, Build.MODEL, mClipMetaData.mStreamPrivate, mNetworkOptionList);
        dataList.add(data);

        // A clip already in the stream is restreamed by id; the callback is posted to the main
        // looper because this runs on the worker thread.
        if (mIsSelectedClipMode) {
            RestHelper.getInstance().reStream(mClipMetaData.c_id, dataList, false);

            if(callback != null){
                Handler mainHandler = new Handler(appContext.getMainLooper());
                mainHandler.post( new Runnable() {
                    @Override
                    public void run() {
                        callback.success(null, null);
                    }
                } );
            }
        } else {
            RestHelper.getInstance().uploadClipToStream(mClipMetaData.rect, mClipMetaData.source_url, mClipMetaData.alt_url, mPartialS3Path,
                    dataList, callback);
        }

        RestHelper.getInstance().logFirstClipUse();
    }

    /**
     * Tells the caller that the share failed, on the main looper like the other replies.
     */
    private void postFailure(Context appContext, final Callback<Map<String, Object>> callback, final String message) {
        if (callback != null) {
            new Handler(appContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.failure(RetrofitError.unexpectedError(null, new IOException(message)));
                }
            });
        }
    }

    /**
     * Returns null for types not listed here, including the clip actions.
     */
    private String getSharingOptionName() {
        String nameString = null;

        if (mType == StreamArcOptionType.TWITTER) {
            nameString = "Twitter";
        } else if (mType == StreamArcOptionType.CLIPBOARD) {
            nameString = "Clipboard";
        } else if (mType == StreamArcOptionType.EMAIL) {
            nameString = "Email";
        } else if (mType == StreamArcOptionType.EVERNOTE) {
            nameString = "Evernote";
        } else if (mType == StreamArcOptionType.FACEBOOK) {
            nameString = "Facebook";
        } else if (mType == StreamArcOptionType.LINKEDIN) {
            nameString = "LinkedIn";
        } else if (mType == StreamArcOptionType.MESSAGE) {
            nameString = "Message";
        } else if (mType == StreamArcOptionType.PINTEREST) {
            nameString = "Pinterest";
        } else if (mType == StreamArcOptionType.STREAM) {
            nameString = "Stream";
        } else if (mType == StreamArcOptionType.TUMBLR) {
            nameString = "Tumblr";
        } else if (mType == StreamArcOptionType.CAMERA) {
            nameString = "Camera Roll";
        }

        return nameString;
    }

    private void notifyS3StatusUpdate() {
        synchronized (mLockObject) {
            // Wakes one waiter; only one worker thread waits per upload.
            mLockObject.notify();
        }
    }

    @Override
    public void onUploadFailure() {
        synchronized (mLockObject) {
            mS3UploadProcessed = true;
            mS3UploadError = true;
            mS3GeneratedImgUrl = null;

            notifyS3StatusUpdate();
        }
    }

    @Override
    public void onSuccessFullyUploading(String generatedUrl) {
        synchronized (mLockObject) {
            mS3UploadProcessed = true;
            mS3UploadError = false;
            mS3GeneratedImgUrl = generatedUrl;

            notifyS3StatusUpdate();
        }
    }
}
