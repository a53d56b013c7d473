package com.zalnolin.mazsdk;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.torritra.ui.MagAppZineApp;

import java.io.File;
import java.util.UUID;

/**
 * Uploads clip files to the clips bucket of the app's settings.
 */
class AmazonClientManager {
    private static final String LOG_TAG = "AmazonClientManager";
    private static final String CLIPS_FOLDER = "clips/";
    private static AmazonClientManager mInstance = null;

    static synchronized AmazonClientManager getInstance() {
        if (mInstance == null) {
            mInstance = new AmazonClientManager();
        }
        return mInstance;
    }

    /**
     * Returns the object's path at once; the upload runs on its own thread and reports its end to
     * the listener from there.
     */
    String uploadFile(final File file, String mimeType, String extension, boolean publicRead, final S3FileUploadListener listener) {
        final String bucket = StreamUtils.getInstance().getStringFromKey("s3_clips_bucket");
        // The extension is appended as is and no dot is added: ".mp4" yields clips/<uuid>.mp4.
        final String path = CLIPS_FOLDER + UUID.randomUUID() + extension;
        final ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType(mimeType);
        final PutObjectRequest request = new PutObjectRequest(bucket, path, file).withMetadata(metadata);
        if (publicRead) {
            request.setCannedAcl(CannedAccessControlList.PublicRead);
        }

        // Both listener calls run on this worker thread, not the caller's, so UI work in them must
        // be posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((MagAppZineApp) StreamUtils.getInstance().getContext()).getS3Client().putObject(request);
                } catch (Exception e) {
                    CommonLogger.logInfo(LOG_TAG, "Upload of " + path + " failed: " + e.getMessage());
                    listener.onUploadFailure();
                    return;
                }
                listener.onSuccessFullyUploading("s3://" + bucket + "/" + path);
            }
        }).start();

        // Returned before the upload ends, so the object may not exist yet.
        return path;
    }
}
