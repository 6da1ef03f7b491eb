/*
 * Registers this app with a remote init endpoint as soon as it is constructed, and retries one
 * second after each failed attempt until the server answers with ET 0, storing the returned app
 * name and download URL. send() fills a fresh Bundle with request extras and registers a
 * ResponseReceiver keyed by the request's hash code. For a login request it then launches the
 * Bainu entry activity directly; for any other request it first checks the scene and asks
 * SendRequestValidator whether to launch. The activity only starts once init has succeeded, the
 * download URL is known, Bainu is installed and the scene is valid.
 */
package com.solranor.bainu.api;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.solranor.bainu.BNApi;
import com.solranor.bainu.BNSendRequest;
import com.solranor.bainu.c.SendRequestValidator;
import com.solranor.bainu.d.AppInfo;
import com.solranor.bainu.d.InstallChecker;
import com.solranor.bainu.d.SdkLogger;
import com.solranor.bainu.net.HttpRequester;
import com.solranor.bainu.net.RequestParams;
import com.solranor.bainu.net.ResponseCallback;

import java.util.UUID;

import org.json.JSONObject;

public class BainuApiImpl implements BNApi {
    private Context context = null;
    private String appId;
    private String appName;
    private String downloadUrl;
    /**
     * Recreated on every send; putRequestType, checkScene, the validator and launchBainu all add
     * extras to it before it is attached to the launch intent.
     */
    private Bundle requestBundle;
    /**
     * checkScene clears it for an unknown scene; send and launchBainu set it back to true, so the
     * flag only lasts for one send.
     */
    private boolean sceneValid = true;
    private boolean fallbackEnabled = false;

    /**
     * Set true only when the init response has ET 0; every failure path clears it, and launchBainu
     * will not start the activity while it is false.
     */
    private boolean initSucceeded = false;

    public BainuApiImpl(Context context, String appId) {
        this.context = context;
        this.appId = appId;
        // retryHandler is a field initializer, so it already exists when init runs; it binds to
        // the constructing thread's Looper, which that thread must have.
        init();
    }

    /**
     * Leaves appId and context null, so send fails its appId check and
     * isBainuInstalledOrLatestVersion returns false.
     */
    public BainuApiImpl() {}

