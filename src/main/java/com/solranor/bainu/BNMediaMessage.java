/*
 * Holds the content of one shared message: title, description, an optional thumbnail given as a
 * URI or as raw bytes, and a MediaObject payload that reports its kind as one of the integer codes
 * declared in MediaObject.
 */
package com.solranor.bainu;

import android.net.Uri;

public class BNMediaMessage {
    private String title;
    private String description;

    /**
     * 图片的缩略图
     */
    private Uri thumbNetPicUri;

    private byte[] thumbPicArray;

    public Uri getThumbNetPicUri() {
        return thumbNetPicUri;
    }

    public void setThumbNetPicUri(Uri thumbNetPicUri) {
        this.thumbNetPicUri = thumbNetPicUri;
    }

    public byte[] getThumbPicArray() {
        return thumbPicArray;
    }

    public void setThumbPicArray(byte[] thumbPicArray) {
        this.thumbPicArray = thumbPicArray;
    }

    private int type;

    private MediaObject mediaObject;

    public BNMediaMessage(MediaObject mediaObject) {
        this.mediaObject = mediaObject;
        // The type code is copied once here, so setMediaObject does not refresh it, and a null
        // mediaObject throws NullPointerException at this line.
        this.type = mediaObject.type();
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public MediaObject getMediaObject() {
        return mediaObject;
    }

    public void setMediaObject(MediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /**
     * Payload kinds implement type() to report one of these codes, with zero meaning unknown.
     */
    public interface MediaObject {

        public static final int TYPE_UNKNOWN = 0;

        public static final int TYPE_TEXT = 1;
        public static final int TYPE_IMAGE = 2;
        public static final int TYPE_MUSIC = 3;
        public static final int TYPE_VIDEO = 4;
        public static final int TYPE_WEB_PAGE = 5;
        public static final int TYPE_FILE = 6;
        public static final int TYPE_APPDATA = 7;

        public static final int TYPE_EMOJI = 8;

        int type();
    }
}
