/*
 * Checks a share message's media object and copies its content into a Bundle under fixed string
 * keys, returning whether every check passed. The type code is written first, then exactly one
 * branch runs, for text, image or web page content. Some failures return false at once; others
 * only clear a flag, so the rest of that branch still runs before false is returned. Either way,
 * entries written before a failure stay in the bundle.
 */
package com.solranor.bainu.c;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.solranor.bainu.BNMediaMessage;
import com.solranor.bainu.d.SdkLogger;
import com.solranor.bainu.objects.BNImageObject;
import com.solranor.bainu.objects.BNTextObject;
import com.solranor.bainu.objects.BNWebPageObject;

public class MediaMessageValidator {

    /**
     * Puts the media object's content into the bundle.
     * {@code noThumbnail} is true when the message carries neither thumbPicArray nor thumbUri.
     */
    public static boolean validate(BNMediaMessage mediaMessage, Bundle bundle, boolean noThumbnail, Context context) {
        // A null message logs an error and yields false without touching the bundle.
        if (mediaMessage != null) {
            BNMediaMessage.MediaObject mediaObject = mediaMessage.getMediaObject();
            if (mediaObject == null) {
                return false;
            }
            int type = mediaObject.type();
            // The type is stored before any content check, so it is in the bundle even when
            // validation later fails.
            bundle.putInt("BainuShareType", type);
            boolean flag = true;
            // The cast below relies on type() matching the concrete class, and an object reporting
            // TYPE_TEXT from another class would throw ClassCastException.
            if (type == BNMediaMessage.MediaObject.TYPE_TEXT) {
                BNTextObject textObject = (BNTextObject) mediaObject;
                String text = textObject.getText();
                // TextUtils.isEmpty treats both null and "" as empty, so either one fails the
                // check.
                if (!TextUtils.isEmpty(text)) {
                    bundle.putString("BainuShareText", text);
                } else {
                    SdkLogger.logError("Text is empty");
                    flag = false;
                }
            } else if (type == BNMediaMessage.MediaObject.TYPE_IMAGE) {
                BNImageObject imageObject = (BNImageObject) mediaObject;
                Uri netUri = imageObject.getNetImageUri();
                Uri localUri = imageObject.getLocalImageUri();
                byte[] picByte = imageObject.getPicArray();

                // Only one image source is used, chosen in the order net Uri, local Uri, byte
                // array. For example, an object with both a net Uri and a byte array puts only the
                // net Uri into the bundle, and the array is never checked.
                if (netUri != null) {
                    String netUriStr = netUri.toString();
                    if (!(URLUtil.isHttpUrl(netUriStr) || URLUtil.isHttpsUrl(netUriStr))) {
                        SdkLogger.logError("Net Picture Uri must start with http:// or https://");
                        flag = false;
                    } else {
                        bundle.putString("BainuShareNetImageUri", netUriStr);
                    }
                } else if (localUri != null) {
                    String localUriStr = localUri.toString();
                    if (URLUtil.isFileUrl(localUriStr)) {
                        // Uris inside the calling app's internal files or cache directory are
                        // rejected with an immediate false. The test is a substring match on the
                        // whole Uri string.
                        if (localUriStr.contains(context.getFilesDir().getPath())) {
                            SdkLogger.logError("Local image uri not allow containing " +
                                    context.getFilesDir().getPath() +
                                    ",because bainu no permission to load it");
                            return false;
                        }
                        if (localUriStr.contains(context.getCacheDir().getPath())) {
                            SdkLogger.logError("Local image uri not allow containing " +
                                    context.getCacheDir().getPath() +
                                    ",because bainu no permission to load it");
                            return false;
                        }

                        //===if has READ_EXTERNAL_STORAGE,we can check this image is valid
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            //===Get image size by decode image header only
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(localUriStr.replaceAll("file://", ""), options);
                            if (options.outHeight <= 0) {
                                SdkLogger.logError("not found any image from Local image Uri");
                                return false;
                            }
                        }
                        bundle.putString("BainuShareLocalImageUri", localUriStr);
                    } else {
                        SdkLogger.logError("Local image Uri must start with file://");
                        flag = false;
                    }
                } else {
                    if (picByte != null && picByte.length > 0) {
                        // The limit is 110 * 1024 = 112640 bytes, so an array of exactly that
                        // length passes and one byte more fails.
                        if (picByte.length > 110 * 1024) {
                            SdkLogger.logError("picArray size do not allow higher than 100kb");
                            flag = false;
                        } else {
                            bundle.putByteArray("BainuImageArray", picByte);
                        }
                    } else {
                        SdkLogger.logError("Picture is null");
                        flag = false;
                    }
                }
            } else if (type == BNMediaMessage.MediaObject.TYPE_WEB_PAGE) {
                // A web page share needs a thumbnail, so this is checked before the Uri and
                // returns false immediately.
                if (noThumbnail) {
                    SdkLogger.logError("thumbPicArray and thumbUri are all null");
                    return false;
                }
                BNWebPageObject webObject = (BNWebPageObject) mediaObject;
                Uri uri = webObject.getWebUri();
                if (uri == null) {
                    SdkLogger.logError("WebPage Uri is null");
                    flag = false;
                } else {
                    String uriStr = uri.toString();
                    // Only http and https are accepted. A null Uri and a wrong scheme both clear
                    // the flag instead of returning early.
                    if (!(URLUtil.isHttpsUrl(uriStr) || URLUtil.isHttpUrl(uriStr))) {
                        SdkLogger.logError("WebPage Uri must start with http:// or https://");
                        flag = false;
                    } else {
                        bundle.putString("BainuShareWebPageUri", uriStr);
                    }
                }
            } else {
                // Any other type code fails, though BainuShareType has already been written.
                SdkLogger.logError("share type is not support");
                flag = false;
            }
            return flag;
        } else {
            SdkLogger.logError("MediaMessage is null");
            return false;
        }
    }

}
