package com.solranor.bainu;

public interface BNApi {

    /**
     * @param sendRequest 发送请求
     * @return 是否发送成功
     */
    boolean send(BNSendRequest sendRequest);

    /**
     * @return 判断Bainu应用是否安装或者已安装最新版本
     */
    boolean isBainuInstalledOrLatestVersion();

    String getBainuDownUri();
}
