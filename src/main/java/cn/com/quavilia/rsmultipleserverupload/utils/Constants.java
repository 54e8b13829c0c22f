/*
 * Shared constant values: int message codes passed between components, byte file type markers, the
 * external storage root folder name, intent extra keys, server display types and an activity
 * request code.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

/**
 * 常量
 */
public class Constants {
    /* MESSAGE */
    public static final int MESSAGE_NETWORK_WIFI = 1048576;
    /**
     * Together with MESSAGE_NETWORK_WIFI, the message codes here run from 1048576 to 1048615 with
     * gaps and no repeats, so a new code must pick an unused value.
     */
    public static final int MESSAGE_NETWORK_PHONE = 1048577;
    public static final int MESSAGE_NETWORK_UNAVAILABLE = 1048578;
    public static final int MESSAGE_GPS_VALID = 1048579;
    public static final int MESSAGE_GPS_INVALID = 1048580;

    //蓝牙
    public static final int MESSAGE_BLE_CONNECT_SUCCESS = 1048581;//连接成功

    //tcp
    public static final int MESSAGE_ERROR_TCP_PORT_IN_USE = 1048605;//端口占用

    //蓝牙
    public static final int MESSAGE_BLE_CONNECT_ERROR = 1048582;
    public static final int MESSAGE_BLE_READ_ERROR = 1048583;
    public static final int MESSAGE_BLE_WRITE_ERROR = 1048584;
    public static final int MESSAGE_FILE_LONGTIMENODATA = 1048585;//长时间没有接收到数据
    public static final int MESSAGE_FILE_RECIEVING_FROMMACHINE = 1048586;//正在接收从设备发来的文件
    public static final int MESSAGE_FILE_RECIEVED_FROMMACHINE = 1048587;//完成接收从设备发来的文件


    public static final int MESSAGE_MACHINE_NEW = 1048591;//收到新设备

    //tcp
    public static final int MESSAGE_ERROR_TCP_CONNECT_FAIL = 1048607;//tcp连接失败

    /* 网络全局错误 */
    public static final int MESSAGE_ERROR_SAVE_FILE_FAIL = 1048608;//保存文件失败

    //关闭app前的提示
    public static final int MESSAGE_APP_CLOSE_CONNECTION = 1048609;

    //蓝牙搜索
    public static final int MESSAGE_BLE_SEARCH_FINISH = 1048610;
    public static final int MESSAGE_BLE_START_SEARCH = 1048611;

    public static final int MESSAGE_HSYZ_DOWNLOAD_SUCCESS = 1048612;
    public static final int MESSAGE_HSYZ_DOWNLOAD_FAIL = 1048613;
    public static final int MESSAGE_HSYZ_SUBMIT_SUCCESS = 1048614;
    public static final int MESSAGE_HSYZ_SUBMIT_FAIL = 1048615;

    //文件类型
    public static final byte MT_FILE = (byte)0x45;
    public static final byte SB_FILE = (byte)0x61;
    public static final byte DC_FILE = (byte)0x41;

    /**
     * Byte.MIN_VALUE + 1 evaluates to -127 and the next marker to -125; both are constant
     * expressions that fit a byte without a cast.
     */
    public static final byte CK_FILE = Byte.MIN_VALUE + 1;
    public static final byte CZ_FILE = Byte.MIN_VALUE + 0x03;

    //根目录名称
    public static final String ROOT_FILE_NAME = "QuaviLia";

    /**
     * Extra keys used on intents; the sender and the receiver must use the same string.
     */
    public static final String INTENT_RS_DATA_TYPE = "rsDataType";
    public static final String INTENT_RS_MESSAGE = "rsDataMessage";

    public static final int SHOW_SERVER_TYPE_MAIN = 4;
    public static final int SHOW_SERVER_TYPE_ADDITIONAL = 5;

    //接收到新的文件
    public static final int MESSAGE_RECEIVE_NEW_FILE = 1048604;
    /**
     * These two codes lie below MESSAGE_RECEIVE_NEW_FILE even though they are declared after it,
     * so declaration order carries no meaning.
     */
    public static final int MESSAGE_SERVER_CONFIG_GET_SUCCESS = 1048602;
    public static final int MESSAGE_SERVER_CONFIG_GET_FAILURE = 1048603;

    //扫描二维码的请求识别码
    public static final int INTENT_CODE_QR_CODE = 256;
}
