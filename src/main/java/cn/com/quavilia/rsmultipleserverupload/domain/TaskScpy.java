/*
 * Plain serializable holder of four public String fields, with no accessors or checks; unset
 * fields stay null.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

import java.io.Serializable;

/**
 * Description：超级平台的任务
 */

public class TaskScpy implements Serializable {
    public String CheckSerialNo;   //检测流水号
    public String CheckItemNo;     //检测项目编号
    public String CheckItemName;   //检测项目名称
    public String machineId;       //机器ID
}
