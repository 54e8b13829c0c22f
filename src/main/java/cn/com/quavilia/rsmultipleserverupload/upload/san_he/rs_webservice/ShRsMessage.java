/*
 * Holds the SOAP method name and JSON payload that sendMessage posts.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.san_he.rs_webservice;

public class ShRsMessage {
	public String methodName;
	public String json;
}
