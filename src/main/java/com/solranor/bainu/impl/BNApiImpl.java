/*
 * Launches an entry activity in a separate app and passes the request data as Intent extras. The
 * two-argument constructor starts an asynchronous init call to a server. A good reply sets
 * bainuReady, appName and the download URI; a failed one schedules another attempt one second
 * later. send builds fresh extras and registers a one-shot broadcast receiver for the reply. It
 * then launches directly for login, or first checks the scene and the validator. A launch happens
 * only when init has succeeded, the scene is valid and the target app is installed.
 */
package com.solranor.bainu.impl;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.solranor.bainu.BNApi;
import com.solranor.bainu.BNSendRequest;
import com.solranor.bainu.c.SendRequestValidator;
import com.solranor.bainu.d.AppInfo;
import com.solranor.bainu.d.InstallChecker;
import com.solranor.bainu.d.ResponseSender;
import com.solranor.bainu.d.SdkLogger;
import com.solranor.bainu.net.HttpClient;
import com.solranor.bainu.net.RequestParams;
import com.solranor.bainu.net.ResponseCallback;

import java.util.UUID;

import org.json.JSONObject;

public class BNApiImpl implements BNApi {

    private Context context = null;
    private String appId;
    /**
     * Rebuilt by each send, then filled in turn by putRequestType, applyScene, the validator and
     * launchBainu.
     */
    private Bundle extras;
    private String appName;

    private String bainuDownUri;

    /**
     * Cleared by applyScene for an unknown scene; set back to true at the start of send and at the
     * end of launchBainu.
     */
    private boolean sceneValid = true;
    private boolean useSilentMode = false;

    /**
     * Set from the init reply; launchBainu starts the activity only while this is true, so a send
     * made before init completes returns false.
     */
    private boolean bainuReady = false;

