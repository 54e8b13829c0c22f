/*
 * Obtains and checks a server login ticket. getTicket builds the request from app credentials, the
 * account id and secret, the current Unix time in seconds, and an MD5 token. The app credentials
 * come from RsPreference, with this class's constants as defaults. login posts that request to
 * /api/Ticket. On a zero result it parses expire_in, expire_time and ticket from resultMessage and
 * saves them with the server's region name. isLogin decides from the held expiry time whether a
 * new login is needed.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.api;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.utils.MD5;
import cn.com.quavilia.rsmultipleserverupload.utils.RsPreference;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class RsApiLogin extends RsApiBase {
	/**
	 * Defaults used only when RsPreference holds no value under the same key.
	 */
	public static final String RsAppId = "APP_ID_PLACEHOLDER";
	public static final String RsAppSecret = "APP_SECRET_PLACEHOLDER";
	protected String AccountId = "ACCOUNT_ID_PLACEHOLDER";
	protected String AccountSecret = "ACCOUNT_SECRET_PLACEHOLDER";
	/**
	 * Written by getTimestamp and read by getToken, so getTimestamp must run first, as it does in
	 * getTicket.
	 */
	protected int Timestamp = 0;
	protected String Token = "";
	/**
	 * Parses expire_time in the device's default time zone, so the server's string must match this
	 * pattern.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public RsApiLogin(String account, String password) {
		super(account, password);
		this.AccountId = account;
		this.AccountSecret = password;
	}

	/**
	 * Error codes: -3101 means building the request failed, -3102 means the send threw
	 * IOException, and -3103 means the reply was not JSON or lacked a key. Any nonzero server
	 * result is returned as is.
	 */
	public int login(Server server) {
		this.server = server;
		String ticketInfo = "";
		try {
			ticketInfo = getTicket();
		} catch (JSONException e1) {
			e1.printStackTrace();
			return -3101;
		}
		try {
			int ticketResult = sendMessage("/api/Ticket", ticketInfo);
			if (ticketResult == 0) {
				JSONObject jsonObject = new JSONObject(resultMessage);
				expire_in = jsonObject.getInt("expire_in");
				expire_time = jsonObject.getString("expire_time");
				ticket = jsonObject.getString("ticket");
				saveLoginInfo(server.RegionName);
			}
			return ticketResult;
		} catch (IOException e) {
			e.printStackTrace();
			return -3102;
		} catch (JSONException e) {
			e.printStackTrace();
			return -3103;
		}
	}

	/**
	 * 登录时构造的请求
	 * <p>
	 * Token = MD5(RsAppSecret + AccountSecret + Timestamp)
	 *
	 * @return Ticket请求json
	 * @throws JSONException
	 */
	protected String getTicket() throws JSONException {
		RsPreference mRsPreference = new RsPreference();
		JSONObject ticketInfo = new JSONObject();
		ticketInfo.put("AppId", mRsPreference.getString("RsAppId", RsAppId));
		ticketInfo.put("AppSecret", mRsPreference.getString("RsAppSecret", RsAppSecret));
		ticketInfo.put("AccountId", AccountId);
		ticketInfo.put("AccountSecret", AccountSecret);
		ticketInfo.put("Timestamp", getTimestamp());
		// Uses the same preference-read secret as AppSecret. For secret "S", account secret "P"
		// and timestamp 123, the token is the MD5 of "SP123".
		ticketInfo.put("Token", getToken(mRsPreference.getString("RsAppSecret", RsAppSecret)));
		Log.i("登录请求json", "AccountId=" + AccountId + ", Timestamp=" + Timestamp);
		return ticketInfo.toString();
	}

	private int getTimestamp() {
		// Whole seconds since the epoch, narrowed to int.
		Timestamp = (int) (System.currentTimeMillis() / 1000);
		return Timestamp;
	}

	private String getToken(String RsAppSecret) {
		Token = MD5.getMD5(RsAppSecret + AccountSecret + Timestamp);
		return Token;
	}

	/**
	 * Needs at least 60,000 ms left before expiry. An expiry 30 s away returns false and forces a
	 * fresh login, as does a null field or an unparsable time.
	 */
	public boolean isLogin() {
		if (ticket == null)
			return false;
		if (expire_time == null)
			return false;
		try {
			long expireTime = sdf.parse(expire_time).getTime();
			long localTime = System.currentTimeMillis();
			if (expireTime - localTime >= 1000 * 60) {
				return true;
			} else {
				return false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}

}
