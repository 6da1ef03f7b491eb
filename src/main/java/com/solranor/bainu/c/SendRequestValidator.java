/*
 * Checks the title, description and thumbnail of a send request's message and writes them into the
 * bundle, then hands the same bundle to MediaMessageValidator for the media content. A thumbnail
 * byte array takes priority over a thumbnail Uri. When neither is set, the noThumbnail value
 * passed on is forced to true.
 */
package com.solranor.bainu.c;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.solranor.bainu.BNMediaMessage;
import com.solranor.bainu.BNSendRequest;
import com.solranor.bainu.d.SdkLogger;

public class SendRequestValidator {

    public static boolean validate(BNSendRequest sendRequest, Bundle bundle, boolean noThumbnail, Context context) {
        String title = null;
        String description = null;
        byte[] thumbArray = null;
        Uri thumbUri = null;
        boolean flag = true;
        // sendRequest itself must be non-null, because reading message from a null request throws
        // NullPointerException.
        BNMediaMessage message = sendRequest.message;
        if (null != message) {
            title = message.getTitle();
            description = message.getDescription();
            thumbArray = message.getThumbPicArray();
            thumbUri = message.getThumbNetPicUri();
            BNMediaMessage.MediaObject object = message.getMediaObject();
            if (object == null) {
                SdkLogger.logError("MediaObject is null");
                return false;
            }
            // Only web page shares require a non-empty title. The title and description are stored
            // either way, possibly as null.
            if (message.getMediaObject().type() == BNMediaMessage.MediaObject.TYPE_WEB_PAGE && TextUtils.isEmpty(title)) {
                SdkLogger.logError("WebPage title is empty");
                flag = false;
            }
            bundle.putString("BainuShareTitle", title);
            bundle.putString("BainuShareDescription", description);
            if (null != thumbArray) {

                // The bound is strict: 59999 bytes pass and 60000 fail.
                if (thumbArray.length < 60000) {
                    bundle.putByteArray("BainuShareThumb", thumbArray);
                } else {
                    SdkLogger.logError("ThumbArray.length must be less than 60000");
                    flag = false;
                }

            } else if (null != thumbUri) {
                String url = thumbUri.toString();
                if (!(URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url))) {
                    SdkLogger.logError("thumbUri must start with http:// or https://");
                    flag = false;
                } else {
                    bundle.putString("BainuShareThumbUri", url);
                }
            } else {
                // no thumbnail given at all
                noThumbnail = true;
            }
        }
        // The && short-circuits, so media validation and its bundle writes are skipped once a
        // check here has failed. A null message still reaches MediaMessageValidator, which logs an
        // error and returns false.
        return flag && MediaMessageValidator.validate(message, bundle, noThumbnail, context);
    }
}
