/*
 * Runs each request on a new background thread and returns the result through a Handler created on
 * the calling thread, so that thread needs a Looper. The body of a 200 response is passed to
 * onSuccess; any other status or any exception leads to onFailure. A null callback makes request
 * do nothing, and a missing URL fails at once.
 */
package com.solranor.bainu.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {

    private static HttpClient INSTANCE = new HttpClient();

    private HttpClient() {
    }

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    public void request(final RequestParams requestParams, final ResponseCallback callback) {
        if (callback == null) {
            return;
        }

        if (requestParams == null || TextUtils.isEmpty(requestParams.getUrl())) {
            callback.onFailure();
            return;
        }

        // message.what 1 carries the body under "result"; any other value means failure.
        final Handler handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {

                if (message.what == 1) {
                    Bundle bundle = message.getData();
                    callback.onSuccess(bundle.getString("result"));
                } else {
                    callback.onFailure();
                }

                return false;
            }
        });

        new Thread() {
            @Override
            public void run() {

                try {
                    URL url = new URL(requestParams.getUrl());

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");

                    // encodeParams returns null when no parameters were added, and then no body is
                    // written; otherwise the parameters go in the request stream, not the URL.
                    if (requestParams.encodeParams() != null) {
                        conn.setDoOutput(true);
                        conn.getOutputStream().write(requestParams.encodeParams());
                    }

                    // 解析得到结果正常
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // 读取服务器返回的数据
                        InputStream is = conn.getInputStream();//获得服务器返回的流数据
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        String res = "";
                        String line = "";
                        // Lines are joined without their line breaks, so a multi-line body arrives
                        // as one line.
                        while (null != (line = reader.readLine())) {
                            res += line;
                        }

                        // 回调结果
                        Message msg = Message.obtain();
                        msg.what = 1;
                        Bundle b = new Bundle();
                        b.putString("result", res);
                        msg.setData(b);
                        handler.sendMessage(msg);

                    } else {
                        handler.sendEmptyMessage(0);
                    }

                } catch (Exception e) {
                    handler.sendEmptyMessage(0);
                }

            }
        }.start();
    }

}
