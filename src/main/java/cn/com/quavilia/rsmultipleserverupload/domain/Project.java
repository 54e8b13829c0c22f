/*
 * Serializable bean holding one integer id and two string codes, with plain getters and setters.
 * Because it implements Serializable, instances can pass through Java serialization, for example
 * inside an Android Bundle.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

import java.io.Serializable;

public class Project implements Serializable {
    private int jy_jcdm_tid;
    private String jy_jcxmdm;
    private String jy_jcxmmc;

    public int getJy_jcdm_tid() {
        return jy_jcdm_tid;
    }

    public void setJy_jcdm_tid(int jy_jcdm_tid) {
        this.jy_jcdm_tid = jy_jcdm_tid;
    }

    public String getJy_jcxmdm() {
        return jy_jcxmdm;
    }

    public void setJy_jcxmdm(String jy_jcxmdm) {
        this.jy_jcxmdm = jy_jcxmdm;
    }

    public String getJy_jcxmmc() {
        return jy_jcxmmc;
    }

    public void setJy_jcxmmc(String jy_jcxmmc) {
        this.jy_jcxmmc = jy_jcxmmc;
    }
}
