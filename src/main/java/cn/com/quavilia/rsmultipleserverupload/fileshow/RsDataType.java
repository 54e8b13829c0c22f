/*
 * Data kinds; NO is RsData's default, ER tags error displays.
 */
package cn.com.quavilia.rsmultipleserverupload.fileshow;

import java.io.Serializable;

/**
 * 基桩连平台数据种类
 */

public enum RsDataType implements Serializable {
    DC, SB, MT3, JZ, NO, ER,
}
