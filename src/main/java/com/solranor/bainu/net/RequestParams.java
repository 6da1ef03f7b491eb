/*
 * Collects parameters for one URL and encodes them as a URL-encoded form body.
 */
package com.solranor.bainu.net;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class RequestParams {

    private String url;

    private Map<String, String> params = new HashMap<>();

    /**
     * 添加参数
     *
     * @param key   key
     * @param value value
     */
    public void addParam(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        // A null value is stored as empty text, an empty key is dropped, and a repeated key
        // replaces the earlier value.
        if (value == null) {
            value = "";
        }

        params.put(key, value);
    }

    /**
     * Joins key=value pairs with &, each part passed through Uri.encode, in HashMap order; for
     * example, key app_id with value "a b" gives app_id=a%20b. Returns null when there are no
     * parameters.
     */
    public byte[] encodeParams() {
        StringBuilder data = new StringBuilder();

        int index = 0;
        for (Map.Entry<String, String> entry : params.entrySet()) {

            if (index == 0) {
                data.append(Uri.encode(entry.getKey())).append("=").append(Uri.encode(entry.getValue()));
            } else {
                data.append("&").append(Uri.encode(entry.getKey())).append("=").append(Uri.encode(entry.getValue()));
            }
            ++index;
        }

        byte[] resultData = null;

        if (data.length() > 0) {
            resultData = data.toString().getBytes();
        }

        return resultData;
    }

    /**
     * @return 请求的路径，不带参数的
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
