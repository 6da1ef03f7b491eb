package com.solranor.bainu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.solranor.bainu.objects.BNTextObject;

import org.junit.rules.ExternalResource;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import sdkhost.InitServer;

/**
 * The device's and the server's side of the tests and the example; as a class rule it runs
 * InitServer, knowing APP_ID, with the SDK's fixed address pointed at it.
 */
final class TestHost extends ExternalResource {

    static final String APP_ID = "app-7";
    static final String APP_NAME = "Example App";
    static final String DOWNLOAD_URL = "http://download.example/messenger.apk";
    static final ComponentName ENTRY =
            new ComponentName("com.solranor.im", "com.solranor.im.bainuSdk.BNEntryActivity");

    private InitServer server;

    @Override
    protected void before() throws Exception {
        server = new InitServer(Collections.singletonMap(APP_ID, APP_NAME), DOWNLOAD_URL);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper, where the init answer is posted, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Installs the messenger's entry activity on the device. */
    static void installMessenger(Context context) {
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(ENTRY);
    }

    /** A share of the text "hello" at scene 0. */
    static BNSendRequest textRequest() {
        BNTextObject text = new BNTextObject();
        text.setText("hello");
        BNSendRequest request = new BNSendRequest();
        request.message = new BNMediaMessage(text);
        request.scene = BNSendRequest.SCENE_QOMRLG;
        return request;
    }
}
