package com.zalnolin.mazsdk;

import java.io.File;

/**
 * A clip to share: its image file, or its S3 URL and id once it is in the stream.
 */
public class ClipMetaData {
    public String s3_url;
    public File mFile;
    public String mSharingText;
    public boolean mStreamPrivate;
    public String c_id;
    public String rect;
    public String source_url;
    public String alt_url;
}
