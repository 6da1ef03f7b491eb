/*
 * Share content holding plain text. Its type() reports TYPE_TEXT, which MediaMessageValidator uses
 * to cast the object and read the text.
 */
package com.solranor.bainu.objects;

import com.solranor.bainu.BNMediaMessage;

public class BNTextObject implements BNMediaMessage.MediaObject {

    /**
     * Set text for share
     */
    String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int type() {
        return TYPE_TEXT;
    }
}
