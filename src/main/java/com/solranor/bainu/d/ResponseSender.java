/*
 * Reports a share error by broadcasting an intent with action com.solranor.im.action.response,
 * carrying the error code and message as extras.
 */
package com.solranor.bainu.d;

import android.content.Context;
import android.content.Intent;

public class ResponseSender {

    public static void sendErrorBroadcast(Context context, int errorCode, String error) {
        Intent intent = new Intent();
        intent.putExtra("BainuShareErrorType", errorCode);
        intent.putExtra("BainuShareErrorMessage", error);
        intent.setAction("com.solranor.im.action.response");
        context.sendBroadcast(intent);
    }
}
