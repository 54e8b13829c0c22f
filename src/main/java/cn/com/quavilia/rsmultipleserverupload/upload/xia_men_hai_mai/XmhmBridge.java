package cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai;

//桥
public class XmhmBridge {
    /**
     * Field names follow the JSON keys read in XmhmBridgePost, including the bridget spelling.
     */
    public String bridgetId;//桥id
    public String bridgetName;//桥名
    public String engineeringName;//桥所属项目名
    public String projectId;//桥所属项目Id
    public int frictionPile;//摩擦桩数量
    public int rockPiles;//嵌岩桩数量
}
