package com.solranor.bainu.d;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class InstallChecker {

    /**
     * @return whether the messenger's entry activity is on the device
     */
    public static boolean isInstalled(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.solranor.im", "com.solranor.im.bainuSdk.BNEntryActivity");
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Opens the messenger's download address.
     */
    public static void openDownload(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
