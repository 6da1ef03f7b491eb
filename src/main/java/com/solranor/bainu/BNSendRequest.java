/*
 * Describes one share or login request: the message, the target scene code, a login flag and an
 * optional listener for the returned result.
 */
package com.solranor.bainu;

public class BNSendRequest {

    public static final int SCENE_QOMRLG = 0;

    public static final int SCENE_YARLQAA = 1;

    public static final int SCENE_ABDR = 2;

    public BNMediaMessage message; // 分享的信息内容

    private RespListener respListener;

    /**
     * Defaults to -1, which matches no SCENE constant.
     */
    public int scene = -1;

    /**
     * 是否是登录
     */
    public boolean isLogin = false;

    public void setRespListener(RespListener respListener) {
        this.respListener = respListener;
    }

    public RespListener getRespListener() {
        return respListener;
    }

    public interface RespListener {
        void resp(int errorType, String errorStr);
    }
}
