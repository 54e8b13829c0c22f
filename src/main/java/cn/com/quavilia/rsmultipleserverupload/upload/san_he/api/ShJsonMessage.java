package cn.com.quavilia.rsmultipleserverupload.upload.san_he.api;

/**
 * One sendData call: every field except methodName becomes a SOAP property of the same name.
 */
public class ShJsonMessage {
	public String methodName; // 服务方法
	public String xm_num; // 项目代码
	public String sy_num; // 试验序号
	public String etp_id; // 企业代码
	public String data_type; // 数据类型
	public String dataInfo; // 数据内容
}
