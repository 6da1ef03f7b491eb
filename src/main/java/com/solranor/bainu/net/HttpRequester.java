/*
 * Sends form-encoded POST requests on the shared single worker thread and reports the result
 * through a ResponseCallback. A Handler created on the calling thread carries the outcome back, so
 * onSuccess and onFailure run on that thread's Looper and not on the worker thread. The worker
 * sends message 1 with the response body for HTTP 200, and message 0 for any other status or any
 * exception.
 */
package com.solranor.bainu.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.solranor.bainu.d.SdkLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequester {

    private static final HttpRequester instance = new HttpRequester();

    private HttpRequester(){

    }

    public static HttpRequester getInstance() {
        return instance;
    }

    public void post(final RequestParams params, final ResponseCallback callback) {

        // With no callback the request is dropped silently.
        if(callback == null) return;

        // A missing URL fails at once, on the calling thread, before any Handler or task is
        // created.
        if(params == null || TextUtils.isEmpty(params.getUrl())) {
            callback.onFailure();
            return;
        }

        // Built here, not on the worker, so that it binds to the caller's Looper; a calling thread
        // without a Looper cannot use post.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(msg.what == 1) {
                    Bundle bundle = msg.getData();
                    callback.onSuccess(bundle.getString("result"));
                }else {
                    callback.onFailure();
                }
                return false;
            }
        });

        ThreadPoolManager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    HttpURLConnection connection = (HttpURLConnection) (new URL(params.getUrl())).openConnection();
                    connection.setRequestMethod("POST");

                    // encodeParams is called twice, once to check for a body and once to write it;
                    // when it returns null, the POST is sent without a body.
                    if (params.encodeParams() != null) {
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        OutputStream outputStream = connection.getOutputStream();
                        outputStream.write(params.encodeParams());
                        outputStream.flush();
                    }

                    int responseCode = connection.getResponseCode();
                    SdkLogger.logError("responseCode:"+responseCode);
                    // Only 200 counts as success; a 201 or 204, for example, reaches onFailure.
                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();

                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder stringBuilder = new StringBuilder();
                        String line = null;
                        // readLine removes line breaks, so a multi-line body reaches onSuccess as
                        // one joined string.
                        while(null != (line=bufferedReader.readLine())) {
                            stringBuilder.append(line);
                        }

                        Message message = Message.obtain();
                        message.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("result", stringBuilder.toString());
                        message.setData(bundle);
                        handler.sendMessage(message);

                    }else {
                        handler.sendEmptyMessage(0);
                    }

                }catch(Exception e) {
                    e.printStackTrace();
                    // Bad URLs, I/O errors and timeouts all end up as onFailure, with no detail
                    // given.
                    handler.sendEmptyMessage(0);
                }
            }
        });

    }

}