    private void init() {

        if(TextUtils.isEmpty(appId)) {
            SdkLogger.logError("appId is null");
            return;
        }
        if(context == null) {
            SdkLogger.logError("context is null");
            return;
        }
        // On any of these three early returns no request is sent and no retry is scheduled, so
        // initSucceeded stays false for the life of this object.
        if(!(context instanceof Application)) {
            SdkLogger.logError("you must call BNApiFactory.init() in sub-class of Application");
            return;
        }

        RequestParams params = new RequestParams();
        params.setUrl("https://sdk-host.example/open/sdk/init");
        params.addParam("app_id", appId);
        params.addParam("package_name", context.getPackageName());
        params.addParam("os","1");
        params.addParam("version", AppInfo.getVersion(context));

        try {
            // The device's ANDROID_ID is sent as the token when it can be read.
            String token = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            params.addParam("token", token);
        }catch(Exception e) {
            e.printStackTrace();
            // If reading ANDROID_ID throws, a random UUID is generated once and kept in the
            // "BNApi" preferences, so later runs send the same token.
            SharedPreferences preferences = context.getSharedPreferences("BNApi", Context.MODE_PRIVATE);
            String uuidKey = "UUID";
            String uuidVal = preferences.getString(uuidKey,"");
            if(TextUtils.isEmpty(uuidVal)) {
                uuidVal = String.valueOf(UUID.randomUUID());
                preferences.edit().putString(uuidKey,uuidVal).apply();
            }
            params.addParam("token", uuidVal);
        }

        // The request runs on a background thread; these callbacks come back through a Handler on
        // the thread that called init.
        HttpRequester.getInstance().post(params, new ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // ET 0 means success; any other value, a missing field or malformed JSON takes
                    // the retry path.
                    int retCode = jsonObject.getInt("ET");
                    if(0 == retCode) {
                        // This is set before M is parsed, so if "name" or "bainu_download_url" is
                        // missing, the catch below clears it again and schedules a retry.
                        BainuApiImpl.this.initSucceeded = true;
                        SdkLogger.logError("bainu sdk set success");
                        JSONObject jsonM = jsonObject.getJSONObject("M");
                        BainuApiImpl.this.appName = jsonM.getString("name");
                        BainuApiImpl.this.downloadUrl = jsonM.getString("bainu_download_url");
                    }else {
                        retryHandler.sendEmptyMessageDelayed(0, 1000);
                        BainuApiImpl.this.initSucceeded = false;
                        SdkLogger.logError(jsonObject.getString("EM"));
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    BainuApiImpl.this.initSucceeded = false;
                    retryHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }

            @Override
            public void onFailure() {
                SdkLogger.logError("network error !");
                BainuApiImpl.this.initSucceeded = false;
                retryHandler.sendEmptyMessageDelayed(0, 1000);
            }
        });
    }

    /**
     * Each message reruns the whole of init, including the token lookup, and each failed attempt
     * queues one new message, so retries continue at one-second intervals until ET 0 arrives.
     */
    private Handler retryHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            init();
            return false;
        }
    });

    @Override
    public boolean send(BNSendRequest request) {
        if(request == null)
            return false;

        if(TextUtils.isEmpty(appId)) {
            SdkLogger.logError("appId is null, maybe do not init BainuApi in sub-class of Application");
            return false;
        }

        if(context == null) SdkLogger.logError("Context is null, maybe do not init BainuApi in sub-class of Application");

        // The Bundle and sceneValid are reset here so extras and scene state from an earlier send
        // do not carry over.
        requestBundle = new Bundle();
        sceneValid = true;
        requestBundle.putString("BainuShareAppId", appId);

        IntentFilter filter = new IntentFilter("com.solranor.im.action.response");
        if(null == context)
            return false;
        // A new receiver is registered on every send; the extra put on the next line lets each
        // receiver recognise the reply meant for its own request.
        context.registerReceiver(new ResponseReceiver(request), filter);
        requestBundle.putString("BainuRequestCode", String.valueOf(request.hashCode()));

        // Login requests (type 2) launch at once, skipping the scene check and the validator.
        if(putRequestType(request)){
            return launchBainu();
        }

        checkScene(request);

        if(SendRequestValidator.validate(request, requestBundle, fallbackEnabled, context))
            return launchBainu();
        return false;
    }

    private void checkScene(BNSendRequest request) {
        int scene = request.scene;
        // Only these three scene constants are accepted; any other value still reaches the
        // validator, but launchBainu will then refuse to start the activity.
        if(scene != BNSendRequest.SCENE_ABDR && scene != BNSendRequest.SCENE_QOMRLG && scene != BNSendRequest.SCENE_YARLQAA) {
            SdkLogger.logError("scene err");
            sceneValid = false;
        }else {
            requestBundle.putInt("BainuScene", scene);
        }
    }

    private boolean putRequestType(BNSendRequest request) {
        requestBundle.putInt("BainuVersionCode", BainuVersion.getVersionCode());
        if(request.isLogin) {
            requestBundle.putInt("BainuRequestType", 2);
            return true;
        }else {
            requestBundle.putInt("BainuRequestType", 1);
            return false;
        }
    }

    private boolean launchBainu() {

        // downloadUrl is only set by a successful init, so this returns false until init has
        // completed.
        if(TextUtils.isEmpty(downloadUrl)) return false;

        boolean doLaunch = false;
        // If Bainu is missing, the user is shown a toast and sent to the download URL, and nothing
        // is launched.
        if(!InstallChecker.isInstalled(context)) {
            Toast.makeText(context,"Bainu还没有安装或不是最新版本，请安装！",Toast.LENGTH_SHORT).show();
            InstallChecker.openDownload(context, this.downloadUrl);
            return false;
        }

        Intent intent = new Intent();
        intent.setClassName("com.solranor.im", "com.solranor.im.bainuSdk.BNEntryActivity");
        // If the server sent no name, the app's label from its own manifest is used instead.
        if(TextUtils.isEmpty(appName)) {
            appName = getAppName(context);
        }

        requestBundle.putString("BainuShareAppName", appName);
        requestBundle.putString("BainuShareAppPackage", context.getPackageName());
        intent.putExtras(requestBundle);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // If the scene is invalid or init has not succeeded, nothing is started and false is
            // returned, even though Bainu is installed.
            if(sceneValid && initSucceeded) {
                context.getApplicationContext().startActivity(intent);
                doLaunch = true;
            }
        }catch (Exception e) {
            SdkLogger.logError("Bainu not installed or not latest version");
        }
        sceneValid = true;

        return doLaunch;
    }

    private String getAppName(Context context) {
        PackageManager pm = null;
        ApplicationInfo ai = null;
        try {
            pm = context.getApplicationContext().getPackageManager();
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // the label is then looked up with no application info
        }
        return (String) pm.getApplicationLabel(ai);
    }

    public class ResponseReceiver extends BroadcastReceiver {
        private BNSendRequest request;
        public ResponseReceiver(BNSendRequest request) {
            super();
            this.request = request;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(null == request)
                return;

            // A reply carrying another request's code is ignored and this receiver stays
            // registered; a reply with no code is accepted by whichever receivers see it.
            if(intent.hasExtra("BainuRequestCode")) {
                String requestCode = intent.getStringExtra("BainuRequestCode");
                if(!String.valueOf(request.hashCode()).equals(requestCode))
                    return;
            }
            // The receiver unregisters before calling the listener, so it delivers at most one
            // response.
            context.unregisterReceiver(this);

            BNSendRequest.RespListener listener = request.getRespListener();
            if(null == listener)
                return;
            // errCode is -1 when the reply has no error type extra.
            int errCode = intent.getIntExtra("BainuShareErrorType", -1);
            String msg = intent.getStringExtra("BainuShareErrorMessage");
            listener.resp(errCode, msg);

        }
    }

    @Override
    public boolean isBainuInstalledOrLatestVersion() {
        if(context == null)
            return false;
        final Intent intent = new Intent();
        intent.setClassName("com.solranor.im", "com.solranor.im.bainuSdk.BNEntryActivity");
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Reports true when any installed activity resolves this explicit Bainu component.
        return context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
    }

    @Override
    public String getBainuDownUri() {
        // Returns null until init succeeds.
        return this.downloadUrl;
    }
}