    // 初始化失败后延时重试
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            requestInit();
            return false;
        }
    });

    /**
     * Runs init and the push service start straight away; the context must be an Application, or
     * init is skipped with no retry.
     */
    public BNApiImpl(Context context, String appId) {
        this.context = context;
        this.appId = appId;
        requestInit();
        startPushServices();
    }

    /**
     * Leaves context and appId null and starts no init, so send and
     * isBainuInstalledOrLatestVersion both return false.
     */
    public BNApiImpl() {
    }

    /**
     * Sends the app id, package name, os code 1, app version, a device token and, when permitted,
     * the line number. It returns without a request or a retry if appId is empty or the context is
     * missing or not an Application.
     */
    private void requestInit() {

        if (TextUtils.isEmpty(appId)) {
            SdkLogger.logError("appId is null");
            return;
        }

        if (context == null) {
            SdkLogger.logError("context is null");
            return;
        }

        if (!(context instanceof Application)) {
            SdkLogger.logError("you must call BNApiFactory.init() in sub-class of Application");
            return;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.setUrl("https://sdk-host.example/web/oauth2/init");

        requestParams.addParam("app_id", appId);
        requestParams.addParam("package_name", context.getPackageName());
        requestParams.addParam("os", "1");
        requestParams.addParam("version", AppInfo.getVersion(context));

        try {
            // ANDROID_ID is the first choice of token. If reading it throws, a random UUID kept in
            // the BNApi preferences is used, so the fallback token stays the same across launches.
            requestParams.addParam("token", android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            e.printStackTrace();

            SharedPreferences pf = context.getSharedPreferences("BNApi", Context.MODE_PRIVATE);
            String uuid = pf.getString("UUID", "");
            if (TextUtils.isEmpty(uuid)) {
                uuid = String.valueOf(UUID.randomUUID());
                pf.edit().putString("UUID", uuid).apply();
            }
            requestParams.addParam("token", uuid);

        }

        try {
            // The number is read only when READ_PHONE_STATE is granted. Any exception just leaves
            // it out, and a null number becomes empty text in addParam.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    requestParams.addParam("mobile", telephonyManager.getLine1Number());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpClient.getInstance().request(requestParams, new ResponseCallback() {
            @Override
            public void onSuccess(String res) {
                try {
                    JSONObject json = new JSONObject(res);
                    // ET 0 means success, and object M supplies the display name and download URL;
                    // a missing key throws and is treated as a failure below.
                    if (json.getInt("ET") == 0) {
                        bainuReady = true;
                        SdkLogger.logError("bainu sdk set success");
                        JSONObject jsonObject = json.getJSONObject("M");
                        appName = jsonObject.getString("name");
                        bainuDownUri = jsonObject.getString("bainu_download_url");

                    } else {
                        // A nonzero ET logs the EM text and runs requestInit again after 1000 ms.
                        handler.sendEmptyMessageDelayed(0, 1000);
                        bainuReady = false;
                        SdkLogger.logError(json.getString("EM"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    bainuReady = false;
                    handler.sendEmptyMessageDelayed(0, 1000);
                }
            }

            @Override
            public void onFailure() {
                SdkLogger.logError("network error !");
                bainuReady = false;
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        });

    }

    /**
     * Asks the push service in each of two companion packages, except the host app's own, to
     * start. This is skipped on one manufacturer or when there is no context, and any exception is
     * only printed.
     */
    private void startPushServices() {
        if (Build.MANUFACTURER.toUpperCase().equals("XIAOMI")) {
            return;
        }
        if (context == null) {
            return;
        }

        try {
            if (!context.getPackageName().equals("com.solranor.dic")) {
                Intent intent = new Intent();
                intent.setAction("com.solranor.intent.action.push");
                intent.setPackage("com.solranor.dic");
                context.startService(intent);
            }
            if (!context.getPackageName().equals("com.solranor.im")) {
                Intent intent = new Intent();
                intent.setAction("com.solranor.intent.action.push");
                intent.setPackage("com.solranor.im");
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean send(BNSendRequest sendRequest) {

        // A null request or an empty appId returns false here; a null context is only logged now
        // and returns false after the extras are created.
        if (sendRequest == null) {
            return false;
        }

        if (TextUtils.isEmpty(appId)) {
            SdkLogger.logError("appId is null, maybe do not init BainuApi in sub-class of Application");
            return false;
        }

        if (context == null) {
            SdkLogger.logError("Context is null, maybe do not init BainuApi in sub-class of Application");
        }

        this.extras = new Bundle();
        sceneValid = true;
        extras.putString("BainuShareAppId", appId);

        // 注册广播接收请求的响应
        IntentFilter filter = new IntentFilter("com.solranor.im.action.response");

        if (context == null) {
            return false;
        }

        // A new receiver is registered on every send that gets this far. Each one delivers its
        // reply to this request's listener.
        context.registerReceiver(new ResponseReceiver(sendRequest), filter);

        // 确定当前的请求类型
        if (putRequestType(sendRequest)) {
            return launchBainu();
        }

        applyScene(sendRequest);

        // The validator gets the extras, the silent flag and the context; only a true result leads
        // to a launch.
        if (SendRequestValidator.validate(sendRequest, extras, useSilentMode, context)) {
            return launchBainu();
        }

        return false;
    }

    /**
     * Scene codes 0, 1 and 2 are stored as BainuScene. Any other value, including the default -1,
     * clears sceneValid, which blocks the launch later rather than here.
     */
    private void applyScene(BNSendRequest sendRequest) {
        switch (sendRequest.scene) {
            case BNSendRequest.SCENE_QOMRLG:
            case BNSendRequest.SCENE_YARLQAA:
            case BNSendRequest.SCENE_ABDR:
                extras.putInt("BainuScene", sendRequest.scene);
                break;

            default:
                SdkLogger.logError("scene err");
                sceneValid = false;
                break;
        }
    }

    /**
     * Writes the protocol version and a request type of 2 for login or 1 otherwise; returns true
     * only for login.
     */
    private boolean putRequestType(BNSendRequest sendRequest) {
        extras.putInt("BainuVersionCode", ProtocolVersion.getVersion());
        if (sendRequest.isLogin) {
            extras.putInt("BainuRequestType", 2);
            return true;
        } else {
            extras.putInt("BainuRequestType", 1);
            return false;
        }
    }

    private boolean launchBainu() {
        boolean result = false;
        // The download URI stays empty until init succeeds, so no launch is tried before then.
        if (TextUtils.isEmpty(bainuDownUri)) {
            return false;
        }

        // If the target app is missing, this shows a toast, broadcasts error type 1 and opens the
        // download page.
        if (!InstallChecker.isInstalled(context)) {
            Toast.makeText(context, "Bainu还没有安装或不是最新版本，请安装！", Toast.LENGTH_SHORT).show();
            ResponseSender.sendErrorBroadcast(context, 1, "bainu not installed or not latest version!");
            InstallChecker.openDownload(context, bainuDownUri);
            return false;
        }

        Intent intent = new Intent();
        intent.setClassName("com.solranor.im", "com.solranor.im.bainuSdk.BNEntryActivity");

        // Uses the server-supplied name if init gave one, otherwise the app label from
        // PackageManager, and keeps the result in appName.
        if (TextUtils.isEmpty(appName)) {
            appName = getAppName(context);
        }
        extras.putString("BainuShareAppName", appName);

        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an Activity,
            // starts the activity.
            if (sceneValid && bainuReady) {
                context.getApplicationContext().startActivity(intent);
                result = true;
            }
        } catch (Exception e) {
            SdkLogger.logError("Bainu not installed or not latest version");
        }

        sceneValid = true;
        return result;
    }

    private String getAppName(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    /**
     * Reads BainuShareErrorType (default -1) and BainuShareErrorMessage from the reply and passes
     * them to the request's listener, if one is set.
     */
    public class ResponseReceiver extends BroadcastReceiver {

        private BNSendRequest request;

        public ResponseReceiver(BNSendRequest request) {
            this.request = request;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering comes before any check, so each receiver handles at most one
            // broadcast, even when there is no listener.
            context.unregisterReceiver(this);
            if (request == null) {
                return;
            }

            BNSendRequest.RespListener respListener = request.getRespListener();
            if (respListener == null) {
                return;
            }

            int errorType = intent.getIntExtra("BainuShareErrorType", -1);
            String errorStr = intent.getStringExtra("BainuShareErrorMessage");
            respListener.resp(errorType, errorStr);
        }
    }

    /**
     * Checks only whether some activity matches the entry component, not init or network state;
     * returns false without a context.
     */
    @Override
    public boolean isBainuInstalledOrLatestVersion() {

        if (context == null) {
            return false;
        }

        Intent intent = new Intent();
        intent.setClassName("com.solranor.im", "com.solranor.im.bainuSdk.BNEntryActivity");
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
    }

    @Override
    public String getBainuDownUri() {
        return bainuDownUri;
    }
}
