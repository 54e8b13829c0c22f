/*
 * Sends JSON payloads and login requests to a SOAP web service through ksoap2 and turns each reply
 * into a status code or message. sendJsonMessage and login build the same call: an RPC object with
 * account, password and one JSON property, a SOAP 1.1 envelope, and an HTTP transport to
 * server.ServerIP with a 12-second timeout. sendJsonMessage returns the reply's integer, and login
 * maps that integer to text. The static helpers run tasks off the calling thread and escape JSON
 * text.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.lowstrain;

import android.os.AsyncTask;
import android.os.Build;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.JsonMessage;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.ksoap2.SoapFault;

public class RSMBJTKService extends UploadService {
	public	static final String SD_DY_ACCOUNT = "测试上传3";
	public	static final String SD_DY_PASSWORD = "YOUR_PASSWORD";
	public	static final String HN_CZ_ACCOUNT = "demo_account";
	public	static final String HN_CZ_PASSWORD = "YOUR_PASSWORD";

	/**
	 * Reply status codes; login tests the literal values -3 and -10 from this set, while
	 * sendJsonMessage's local failures use -300, -301, -302 and -311.
	 */
	public static final int SENDMESSAGE_OK = 0;
	public static final int SENDMESSAGE_DUPLICATE = 1;
	public static final int SENDMESSAGE_OLD_DUPLICATE = 2;
	public static final int SENDMESSAGE_OPERATEDB_ERROR = -3;
	public static final int SENDMESSAGE_USERNAME_ERROR = -10;
	public static final int SENDMESSAGE_FORMAT_ERROR = -1;
	public static final int SENDMESSAGE_LACKPARAMETER = -2;
	public static final int SENDMESSAGE_RESPONSEJSON_ERROR = -20;
	public static final int SENDMESSAGE_SERVERNORESPONSE_ERROR = -21;
	public static final int SENDMESSAGE_NETWORK_ERROR = -22;
	public static final int SENDMESSAGE_FILEUPLOADING = 20;

	public static final int WAVE_START_MESSAGE = 0;
	public static final int WAVE_CRITICAL_MESSAGE = 1;
	public static final int WAVE_DATASHEET_MESSAGE = 2;
	public static final int WAVE_DATAPOINT_MESSAGE = 3;
	public static final int WAVE_DATATRAIN_MESSAGE = 4;
	public static final int WAVE_DEFECT_MESSAGE = 5;
	public static final int WAVE_END_MESSAGE = 6;
	public static final int LOW_START_MESSAGE = 7;
	public static final int LOW_CHANNELDATA_MESSAGE = 8;
	public static final int LOW_END_MESSAGE = 9;

	public  boolean bExitThread = false;
	public  boolean bConnectToServer = true;
	public volatile int mServiceNoResponseCount = 0;
	public RSMBJTKService(RsListener updateListener, FileInfo fileInfo,
			ServerInfo serverInfo) {
		super(updateListener, fileInfo, serverInfo);
	}

	/**
	 * Only a true argument builds an object; it looks up the server by region name so that login
	 * has an address.
	 */
	public RSMBJTKService(boolean isLogin){
		if(isLogin == true){
			server = WebServiceUtil.getServerByRegionName("郑万高铁河南段");
		}
		else{
			throw new RuntimeException("请使用另一个构造函数，本构造函数专为登录使用");
		}
	}
	
	@Override
	public void uploadFile() {
		super.uploadFile();
	}

	/**
	 * Returns the reply's first property as an int, or a local code: -311 for a missing account or
	 * address, -300 for an empty address, -301 when the call throws, -302 for a SOAP fault or
	 * empty body. A non-numeric property makes parseInt throw NumberFormatException out of this
	 * method.
	 */
	public int sendJsonMessage(String messageMethodName, String key, String json) {
		if (this.serverInfo.getUserName() == null
				|| server.ServerIP == null) // 未设置本机名称或IP
		{
			return -311;
		}
		if (server.ServerIP.length() <= 0) {
			return -300;
		}
		String url = server.ServerIP;
		String METHOD_NAME = messageMethodName;
		org.ksoap2.serialization.SoapObject rpcSoap = new org.ksoap2.serialization.SoapObject(
				"http://ws.upload.example", METHOD_NAME);
		rpcSoap.addProperty("account", this.serverInfo.getUserName()); // 填充WebService所需要的参数，需要按顺序
		rpcSoap.addProperty("pwd", this.serverInfo.getPassword());
		rpcSoap.addProperty(key, json);

		org.ksoap2.serialization.SoapSerializationEnvelope env = new org.ksoap2.serialization.SoapSerializationEnvelope(
				110); // SoapEnvelope.VERSION11
		env.bodyOut = rpcSoap;
		// 设置兼容其它webservice 服务器
		env.dotNet = false;
		org.ksoap2.transport.HttpTransportSE transport = new org.ksoap2.transport.HttpTransportSE(
				url, 12000);
		try {
			// Any transport failure, such as a timeout, is caught and becomes -301, so callers
			// never see the exception.
			transport.call("", env);
		}
		catch (Exception e) {
			e.printStackTrace();
			return -301;
		}

		org.ksoap2.serialization.SoapObject myResult;
		int myResultNumber;
		if (env.bodyIn instanceof SoapFault) {
			return -302;
		}
		else {
			// -302 stays the result when bodyIn is null, so an empty reply counts as a fault.
			myResultNumber = -302;
			if (env.bodyIn != null) {
				myResult = (org.ksoap2.serialization.SoapObject) env.bodyIn;
				myResultNumber = Integer.parseInt(myResult.getProperty(0)
						.toString());
			}
			return myResultNumber;
		}

	}

	/**
	 * The JSON payload comes from CreateLoginMsg, and the account and password come from the
	 * arguments, not serverInfo.
	 */
	public String login(String userName, String passWord) {
		JsonMessage jMsg = JsonMessage.CreateLoginMsg();
		if (jMsg == null) {
			return "无法创建登录json";
		}

		if (userName == null || userName.length() == 0) {
			return "账号为空";
		}
		String url = server.ServerIP;
		String METHOD_NAME = jMsg.methodName;

		org.ksoap2.serialization.SoapObject rpcSoap = new org.ksoap2.serialization.SoapObject(
				"http://ws.upload.example", METHOD_NAME);
		rpcSoap.addProperty("account", userName); // 填充WebService所需要的参数，需要按顺序
		rpcSoap.addProperty("pwd", passWord);
		rpcSoap.addProperty(jMsg.jsonKey, jMsg.json);
		org.ksoap2.serialization.SoapSerializationEnvelope env = new org.ksoap2.serialization.SoapSerializationEnvelope(
				110); // SoapEnvelope.VERSION11
		env.bodyOut = rpcSoap;
		// 设置兼容其它webservice 服务器
		env.dotNet = false;
		org.ksoap2.transport.HttpTransportSE transport = new org.ksoap2.transport.HttpTransportSE(
				url, 12000);
		try {
			transport.call("", env);
		}
		catch (Exception e) {
			e.printStackTrace();
			return "服务器无响应";
		}

		org.ksoap2.serialization.SoapObject myResult;
		int myResultNumber;
		if (env.bodyIn instanceof SoapFault) {
			return "请求错误";
		}
		else {
			myResultNumber = -302;
			if (env.bodyIn != null) {
				myResult = (org.ksoap2.serialization.SoapObject) env.bodyIn;
				myResultNumber = Integer.parseInt(myResult.getProperty(0)
						.toString());
			}
			// Example: 0 or 1 gives "true", and so does -1, since only -3 is excluded above -10;
			// -3 gives the wrong-password text, -10 the wrong-username text, and -20 or -302 the
			// no-response text.
			if (myResultNumber > -10 && myResultNumber != -3) { // 不返回"用名不存在“，表明用户名通过；当密码不正确的时候，返回“密码不正确”
				return "true";
			}
			else {
				if (myResultNumber == -3) {
					return "密码不对";
				}
				else if (myResultNumber == -10) {
					return "用户名不对";
				}
				else {
					return "服务器无响应";
				}
			}
		}

	}
	public int SendMessage(JsonMessage jsonmsg) {
		return sendJsonMessage(jsonmsg.methodName,jsonmsg.jsonKey,jsonmsg.json);
	}

    /**
     * Shared by every instance: up to 10 threads, each ending after 60 idle seconds. The
     * SynchronousQueue holds no backlog, so a task submitted while 10 are busy is rejected with
     * RejectedExecutionException.
     */
    private static ThreadPoolExecutor _threadPool = new ThreadPoolExecutor(
            0,
            10,
            60L,
            TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());
    /**
     * executeOnExecutor exists only from API level 11, so older devices start one unpooled Thread
     * per task.
     */
    protected static void runInBackground(final Runnable task) {
        // Runs the specified Runnable using an AsyncTask
        // that uses a plain, shared OS thread pool.
        if (Build.VERSION.SDK_INT >= 11) {
                new AsyncTask<Void,Void,Void>() {
                    @Override protected Void doInBackground(Void... params) {
                        task.run();
                        return null;
                    }
                }.executeOnExecutor(_threadPool, new Void[0]);
        }
        else
        new Thread(task).start();
    }

    /** The value as JSON string content: backslashes and double quotes escaped. */
    protected static String esc(Object o) {
        // Backslashes are escaped before quotes so the added ones aren't doubled; e.g. a"b\c
        // becomes a\"b\\c.
        return String.valueOf(o).replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
