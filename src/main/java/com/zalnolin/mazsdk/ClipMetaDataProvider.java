package com.zalnolin.mazsdk;

/**
 * Implemented by the screens whose content can be clipped: it gives the share data for a clip.
 */
public interface ClipMetaDataProvider {

    class ClipDataForClip {
    }

    class StreamClipData {
        public String mAlternateUrl;
        public String mSourceUrl;
        public String mSharingText;
        public String mSharingSubject;
    }

    StreamClipData getStreamMetaData(ClipDataForClip inputParams);
}
