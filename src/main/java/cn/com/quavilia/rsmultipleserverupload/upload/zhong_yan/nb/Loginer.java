package cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.nb;

import cn.com.quavilia.rsmultipleserverupload.upload.ning_bo_di_ji.User;

/**
 * The logged-in account of this platform: the same account record as the Ningbo platform's User,
 * plus the token and the position the login reply hands out.
 */
public class Loginer extends User {
    private String token;
    private String position;

    public void setToken(String token) {
        this.token = token;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
