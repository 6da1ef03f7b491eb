/*
 * Robolectric tests of the intent that send builds for the messenger's entry activity, per message
 * type and scene. They also cover the missing-messenger path, the messenger's answer broadcast,
 * the older BainuApiImpl, sign-in and an out-of-range scene. Before each test a fresh BNApiImpl is
 * initialised against the TestHost server; share() installs the messenger, sends and checks the
 * extras common to every start.
 */
package com.solranor.bainu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.solranor.bainu.api.BainuApiImpl;
import com.solranor.bainu.impl.BNApiImpl;
import com.solranor.bainu.objects.BNImageObject;
import com.solranor.bainu.objects.BNWebPageObject;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @ClassRule
    public static final TestHost HOST = new TestHost();

    private Application app;
    private BNApiImpl api;
    /**
     * Collects "type message" strings from the listener in arrival order, so tests can count
     * answers.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void initSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = new BNApiImpl(app, TestHost.APP_ID);
        // The shares check the app name that only the init answer supplies, so each test waits for
        // it first.
        TestHost.waitFor(() -> api.getBainuDownUri() != null);
    }

    private BNSendRequest listened(BNSendRequest request) {
        request.setRespListener((type, message) -> answers.add(type + " " + message));
        return request;
    }

    /** Sends the request with the messenger installed; returns the extras it was started with. */
    private Bundle share(BNSendRequest request) {
        TestHost.installMessenger(app);
        // On this path send reports true.
        assertTrue(api.send(request));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TestHost.ENTRY, started.getComponent());
        Bundle extras = started.getExtras();
        assertEquals(TestHost.APP_ID, extras.getString("BainuShareAppId"));
        assertEquals(TestHost.APP_NAME, extras.getString("BainuShareAppName"));
        // Every start here carries version code 1.
        assertEquals(1, extras.getInt("BainuVersionCode"));
        return extras;
    }

    private static BNSendRequest request(BNMediaMessage message, int scene) {
        BNSendRequest request = new BNSendRequest();
        request.message = message;
        request.scene = scene;
        return request;
    }

    @Test
    public void sharesTextImageAndWebPage() {
        Bundle text = share(TestHost.textRequest());
        // Traced codes: a text share is request type 1, share type 1; an image is share type 2 and
        // a web page 5. The scenes QOMRLG, YARLQAA and ABDR become 0, 1 and 2.
        assertEquals(1, text.getInt("BainuRequestType"));
        assertEquals(0, text.getInt("BainuScene"));
        assertEquals(1, text.getInt("BainuShareType"));
        assertEquals("hello", text.getString("BainuShareText"));

        BNImageObject image = new BNImageObject();
        image.setNetImageUri(Uri.parse("https://img.example/cat.png"));
        Bundle imageExtras = share(request(new BNMediaMessage(image), BNSendRequest.SCENE_YARLQAA));
        assertEquals(1, imageExtras.getInt("BainuScene"));
        assertEquals(2, imageExtras.getInt("BainuShareType"));
        assertEquals("https://img.example/cat.png", imageExtras.getString("BainuShareNetImageUri"));

        BNWebPageObject page = new BNWebPageObject();
        page.setWebUri(Uri.parse("http://news.example/today"));
        BNMediaMessage message = new BNMediaMessage(page);
        message.setTitle("Today");
        message.setThumbPicArray(new byte[] {1, 2, 3});
        Bundle pageExtras = share(request(message, BNSendRequest.SCENE_ABDR));
        assertEquals(2, pageExtras.getInt("BainuScene"));
        assertEquals(5, pageExtras.getInt("BainuShareType"));
        assertEquals("Today", pageExtras.getString("BainuShareTitle"));
        // The thumbnail bytes pass through unchanged under BainuShareThumb.
        assertArrayEquals(new byte[] {1, 2, 3}, pageExtras.getByteArray("BainuShareThumb"));
        assertEquals("http://news.example/today", pageExtras.getString("BainuShareWebPageUri"));
    }

    @Test
    public void olderImplementationSharesAndSaysSo() throws Exception {
        // The older implementation is initialised on its own against the same server and must
        // carry the same name and text extras.
        BainuApiImpl older = new BainuApiImpl(app, TestHost.APP_ID);
        TestHost.waitFor(() -> older.getBainuDownUri() != null);
        TestHost.installMessenger(app);
        assertTrue(older.send(TestHost.textRequest()));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TestHost.APP_NAME, started.getStringExtra("BainuShareAppName"));
        assertEquals("hello", started.getStringExtra("BainuShareText"));
    }

    @Test
    public void signInStartsTheMessengerWithRequestType2() {
        BNSendRequest login = new BNSendRequest();
        login.isLogin = true;
        // A sign-in request without a message still starts the messenger, with request type 2
        // instead of 1.
        assertEquals(2, share(login).getInt("BainuRequestType"));
    }

    @Test
    public void missingMessengerToastsAnswersAndOpensTheDownload() {
        api.send(listened(TestHost.textRequest()));
        // Idling the main looper runs the posted toast and listener work before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Bainu还没有安装或不是最新版本，请安装！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, answers.size());
        // Exactly one answer reaches the listener, with type 1.
        assertTrue(answers.get(0).startsWith("1 "));
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(TestHost.DOWNLOAD_URL, download.getDataString());
        // Only the download view started; no entry activity followed it.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void messengersAnswerReachesTheListener() {
        share(listened(TestHost.textRequest()));
        // The messenger answers with this broadcast action; its two extras become the listener's
        // type and message, here 3 and "cancelled".
        app.sendBroadcast(new Intent("com.solranor.im.action.response")
                .putExtra("BainuShareErrorType", 3)
                .putExtra("BainuShareErrorMessage", "cancelled"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertEquals("3 cancelled", answers.get(0));
    }

    @Test
    public void installedOnlyOnceTheEntryActivityIsThere() {
        // Presence of the entry activity alone switches this from false to true.
        assertFalse(api.isBainuInstalledOrLatestVersion());
        TestHost.installMessenger(app);
        assertTrue(api.isBainuInstalledOrLatestVersion());
    }

    @Test
    public void sceneOutsideZeroToTwoStartsNothing() {
        TestHost.installMessenger(app);
        BNSendRequest request = TestHost.textRequest();
        // Scenes 0 to 2 are accepted; 3 starts no activity.
        request.scene = 3;
        api.send(request);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
