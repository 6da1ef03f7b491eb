package com.solranor.bainu.net;

public interface ResponseCallback {

    /**
     * 请求成功
     *
     * @param res 响应的结果
     */
    void onSuccess(String res);

    /**
     * 请求失败
     */
    void onFailure();

}
