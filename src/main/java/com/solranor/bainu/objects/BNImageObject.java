package com.solranor.bainu.objects;

import android.net.Uri;

import com.solranor.bainu.BNMediaMessage;

/**
 * Only one source is used: the validator prefers netImageUri, then localImageUri, then picArray,
 * which may hold at most 110 * 1024 bytes.
 */
public class BNImageObject implements BNMediaMessage.MediaObject {
    /**
     * Set byte array of the image
     */
    private byte[] picArray;

    /**
     * Set local Uri of the image
     */
    private Uri localImageUri;

    /**
     * Set net Uri of the image
     */
    private Uri netImageUri;

    public byte[] getPicArray() {
        return picArray;
    }

    public void setPicArray(byte[] picArray) {
        this.picArray = picArray;
    }

    public Uri getLocalImageUri() {
        return localImageUri;
    }

    public void setLocalImageUri(Uri localImageUri) {
        this.localImageUri = localImageUri;
    }

    public Uri getNetImageUri() {
        return netImageUri;
    }

    public void setNetImageUri(Uri netImageUri) {
        this.netImageUri = netImageUri;
    }

    @Override
    public int type() {
        return TYPE_IMAGE;
    }
}
