/*
 * Keeps the app's server registry in static fields: a selected main server with additional
 * servers, and a catalogue downloaded from a SOAP service. downloadServersFromCloud fills
 * serverListDownloaded from a JSON array in the reply. It maps each entry's TransferFlag to a
 * ServerType, presets login fields for some types and regions, then appends ShServerImpl entries
 * and built-in servers. Lookups by region name, IP or transfer flag read that catalogue. getServer
 * and getServerByRegionName start a download when it is missing, and getMD5 hex-encodes an MD5
 * digest.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import cn.com.quavilia.rsmultipleserverupload.base.RSApplication;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.domain.ShServer;
import cn.com.quavilia.rsmultipleserverupload.impl.ShServerImpl;
import cn.com.quavilia.rsmultipleserverupload.upload.san_he.api.GdShService;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebServiceUtil {

	public static final String ZJ_JTJG = "浙江交通监管";
	public static final String SD_DY = "东营";
	public static final String HN_CZZJZ = "郴州质监站";
	private static final String GD_JKY_ORIGIN = "广东建科院（原始文件上传）";
	private static final String TAG = "WebServiceUtil";
	/**
	 * Servers chosen besides the main one; getServers lists them after mainServer.
	 */
	public static List<Server> additionalServers = new ArrayList<Server>();
	public static Server mainServer;// 主服务器
	/**
	 * Catalogue from the last download; null before the first download or after a failed one, and
	 * each reader here checks for null first.
	 */
	public static List<Server> serverListDownloaded;

	/**
	 * True only when neither a main server nor any additional server is set.
	 */
	public static boolean haveNoServers() {
		return mainServer == null && additionalServers.size() <= 0;
	}

	/**
	 * Builds a new list on each call, main server first when set, so adding to or removing from
	 * the result leaves the shared fields unchanged.
	 */
	public static ArrayList<Server> getServers() {
		ArrayList<Server> servers = new ArrayList<Server>();
		if (mainServer != null) {
			servers.add(mainServer);
		}
		servers.addAll(additionalServers);
		return servers;
	}

	/**
	 * Replaces serverListDownloaded with the service's list and returns true. On a transport
	 * error, a non-object reply or bad JSON in any entry, it sets the field to null and returns
	 * false, discarding entries already parsed.
	 */
	public static boolean downloadServersFromCloud() {
		SoapObject soapObject = new SoapObject("http://service.example/",
				"ServerShortInfoJsonListV3");
		// 110 is ksoap2's SOAP 1.1 envelope version.
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
				110);
		soapEnvelope.bodyOut = soapObject;
		soapEnvelope.dotNet = false;
		// 8000 is the transport timeout in milliseconds; the URL goes through HostSetting.apply
		// before use.
		HttpTransportSE httpTransportSE = new HttpTransportSE(HostSetting.apply("http://update.service.example/service.asmx"),
				8000);
		try {
			httpTransportSE.call("http://service.example/ServerShortInfoJsonListV3",
					soapEnvelope);
		} catch (Exception e) {
			e.printStackTrace();
			serverListDownloaded = null;
			return false;
		}
		// Any reply body that is not a SoapObject, such as a fault, counts as failure.
		if (!(soapEnvelope.bodyIn instanceof SoapObject)) {
			serverListDownloaded = null;
			return false;
		}
		SoapObject result = (SoapObject) soapEnvelope.bodyIn;

		SoapPrimitive p = (SoapPrimitive) result
				.getProperty("ServerShortInfoJsonListV3Result");
		JSONArray array = null;
		try {
			// The result property holds the server list as a JSON array string.
			array = new JSONArray(p.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			serverListDownloaded = null;
			return false;
		}

		int serverCount = array.length();
		// A fresh list is assigned before parsing, so a failure part way through leaves null
		// rather than a partial list.
		serverListDownloaded = new ArrayList<>();
		for (int i = 0; i < serverCount; i++) {
			JSONObject jo = null;
			Server server = null;

			try {
				jo = (JSONObject) array.opt(i);
				server = new Server();
				server.RegionName = jo.getString("RegionName");
				server.WebIP = jo.getString("WebIp");
				server.WebPort = jo.getString("WebPort");
				server.ServerIP = jo.getString("ServerIp");
				server.ServerPort = jo.getString("DtuPort");
				server.Flag = jo.getInt("Flag");
				server.WebFlag = jo.getBoolean("WebFlag");
				server.Province = jo.getString("Province");
				server.TransFlag = jo.getInt("TransferFlag");
				// ServerType is derived from the flag, e.g. TransferFlag 3 gives type 8, which the
				// switch below then handles.
				server.ServerType = getServerTypeByTransFlag(server.TransFlag);

			} catch (JSONException e) {
				e.printStackTrace();
				serverListDownloaded = null;
				return false;
			}
			// Types with no case here leave UserName, Password and IsNeedCheck untouched.
			switch (server.ServerType) {
				case 1 :
					server.IsNeedCheck = true;
					// Region overrides run after the type default, so these two regions skip the
					// check and get fixed credentials.
					if (server.RegionName.equals(HN_CZZJZ)) {
						server.IsNeedCheck = false;
						server.UserName = "demo_user";
						server.Password = "PASSWORD_PLACEHOLDER";
					}
					if (server.RegionName.equals(SD_DY)) {
						server.IsNeedCheck = false;
						server.UserName = "user_sd";
						server.Password = "PASSWORD_PLACEHOLDER";
					}
					break;
				case 3 :
					server.UserName = "user_sx";
					server.Password = "PASSWORD_PLACEHOLDER";
					break;
				case 7 :
					server.UserName = "user_hb";
					server.Password = "PASSWORD_PLACEHOLDER";
					break;
				case 8 :
					server.IsNeedCheck = true;
					if (server.RegionName.equals("浙江交通监管")) {
						server.IsNeedCheck = false;
						server.UserName = "user_zj";
						server.Password = "PASSWORD_PLACEHOLDER";
					}
					break;
				case 10 :// 后台验证
					server.IsNeedCheck = true;
					break;
				case 18 :
				case 19 :
				case 11 :// 后台验证+服务器
					server.IsNeedCheck = true;
					break;
				case 16 :
					server.UserName = "user_zy";
					server.Password = "PASSWORD_PLACEHOLDER";
					server.IsNeedCheck = false;
					break;
				case 21 :
					server.IsNeedCheck = false;
					server.UserName = "user_fj";
					server.Password = "PASSWORD_PLACEHOLDER";
					break;
			}
			// Runs after the switch, so this region's credentials replace any set by its type.
			if (server.RegionName.equals(GD_JKY_ORIGIN)) {
				server.UserName = "demo_user";
				server.Password = "PASSWORD_PLACEHOLDER";
			}
			serverListDownloaded.add(server);
		}

		// Extra entries are appended only after a successful parse, ShServer entries first, then
		// the built-in ones.
		queryShServers();
		queryCustomServers();
		return true;
	}

	/**
	 * Appends three built-in servers and does nothing when there is no catalogue; each call
	 * appends them again without checking for duplicates.
	 */
	public static void queryCustomServers() {
		if (serverListDownloaded == null) {
			return;
		}

		Server hsyzServer = createHsyzServer();
		serverListDownloaded.add(hsyzServer);

		Server nnkcyServer = createNnkcyServer();
		serverListDownloaded.add(nnkcyServer);

		Server znaqServer = createZnaqServer();
		serverListDownloaded.add(znaqServer);

	}

	private static Server createSgServer() {
		Server server = null;
		server = new Server();
		server.RegionName = "测试001";
		server.WebServiceName = "";
		server.Province = "湖北省";
		server.ServerIP = "http://sg.example";
		server.ServerPort = "";
		server.ServerType = 8;
		server.IsNeedCheck = true;
		return server;
	}

	private static Server createZnaqServer() {
		Server server = null;
		server = new Server();
		server.RegionName = "武汉中南安全";
		server.WebServiceName = "";
		server.Province = "湖北省";
		server.ServerIP = HostSetting.apply("https://znaq.example");
		server.ServerPort = "";
		server.ServerType = 20;
		server.IsNeedCheck = false;

		return server;
	}

	private static Server createNnkcyServer() {
		Server nnkcyServer = null;
		nnkcyServer = new Server();
		nnkcyServer.RegionName = "南宁勘察院";
		nnkcyServer.WebServiceName = "";
		nnkcyServer.Province = "广西省";
		nnkcyServer.ServerIP = HostSetting.apply("http://203.0.113.10");
		nnkcyServer.ServerPort = "8696";
		nnkcyServer.ServerType = 18;
		nnkcyServer.IsNeedCheck = true;

		return nnkcyServer;
	}

	/**
	 * Builds a new instance on each call; used both for the catalogue and by setHsyzAsMainServer.
	 */
	private static Server createHsyzServer() {
		Server server = new Server();
		server.RegionName = "杭绍甬桩";
		server.WebServiceName = "";
		server.Province = "浙江省";
		server.ServerIP = "http://203.0.113.11";
		server.ServerPort = "8083";
		server.ServerType = -3;
		return server;
	}

	private static Server createGjgServer() {
		Server server = null;
		server = new Server();
		server.RegionName = "贵金古高速";
		server.WebServiceName = "";
		server.Province = "贵州省";
		server.ServerIP = "http://gjg.example";
		server.ServerPort = "13802";
		server.TransFlag = 17;
		return server;
	}

	/**
	 * Unlike queryCustomServers, this creates the catalogue when it is null, so stored ShServer
	 * entries can be listed without a download. Each becomes a type 9 server and registers its
	 * ticket ids with GdShService under the region name.
	 */
	public static void queryShServers() {
		if (serverListDownloaded == null) {
			serverListDownloaded = new ArrayList<Server>();
		}

		List<ShServer> shServers = ShServerImpl.getInstance(RSApplication.getContext()).getShServerList();
		for (ShServer shServer : shServers) {
			Server server = new Server();
			server.RegionName = shServer.regionName;
			server.Province = shServer.province;
			server.ServerIP = shServer.IP;
			server.ServerType = 9;

			GdShService.addApiTicket(server.RegionName, shServer.etpId, shServer.customId);
			serverListDownloaded.add(server);
		}
	}

	/**
	 * Same conversion as queryShServers, but into a new list, without touching the catalogue or
	 * registering tickets.
	 */
	public static List<Server> queryAllShServers() {
		List<Server> shServerList = new ArrayList<>();
		List<ShServer> shServers = ShServerImpl.getInstance(RSApplication.getContext()).getShServerList();
		for (ShServer shServer : shServers) {
			Server server = new Server();
			server.RegionName = shServer.regionName;
			server.Province = shServer.province;
			server.ServerIP = shServer.IP;
			server.ServerType = 9;

			shServerList.add(server);
		}

		return shServerList;
	}

	/**
	 * Returns null without registering anything when there is no catalogue. Otherwise it registers
	 * the ticket and appends, with no check for an existing region name.
	 */
	public static Server addServer(ShServer server) {
		if (serverListDownloaded == null) {
			return null;
		}

		Server server1 = new Server();
		server1.RegionName = server.regionName;
		server1.Province = server.province;
		server1.ServerIP = server.IP;
		server1.ServerType = 9;

		GdShService.addApiTicket(server1.RegionName, server.etpId, server.customId);

		serverListDownloaded.add(server1);

		return server1;
	}

	/**
	 * Case-insensitive substring match on region name or WebServiceName, e.g. "ab" matches "xAbc";
	 * returns region names in catalogue order.
	 */
	public static List<String> searchServer(String serverName) {
		List<String> downloadedServerNamesLocal = new ArrayList<>();
		if (serverListDownloaded == null)
			return downloadedServerNamesLocal;

		for (int i = 0; i < serverListDownloaded.size(); i++) {
			if (serverListDownloaded.get(i).RegionName.toLowerCase()
					.contains(serverName.toLowerCase())
					|| serverListDownloaded.get(i).WebServiceName
					.toLowerCase().contains(serverName.toLowerCase())) {
				downloadedServerNamesLocal
						.add(serverListDownloaded.get(i).RegionName);
			}
		}
		return downloadedServerNamesLocal;
	}

	/**
	 * Maps a transfer flag from the service to the app's server type; flags not listed give -1.
	 * E.g. flag 9 gives 1, flag 24 gives 19, flag 2 gives -1.
	 */
	public static int getServerTypeByTransFlag(int transFlag) {
		int serverType = -1;
		switch (transFlag) {
			case 0 :
				serverType = 0;
				break;
			case 9 :
				serverType = 1;
				break;
			case 5 :
				serverType = 2;
				break;
			case 1 :
				serverType = 3;
				break;
			case 8 :
				serverType = 4;
				break;
			case 24 :
				serverType = 19;
				break;
			case 18 :
				serverType = -4;
				break;
			case 23 :
				serverType = 17;
				break;
			case 3 :
				serverType = 8;
				break;
			case 10 :
				serverType = 6;
				break;
			case 11 :
				serverType = 7;
				break;
			case 12 :
				serverType = 9;
				break;
			case 14 :
				serverType = 10;
				break;
			case 16 :
				serverType = 11;
				break;
			case 17 :
				serverType = 12;
				break;
			case 19 :
				serverType = 13;
				break;
			case 20 :
				serverType = 14;
				break;
			case 13 :
				serverType = 15;
				break;
			case 22:
				serverType = 16;
				break;
			case 25:
				serverType = 21;
				break;
		}
		return serverType;
	}

	/**
	 * Compares type with each entry's TransFlag, the raw flag from the service, not the derived
	 * ServerType.
	 */
	public static List<String> searchServer(int type) {
		List<String> downloadedServerNamesLocal = new ArrayList<String>();
		if (serverListDownloaded == null)
			return downloadedServerNamesLocal;

		for (int i = 0; i < serverListDownloaded.size(); i++) {
			if (serverListDownloaded.get(i).TransFlag == type) {
				downloadedServerNamesLocal
						.add(serverListDownloaded.get(i).RegionName);
			}
		}
		return downloadedServerNamesLocal;
	}

	/**
	 * Downloads once when the catalogue is null or empty; a failed download leaves it null and the
	 * method returns null. Matching is exact on region name.
	 */
	public static Server getServer(String serverName) {
		if (serverListDownloaded == null
				|| serverListDownloaded.size() == 0) {
			downloadServersFromCloud();
		}
		if (serverListDownloaded == null) {
			return null;
		}
		for (Server server : serverListDownloaded) {
			if (server != null && server.RegionName.equals(serverName)) {
				return server;
			}
		}
		return null;
	}

	/**
	 * Exact, case-sensitive region name match in the catalogue; false when there is no catalogue.
	 */
	public static boolean haveSameRegionName(String regionName) {
		if (serverListDownloaded == null)
			return false;
		for (Server server : serverListDownloaded) {
			if (server.RegionName.equals(regionName)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Checks only the selected servers, main and additional, not the catalogue.
	 */
	public static boolean haveSameAddedServer(String name) {
		if (mainServer != null) {
			if (mainServer.RegionName.equals(name)) {
				return true;
			}
		}
		for (Server server : additionalServers) {
			if(server.RegionName.equals(name)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the lowercase hex MD5 of the UTF-8 bytes, 32 characters long; if the digest or
	 * encoding cannot be obtained it prints the error and returns null.
	 */
	public static String getMD5(String srcString)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("MD5").digest(srcString.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		StringBuilder sb = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			int value = b & 0xff;
			// Pads bytes below 0x10, e.g. 0x0a becomes "0a" rather than "a", keeping two
			// characters per byte.
			if (value < 0x10) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(value));
		}
		return sb.toString();
	}

	/**
	 * Searches the selected servers first, then the catalogue, downloading it if needed.
	 */
	public static Server getServerByRegionName(String regionName) {
		if(mainServer!=null){
			if(mainServer.RegionName.equals(regionName)){
				return mainServer;
			}
		}
		for(int i=0;i<additionalServers.size();i++){
			if(additionalServers.get(i).RegionName.equals(regionName)){
				return additionalServers.get(i);
			}
		}
		// 显示名称映射到服务器列表中的名称
		if(regionName.equals("中山市建设工程质量追踪及动态监管平台")){
			// The alias applies only to the catalogue search; the selected servers were matched on
			// the name as given.
			regionName = "中山市监督站（新华通）";
		}
		// Up to three download attempts, stopping as soon as the catalogue is non-null.
		for(int j=3;j>0;j--) {
			if (serverListDownloaded == null) {
				downloadServersFromCloud();
			}else{
				break;
			}
		}
		if (serverListDownloaded == null) {
			return null;
		}
		for(int i=0;i<serverListDownloaded.size();i++){
			if(serverListDownloaded.get(i).RegionName.equals(regionName)){
				return serverListDownloaded.get(i);
			}
		}
		return null;
	}

	/**
	 * Replaces the selection with a new HSYZ entry as main server and drops all additional
	 * servers.
	 */
	public static void setHsyzAsMainServer() {
		Server hsyzServer = createHsyzServer();
		hsyzServer.IsMainServer = 0;
		mainServer = hsyzServer;
		additionalServers.clear();
	}

	/**
	 * Exact string match against ServerIP, so the host must carry the same scheme and form as the
	 * stored value.
	 */
	public static Server queryServerByServerIP(String host) {
		if(serverListDownloaded==null){
			return null;
		}
		for (Server server : serverListDownloaded) {
			if(server.ServerIP.equals(host)){
				return server;
			}
		}
		return null;
	}

}
