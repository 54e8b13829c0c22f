/*
 * Serializable settings record for one upload server: connection fields, a ServerType code from
 * the constants below, a main-server flag and optional credentials. Every String field starts
 * empty rather than null, ServerType starts at SERVER_TYPE_RS and IsMainServer at NOT_MAIN_SERVER.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

import java.io.Serializable;

/**
 * 服务器对象
 */

public class Server implements Serializable {
    //服务器类型
    public final static int SERVER_TYPE_RS = 0;
    public final static int SERVER_TYPE_RSM = 1;
    public final static int SERVER_TYPE_JKY_ORIGIN = 2;//上传原始测试文件
    public final static int SERVER_TYPE_JKY_XHT = 3;//上传转换后的xht测试文件
    public final static int SERVER_TYPE_ZW_HB = 4;
    public final static int SERVER_TYPE_RSM_NB = 5;
    public final static int SERVER_TYPE_RSM_TC = 6;
    public final static int SERVER_TYPE_RSM_XA = 7;
    public final static int SERVER_TYPE_RS_API = 8;
    public final static int SERVER_TYPE_SH = 9;
    public final static int SERVER_TYPE_LY = 10;
    public final static int SERVER_TYPE_FOSHAN = 11;
    public final static int SERVER_TYPE_GJG = 12;
    public final static int SERVER_TYPE_NTJT = 13;
    public final static int SERVER_TYPE_ZJGLSY = 14;
    public final static int SERVER_TYPE_SH_RS = 15;
    public final static int SERVER_TYPE_GZ_ZR = 16;
    public final static int SERVER_TYPE_SC_PY = 17;
    public final static int SERVER_TYPE_NNKCY_CKCZ = 18;
    public final static int SERVER_TYPE_RSM_API = 19;
    public final static int SERVER_TYPE_ZNAQ = 20;
    public final static int SERVER_TYPE_XM_HM = 21;

    /**
     * Negative codes sit apart from the 0 to 21 range; SERVER_TYPE_UNKONWN is -1.
     */
    public final static int SERVER_TYPE_HSYZ = -3;
    public final static int SERVER_TYPE_DGSW = -4;
    public final static int SERVER_TYPE_NB_DJ = -2;
    public final static int SERVER_TYPE_UNKONWN = -1;
    /**
     * Here MAIN_SERVER is 0 and NOT_MAIN_SERVER is 1, the reverse of ServerInfo's MAIN_SERVER 1
     * and ADDI_SERVER 0, so values must be translated when moving between the two classes.
     */
    public final static int MAIN_SERVER = 0;
    public final static int NOT_MAIN_SERVER = 1;
    public long id;
    public String WebServiceName = "";
    public String RegionName = "";
    public String WebIP = "";
    public String WebPort = "";
    public String ServerIP = "";
    public String ServerPort = "";
    public int Flag = -1;
    public boolean WebFlag = true;
    public String Province = "";
    public int TransFlag = 0;
    public int ServerType = SERVER_TYPE_RS;
    public int IsMainServer = NOT_MAIN_SERVER;//是否是主服务器
    public String SerialNoRelation = "";
    public boolean IsNeedCheck = false;// 上传之前是否需要进行校验 默认false 不校验
    public String UserName = "";
    public String Password = "";

    @Override
    public String toString() {
        return this.RegionName + ","
                + "ServerIP:" + this.ServerIP + ","
                + "ServerPort:" + this.ServerPort + ","
                + "TransFlag:" + this.TransFlag + ","
                + "ServerType:" + this.ServerType;
    }
}
