/*
 * Robolectric tests of SDK start-up against the local init server that the TestHost class rule
 * runs. The init answer supplies the download address and the app name, and init also starts
 * push-service intents; later shares carry that name. An app id the server does not know leaves
 * the SDK without a download address and sending nothing. The last two tests cover HttpClient's
 * failure callback and RequestParams' form encoding on their own.
 */
package com.solranor.bainu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.solranor.bainu.impl.BNApiImpl;
import com.solranor.bainu.net.HttpClient;
import com.solranor.bainu.net.RequestParams;
import com.solranor.bainu.net.ResponseCallback;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @ClassRule
    public static final TestHost HOST = new TestHost();

    @Test
    public void initTakesTheServersAnswerAndStartsPushServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Init asks the server asynchronously and the answer is posted to the main looper, so
        // getBainuDownUri stays null until waitFor has idled that looper after the answer came.
        BNApiFactory.init(app, TestHost.APP_ID);
        BNApi api = BNApiFactory.getBNApi();
        TestHost.waitFor(() -> api.getBainuDownUri() != null);
        assertEquals(TestHost.DOWNLOAD_URL, api.getBainuDownUri());

        Set<String> pushed = new HashSet<>();
        // getNextStartedService hands out the started services one at a time and gives null once
        // none are left, so the loop drains every service that init started.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals("com.solranor.intent.action.push", service.getAction());
            pushed.add(service.getPackage());
        }
        // The set ignores order and repeats, so together with the next line this requires exactly
        // these two packages to have been targeted.
        assertEquals(2, pushed.size());
        assertTrue(pushed.contains("com.solranor.dic") && pushed.contains("com.solranor.im"));

        // Without the entry activity registered, send would take the missing-messenger path (toast
        // and download) instead of starting the messenger.
        TestHost.installMessenger(app);
        api.send(TestHost.textRequest());
        // TestHost maps APP_ID to APP_NAME on the server, so this shows the answer's name was kept
        // and put into the share intent, not only the URL.
        assertEquals(TestHost.APP_NAME,
                shadowOf(app).getNextStartedActivity().getStringExtra("BainuShareAppName"));
    }

    @Test
    public void unknownAppLeavesTheSdkUnready() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.installMessenger(app);
        // The implementation is built directly with an id that the server answers with ET 1 and
        // the message "unknown-app is not registered".
        BNApiImpl api = new BNApiImpl(app, "unknown-app");
        // A null download address is also the state before any answer, so the test waits for the
        // logged refusal instead.
        TestHost.waitFor(() -> ShadowLog.getLogsForTag("BainuSdk").stream()
                .anyMatch(log -> log.msg.contains("unknown-app is not registered")));
        assertNull(api.getBainuDownUri());
        api.send(TestHost.textRequest());
        // Even with the messenger installed, no activity starts, since init never succeeded.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serverErrorReachesOnFailure() throws Exception {
        RequestParams params = new RequestParams();
        // The server registers only the two init paths, so this request gets the HTTP server's
        // 404, reached through the proxy settings TestHost made.
        params.setUrl("https://sdk-host.example/web/oauth2/missing");
        // The callback may run off the test thread, hence an AtomicBoolean; waitFor fails the test
        // after 10 seconds.
        AtomicBoolean failed = new AtomicBoolean();
        HttpClient.getInstance().request(params, new ResponseCallback() {
            @Override
            public void onSuccess(String res) {
            }

            @Override
            public void onFailure() {
                failed.set(true);
            }
        });
        TestHost.waitFor(failed::get);
    }

    @Test
    public void paramsAreFormEncoded() {
        RequestParams params = new RequestParams();
        params.addParam("version", "1.0 beta&x=ü");
        // Traced: the space becomes %20 (not +), & becomes %26, = becomes %3D, and ü is written as
        // its UTF-8 bytes C3 BC.
        assertEquals("version=1.0%20beta%26x%3D%C3%BC",
                new String(params.encodeParams(), StandardCharsets.US_ASCII));
    }
}
