/*
 * Holds the logged-in account's id, login name, display name and organisation id; values go in
 * through the setters only, since the class has no getters.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.ning_bo_di_ji;

/**
 * The logged-in account as the login reply describes it.
 */
public class User {
    private String tid;
    private String loginname;
    private String name;
    private String orgTid;

    public void setTid(String tid) {
        this.tid = tid;
    }

    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrgTid(String orgTid) {
        this.orgTid = orgTid;
    }
}
