package cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.nb;

import cn.com.quavilia.rsmultipleserverupload.upload.ning_bo_di_ji.User;

/**
 * The logged-in account of this platform: the same account record as the Ningbo platform's User,
 * plus the token the login reply hands out.
 */
public class Loginer extends User {
    private String token;

    public void setToken(String token) {
        this.token = token;
    }
}
