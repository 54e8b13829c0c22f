package cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai;

public class XmhmPile {
    public String pileId;//桩id
    /**
     * getPileId in XmhmFile compares this to the file's pile number with equals, so case and
     * spacing must match exactly.
     */
    public String pileNo;//桩编号
    public String engineeringName;//桩所属项目名
    public String bridgetId;//桩所属桥id
    public String bridgetName;//桩所属桥名
    public String persistenceLayer;//持力层
    public int pileType;//桩类型 1摩擦桩，2嵌岩桩
    public String projectId;//桩所属项目id

    public float pileDiameter;//桩径
    public float pileLength;//桩长
    public float pileHeight;//桩所在桥的墩台高
}
