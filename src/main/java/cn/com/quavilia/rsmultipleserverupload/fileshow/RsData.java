/*
 * Base for platform data: stores the raw JSON text and a type tag that stays NO until a subclass
 * sets it.
 */
package cn.com.quavilia.rsmultipleserverupload.fileshow;

import java.io.Serializable;

/**
 * 基桩连平台数据基类
 */

public class RsData implements Serializable {
    protected RsDataType mType = RsDataType.NO;
    protected String mJson = null;
    public RsData(String json){
        mJson = json;
    }
}
