/*
 * Receives the outcome of an upload: a failure, or success with the file's URL.
 */
package com.zalnolin.mazsdk;

public interface S3FileUploadListener {
    void onUploadFailure();

    void onSuccessFullyUploading(String url);
}
