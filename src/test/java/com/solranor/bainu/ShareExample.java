/*
 * Runnable example of the embedding app's path: it inits, waits for the server's answer, installs
 * the messenger, sends a text from the -Dtext property or a default, and prints the started
 * component with its extras. It then plays the messenger's answer broadcast so the listener prints
 * the result.
 */
package com.solranor.bainu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.solranor.bainu.objects.BNTextObject;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TreeSet;

/**
 * Shares a text to the messenger as an embedding app does:
 * mvn -q test -Dtest=ShareExample [-Dtext="..."]
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {

    @ClassRule
    public static final TestHost HOST = new TestHost();

    @Test
    public void shareText() throws Exception {
        // the app's Application.onCreate
        Application app = RuntimeEnvironment.getApplication();
        BNApiFactory.init(app, TestHost.APP_ID);
        // Sending before the init answer arrives would lack the app name that the messenger
        // receives.
        TestHost.waitFor(() -> BNApiFactory.getBNApi().getBainuDownUri() != null);
        TestHost.installMessenger(app);

        BNTextObject text = new BNTextObject();
        text.setText(System.getProperty("text", "Hello from the SDK"));
        BNSendRequest request = new BNSendRequest();
        request.message = new BNMediaMessage(text);
        // ShareTest shows this scene arriving as BainuScene 0.
        request.scene = BNSendRequest.SCENE_QOMRLG;
        request.setRespListener((type, message) ->
                System.out.println("listener received: type " + type + ", message " + message));
        BNApiFactory.getBNApi().send(request);

        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println(started.getComponent().flattenToShortString() + " started with:");
        Bundle extras = started.getExtras();
        // A TreeSet sorts the keys, so the printout comes in a fixed order.
        for (String key : new TreeSet<>(extras.keySet())) {
            System.out.println("  " + key + " = " + extras.get(key));
        }

        // the messenger's answer
        app.sendBroadcast(new Intent("com.solranor.im.action.response")
                .putExtra("BainuShareErrorType", 0)
                .putExtra("BainuShareErrorMessage", "shared"));
        // Idling the main looper delivers the broadcast, so the listener prints before the test
        // ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
