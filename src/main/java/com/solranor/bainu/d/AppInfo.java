package com.solranor.bainu.d;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {

    /**
     * @return the embedding app's versionName, or an empty string when its package is not found
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
