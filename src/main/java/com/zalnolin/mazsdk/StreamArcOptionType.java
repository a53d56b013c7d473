package com.zalnolin.mazsdk;

/**
 * The targets and clip actions of the sharing sheet.
 */
public enum StreamArcOptionType {
    TWITTER, CLIPBOARD, EMAIL, EVERNOTE, FACEBOOK, LINKEDIN, MESSAGE, PINTEREST, STREAM, TUMBLR, CAMERA,
    CLIP_RESTREAM, CLIP_DELETE, CLIP_FLAG, CLIP_GO_TO_SOURCE
}
