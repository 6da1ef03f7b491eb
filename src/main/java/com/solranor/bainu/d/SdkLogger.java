/*
 * Writes SDK error messages to the Android error log under the tag BainuSdk, framed by repeated
 * marker lines.
 */
package com.solranor.bainu.d;

import android.util.Log;

public class SdkLogger {

  public static void logError(String msg) {
    Log.e("BainuSdk", "\nBainuSdkErr---->\nBainuSdkErr---->\nBainuSdkErr---->\nBainuSdkErr---->\nBainuSdkErr---->" + msg + "\n<------BainuSdkErr\n<------BainuSdkErr\n<------BainuSdkErr\n<------BainuSdkErr");
  }

}
