/*
 * Plain serializable bean that carries one task record as String fields, each with a getter and
 * setter pair and no logic between them. Nothing is validated or converted: setters accept null or
 * any text, and getters return exactly what was last set, or null if it was never set. Dates,
 * quantities and counts are kept as text too, so any parsing or format check is left to the code
 * that reads them.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

import java.io.Serializable;

/**
 * Description：任务
 */

public class Task implements Serializable {
    // 绑定关系ID
    private String jy_rel_id;
    public String getJy_rel_id() {
        return jy_rel_id;
    }
    public void setJy_rel_id(String jy_rel_id) {
        this.jy_rel_id = jy_rel_id;
    }


    // 任务卡ID
    private String jy_rwxqid;
    public String getJy_rwxqid() {
        return jy_rwxqid;
    }
    public void setJy_rwxqid(String jy_rwxqid) {
        this.jy_rwxqid = jy_rwxqid;
    }


    // 任务编号
    private String jy_rwbh;
    public String getJy_rwbh() {
        return jy_rwbh;
    }
    public void setJy_rwbh(String jy_rwbh) {
        this.jy_rwbh = jy_rwbh;
    }


    // 任务创建日期
    private String jy_rwcjrq;
    public String getJy_rwcjrq() {
        return jy_rwcjrq;
    }
    /**
     * Stores the date text as given; no date format is enforced here.
     */
    public void setJy_rwcjrq(String jy_rwcjrq) {
        this.jy_rwcjrq = jy_rwcjrq;
    }


    // 样品编号
    private String jy_ypbh;
    public String getJy_ypbh() {
        return jy_ypbh;
    }
    public void setJy_ypbh(String jy_ypbh) {
        this.jy_ypbh = jy_ypbh;
    }


    // 样品名称
    private String jy_ypmc;
    public String getJy_ypmc() {
        return jy_ypmc;
    }
    public void setJy_ypmc(String jy_ypmc) {
        this.jy_ypmc = jy_ypmc;
    }


    // 样品数量
    private String jy_ypsl;
    public String getJy_ypsl() {
        return jy_ypsl;
    }
    /**
     * The quantity is held as text, so any value is accepted whether or not it is numeric.
     */
    public void setJy_ypsl(String jy_ypsl) {
        this.jy_ypsl = jy_ypsl;
    }

    // 检测项目代码
    private String jy_jcxmdm;
    public String getJy_jcxmdm() {
        return jy_jcxmdm;
    }
    public void setJy_jcxmdm(String jy_jcxmdm) {
        this.jy_jcxmdm = jy_jcxmdm;
    }

    // 检测项目名称
    private String jy_jcxmmc;
    public String getJy_jcxmmc() {
        return jy_jcxmmc;
    }
    public void setJy_jcxmmc(String jy_jcxmmc) {
        this.jy_jcxmmc = jy_jcxmmc;
    }

    // 检测部位
    private String jy_jgbw;
    public String getJy_jgbw() {
        return jy_jgbw;
    }
    public void setJy_jgbw(String jy_jgbw) {
        this.jy_jgbw = jy_jgbw;
    }

    // 工程项目（检测的）
    private String jc_gcxmmc;
    public String getJc_gcxmmc() {
        return jc_gcxmmc;
    }
    /**
     * This field alone uses the jc_ prefix, and its getter and setter keep that prefix in their
     * names.
     */
    public void setJc_gcxmmc(String jc_gcxmmc) {
        this.jc_gcxmmc = jc_gcxmmc;
    }

    // 检测次数
    private String jy_jccs;
    public String getJy_jccs() {
        return jy_jccs;
    }
    /**
     * The count is text as well, so callers must parse it before comparing it or doing arithmetic
     * with it.
     */
    public void setJy_jccs(String jy_jccs) {
        this.jy_jccs = jy_jccs;
    }
}
