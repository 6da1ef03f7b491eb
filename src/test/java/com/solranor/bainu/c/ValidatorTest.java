/*
 * Robolectric tests of SendRequestValidator and MediaMessageValidator, which check a message and
 * copy its fields into a Bundle. validate goes through the send request with false as the flag,
 * and validateImage calls the media validator directly with true. Each helper creates a new
 * bundle, so assertions see only the last call's output.
 */
package com.solranor.bainu.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.solranor.bainu.BNMediaMessage;
import com.solranor.bainu.BNSendRequest;
import com.solranor.bainu.objects.BNImageObject;
import com.solranor.bainu.objects.BNTextObject;
import com.solranor.bainu.objects.BNWebPageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ValidatorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Bundle bundle;

    private boolean validate(BNMediaMessage message) {
        BNSendRequest request = new BNSendRequest();
        request.message = message;
        bundle = new Bundle();
        return SendRequestValidator.validate(request, bundle, false, context);
    }

    private boolean validateImage(BNImageObject image) {
        bundle = new Bundle();
        return MediaMessageValidator.validate(new BNMediaMessage(image), bundle, true, context);
    }

    private static BNImageObject picArray(int size) {
        BNImageObject image = new BNImageObject();
        image.setPicArray(new byte[size]);
        return image;
    }

    private static BNImageObject localImage(File file) {
        BNImageObject image = new BNImageObject();
        image.setLocalImageUri(Uri.fromFile(file));
        return image;
    }

    private static BNMediaMessage webPage(String title, String url) {
        BNWebPageObject page = new BNWebPageObject();
        page.setWebUri(Uri.parse(url));
        BNMediaMessage message = new BNMediaMessage(page);
        message.setTitle(title);
        message.setThumbNetPicUri(Uri.parse("https://img.example/thumb.png"));
        return message;
    }

    @Test
    public void emptyTextIsRefused() {
        BNTextObject text = new BNTextObject();
        text.setText("");
        assertFalse(validate(new BNMediaMessage(text)));
    }

    @Test
    public void netUriWinsOverTheOtherImageSources() {
        // The image has all three sources; the net URI alone is copied.
        BNImageObject image = picArray(10);
        image.setNetImageUri(Uri.parse("http://img.example/a.png"));
        image.setLocalImageUri(Uri.parse("content://media/1"));
        assertTrue(validateImage(image));
        assertEquals("http://img.example/a.png", bundle.getString("BainuShareNetImageUri"));
        assertNull(bundle.getString("BainuShareLocalImageUri"));
        assertNull(bundle.getByteArray("BainuImageArray"));

        // With an ftp net URI the image is refused rather than falling back to the local URI or
        // the bytes.
        image.setNetImageUri(Uri.parse("ftp://img.example/a.png"));
        assertFalse(validateImage(image));
    }

    @Test
    public void localImageMustBeAFileOutsideTheAppsPrivateFolders() {
        BNImageObject content = new BNImageObject();
        content.setLocalImageUri(Uri.parse("content://media/1"));
        assertFalse(validateImage(content));
        // A content URI and files under the app's files or cache folder are refused, while a path
        // outside them passes and is stored as its file URI string.
        assertFalse(validateImage(localImage(new File(context.getFilesDir(), "a.png"))));
        assertFalse(validateImage(localImage(new File(context.getCacheDir(), "a.png"))));

        File shared = new File("/sdcard/Pictures/a.png");
        assertTrue(validateImage(localImage(shared)));
        assertEquals(Uri.fromFile(shared).toString(), bundle.getString("BainuShareLocalImageUri"));
    }

    @Test
    public void picArrayMayHoldUpTo110KiB() {
        // The limit is inclusive: 112640 bytes pass and 112641 are refused.
        assertTrue(validateImage(picArray(110 * 1024)));
        assertEquals(110 * 1024, bundle.getByteArray("BainuImageArray").length);
        assertFalse(validateImage(picArray(110 * 1024 + 1)));
    }

    @Test
    public void webPageNeedsThumbnailTitleAndHttpUrl() {
        assertTrue(validate(webPage("News", "https://news.example/")));
        assertEquals("https://img.example/thumb.png", bundle.getString("BainuShareThumbUri"));

        // Each refused case below differs from the accepted page in one respect: no thumbnail, an
        // empty title, or an ftp address.
        BNMediaMessage noThumb = webPage("News", "https://news.example/");
        noThumb.setThumbNetPicUri(null);
        assertFalse(validate(noThumb));
        assertFalse(validate(webPage("", "https://news.example/")));
        assertFalse(validate(webPage("News", "ftp://news.example/")));
    }

    @Test
    public void thumbnailMustBeSmallOrAnHttpUri() {
        BNMediaMessage bigThumb = webPage("News", "https://news.example/");
        // The 60000-byte thumbnail is refused, though it is far under the 110 KiB image limit and
        // a valid net thumbnail is also set.
        bigThumb.setThumbPicArray(new byte[60000]);
        assertFalse(validate(bigThumb));

        BNMediaMessage ftpThumb = webPage("News", "https://news.example/");
        // A thumbnail URI must be http or https like the page address.
        ftpThumb.setThumbNetPicUri(Uri.parse("ftp://img.example/thumb.png"));
        assertFalse(validate(ftpThumb));
    }
}
