/*
 * Share content holding a web page Uri. Its type() reports TYPE_WEB_PAGE, so MediaMessageValidator
 * requires a thumbnail and a non-null http or https Uri.
 */
package com.solranor.bainu.objects;

import android.net.Uri;

import com.solranor.bainu.BNMediaMessage;

public class BNWebPageObject implements BNMediaMessage.MediaObject {

    /**
     * Set web page url of the content
     */
    private Uri webUri;

    public Uri getWebUri() {
        return webUri;
    }

    public void setWebUri(Uri webUri) {
        this.webUri = webUri;
    }

    @Override
    public int type() {
        return TYPE_WEB_PAGE;
    }
}
