/*
 * Produces 32-character lowercase hexadecimal MD5 digests of strings. The two methods differ in
 * failure handling: stringToString returns null for null input or a missing algorithm, while
 * getMD5 returns an empty string on any exception, including a null argument.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	public static String stringToString(String str){
		if(str == null)	return null;
		String res = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");	//创建一个提供信息摘要算法的对象，初始化为md5算法对象
            // getBytes uses the platform default charset, so non-ASCII text can hash differently
            // across platforms; getMD5 does the same.
            byte[] digest = md5.digest(str.getBytes());	//计算后获得字节数组
            String hexString = "";
            String stmp = "";	//把数组每一字节换成16进制连成md5字符串
            for (int n = 0; n < digest.length; n++) {
            	// Masking with 0xFF avoids sign extension, and a one-digit result is zero-padded:
            	// byte 0x0A gives "0a".
            	stmp = Integer.toHexString(digest[n] & 0xFF);
            	if(stmp.length() == 1) hexString += "0";
            	hexString += stmp;
            }
            res = hexString;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return res;
	}

	public static String getMD5(final String s) {
		final String MD5 = "MD5";

		try {
			//创建一个提供信息摘要算法的对象，初始化为md5算法对象
			MessageDigest md = MessageDigest.getInstance(MD5);
			//更新信息摘要
			md.update(s.getBytes());
			//计算后获得字节数组
			byte[] bytes = md.digest();
			//把数组转成16进制字符串
			StringBuilder sb = new StringBuilder(bytes.length * 2);

			for (byte aByte : bytes) {
				int bt = aByte & 0xff;
				if (bt < 0x10){
					sb.append("0");
				}
				sb.append(Integer.toHexString(bt));
			}
			return sb.toString();

		} catch (Exception e) {
			return "";
		}
	}
}
